/*
 * Streams live packet traffic into chat for players who turn on debugging, and handles the
 * plugin's debug and reload subcommands. The two packet callbacks build a coloured line for each
 * packet, drop noisy packet types, and pass the line to processDebug. processDebug checks every
 * viewer's chosen direction and optional packet-name filter. It then merges identical lines that
 * arrive before the next main-thread tick into one line with a count. The command sets the static
 * viewer and filter maps that the listener reads, and tab completion offers the allowed arguments
 * and known play-state packet names.
 */
package pl.elrador.duckyanticheat.command;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public class Debug extends AbstractCommand implements PacketListener {

    private final Main plugin;
    private final ConfigManager configManager;
    /**
     * Maps each viewer's UUID to "C2S", "S2C" or "BOTH". The map is static and concurrent because
     * the command writes it and the packet callbacks read it.
     */
    public static final Map<UUID, String> DEBUG_PLAYERS = new ConcurrentHashMap<>();
    /**
     * Holds an optional uppercased packet name for each viewer. When a viewer has no entry, they
     * see all packets in their chosen direction.
     */
    private static final Map<UUID, String> PACKET_FILTERS = new ConcurrentHashMap<>();
    /**
     * Holds the pending, not yet sent group for each viewer. It is a plain HashMap, so every read
     * and write happens while holding this instance's monitor.
     */
    private final Map<UUID, PacketGroup> lastPackets = new HashMap<>();

    public Debug(Main plugin, ConfigManager configManager) {
        super("duckyac-debug", "/duckyac-debug", "DuckyAC Debug Command", "§f§l≫ §cUnknown Command");
        this.plugin = plugin;
        this.configManager = configManager;
        register();

        // Registering here means that creating the command also starts delivery of every sent and
        // received packet to this listener.
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOW);
    }

    /**
     * Holds a run of identical debug lines for one viewer. count starts at 1 and goes up by one
     * for each repeat.
     */
    private static class PacketGroup {
        String lastMessage;
        int count;
        PacketGroup(String lastMessage) {
            this.lastMessage = lastMessage;
            this.count = 1;
        }

        String line() {
            // For example, a line repeated three times renders as the line followed by " §fx3". A
            // single occurrence has no suffix.
            return lastMessage + (count > 1 ? " §fx" + count : "");
        }
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        Player player = (Player) event.getPlayer();
        // Packets with no associated player are skipped, because the line needs the player's name.
        if (player == null) return;
        String name = event.getPacketName();
        if (shouldIgnore(name)) return;
        
        // The direction tag "C2S" is what processDebug compares with each viewer's chosen mode.
        processDebug(player, name, "§7[§6C2S§7] §b" + player.getName() + " §8-> §f" + name, "C2S");
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        Player player = (Player) event.getPlayer();
        if (player == null) return;
        String name = event.getPacketName();
        if (shouldIgnore(name)) return;

        processDebug(player, name, "§7[§3S2C§7] §f" + name + " §8-> §b" + player.getName(), "S2C");
    }

    /**
     * Matching is by substring on the uppercased name, so any packet whose name contains one of
     * these words is hidden, whatever its direction. A null name is also treated as ignored.
     */
    private boolean shouldIgnore(String name) {
        if (name == null) return true;
        String upperName = name.toUpperCase();
        return upperName.contains("CHAT") || upperName.contains("SYSTEM") || upperName.contains("DISGUISED") || 
               upperName.contains("KEEP_ALIVE") || upperName.contains("CLIENT_TICK_END") || upperName.contains("COMMAND") || upperName.contains("BUNDLE");
    }

    /**
     * Runs under this instance's lock, so lastPackets stays consistent when packet threads call it
     * at the same time.
     */
    private synchronized void processDebug(Player subject, String packetName, String message, String direction) {
        DEBUG_PLAYERS.forEach((uuid, type) -> {
            // A viewer in "BOTH" mode matches either direction.
            if (type.equals(direction) || type.equals("BOTH")) {
                String filter = PACKET_FILTERS.get(uuid);
                // Filters are stored uppercased, and the comparison ignores case, so
                // "player_flying" and "PLAYER_FLYING" both match.
                if (filter != null && !packetName.equalsIgnoreCase(filter)) return;
                
                Player receiver = Bukkit.getPlayer(uuid);
                if (receiver != null && receiver.isOnline()) {
                    PacketGroup group = lastPackets.get(uuid);
                    // A line that is identical to the pending one only bumps the count. No message
                    // is scheduled until a different line arrives or the pending task runs.
                    if (group != null && group.lastMessage.equals(message)) {
                        group.count++;
                    } else {
                        // A different line flushes the previous group first, so each viewer still
                        // gets the lines in order.
                        if (group != null) {
                            String finalMsg = group.line();
                            Bukkit.getScheduler().runTask(plugin, () -> receiver.sendMessage(finalMsg));
                        }
                        PacketGroup fresh = new PacketGroup(message);
                        lastPackets.put(uuid, fresh);
                        // The task runs on the main thread on a later tick. If a newer group has
                        // replaced fresh by then, remove(uuid, fresh) fails and the task sends
                        // nothing, because that group was already sent by the flush branch. For
                        // example, lines A, A, B in one tick produce "A x2" and then "B".
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            synchronized (this) {
                                if (!lastPackets.remove(uuid, fresh)) return;
                            }
                            receiver.sendMessage(fresh.line());
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players and players without duckyac.debug get no reply. The method still returns
        // true, so Bukkit shows no usage text.
        if (args.length > 0 && args[0].equalsIgnoreCase("debug")) {
            if (!(sender instanceof Player p)) return true;
            if (!p.hasPermission("duckyac.debug")) return true;

            if (args.length >= 2) {
                String type = args[1].toUpperCase();
                if (type.equals("OFF")) {
                    DEBUG_PLAYERS.remove(p.getUniqueId());
                    PACKET_FILTERS.remove(p.getUniqueId());
                    p.sendMessage("§7[§6DuckyAC§7] §fDebug §cdisabled.");
                    return true;
                }
                if (type.equals("S2C") || type.equals("C2S") || type.equals("BOTH")) {
                    DEBUG_PLAYERS.put(p.getUniqueId(), type);
                    // A filter is set only when there are exactly three arguments. Any other
                    // count, such as four, clears the filter and shows all packets.
                    if (args.length == 3) {
                        PACKET_FILTERS.put(p.getUniqueId(), args[2].toUpperCase());
                        p.sendMessage("§7[§6DuckyAC§7] §fDebug: §b" + type + " §fFilter: §e" + args[2]);
                    } else {
                        PACKET_FILTERS.remove(p.getUniqueId());
                        p.sendMessage("§7[§6DuckyAC§7] §fDebug: §b" + type + " §f(All packets)");
                    }
                    return true;
                }
            }
            // This is reached when the mode argument is missing or is not one of the four accepted
            // values.
            p.sendMessage("§cUsage: /duckyac-debug debug <S2C/C2S/BOTH/OFF> [packet_name]");
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("duckyac.reload")) return true;
            // The plugin's config is reloaded before configManager.reload, so the manager sees the
            // freshly read file.
            plugin.reloadConfig();
            configManager.reload();
            sender.sendMessage("§aConfig reloaded!");
            return true;
        }

        // Every path returns true, so the command's usage message is never printed by Bukkit.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only "debug" is offered for the first argument, even though "reload" is also handled.
        if (args.length == 1) return Stream.of("debug").filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            return Stream.of("S2C", "C2S", "BOTH", "OFF").filter(s -> s.startsWith(args[1].toUpperCase())).collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("debug")) {
            List<String> packets = new ArrayList<>();
            // Packet names come from both the client-bound and server-bound play lists. Each is
            // matched against the uppercased prefix the player has typed.
            for (PacketType.Play.Client p : PacketType.Play.Client.values()) packets.add(p.getName());
            for (PacketType.Play.Server p : PacketType.Play.Server.values()) packets.add(p.getName());
            return packets.stream().filter(s -> s.startsWith(args[2].toUpperCase())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
