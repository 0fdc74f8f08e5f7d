/*
 * Everything runs on the caller's thread, and tick advances only the scheduler, while Paper's tick
 * also updates worlds and entities.
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server that runs the plug-in: worlds, players, the main thread and its ticks,
 * event dispatch, services, commands, the console and PacketEvents' packet flow. Not Paper: a plain host
 * that lets the plug-in's own code run.
 */
public final class Host {
    private static volatile Host current;

    public final File root;
    public final Thread mainThread = Thread.currentThread();
    public final Logger logger = Logger.getAnonymousLogger();
    public final List<String> console = new CopyOnWriteArrayList<>();
    /** Every command line given to Bukkit.dispatchCommand, in order. */
    public final List<String> dispatched = new CopyOnWriteArrayList<>();
    public final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final PluginManager pluginManager = new PluginManager();
    public final ServicesManager servicesManager = new ServicesManager();
    public final CommandMap commandMap = new CommandMap();
    public final Map<UUID, World> worlds = new ConcurrentHashMap<>();
    public final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    private Host(File root) {
        this.root = root;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel() + "] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /** Starts a new, empty server whose folder is root; it becomes the one Bukkit answers for. */
    public static Host start(File root) {
        current = new Host(root);
        PacketEvents.setAPI(new PacketEventsAPI());
        return current;
    }

    public static Host get() {
        if (current == null) throw new IllegalStateException("No stand-in server is running");
        return current;
    }

    public void print(String line) {
        console.add(line);
        System.out.println(line);
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.put(world.getUID(), world);
        return world;
    }

    /** Loads the plug-in named by plugin.yml on the class path into plugins/NAME and enables it. */
    public JavaPlugin load() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml = new Yaml().load(in);
        }
        // Only the name, version and main class are read; commands and dependencies in plugin.yml
        // are neither registered nor checked, unlike Paper.
        PluginDescriptionFile description = new PluginDescriptionFile(
                String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(root, "plugins/" + description.getName()), logger);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plug-in as the server does on shutdown: onDisable, then its tasks, listeners and services go. */
    public void stop() {
        if (plugin == null) return;
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        servicesManager.unregisterAll(plugin);
        plugin = null;
    }

    public Player join(String name, Location location) {
        Player player = new Player(name, location);
        players.put(player.getUniqueId(), player);
        location.getWorld().entities.add(player);
        // Only PlayerJoinEvent fires here, while Paper fires login events such as PlayerLoginEvent
        // before it.
        call(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        call(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player.getUniqueId());
        player.getWorld().entities.remove(player);
    }

    public <T extends Event> T call(T event) {
        // There is no thread check, while Paper's callEvent throws when a synchronous event is
        // fired off the main thread.
        pluginManager.callEvent(event);
        return event;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** A client packet from player: packet listeners by priority, then a movement packet moves the player and a sneak action sets sneaking. */
    public void receive(Player player, PacketWrapper packet) {
        PacketReceiveEvent event = new PacketReceiveEvent(player, new User(player.getUniqueId(), player.getName()), packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        // The move is applied with no PlayerMoveEvent, which Paper fires and lets plug-ins cancel.
        if (!event.isCancelled() && packet instanceof WrapperPlayClientPlayerFlying flying) {
            Location to = player.getLocation();
            if (flying.hasPositionChanged()) {
                to = new Location(to.getWorld(), flying.getLocation().getX(), flying.getLocation().getY(),
                        flying.getLocation().getZ(), to.getYaw(), to.getPitch());
            }
            if (flying.hasRotationChanged()) {
                to = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(),
                        flying.getLocation().getYaw(), flying.getLocation().getPitch());
            }
            player.setLocation(to);
        }
        if (!event.isCancelled() && packet instanceof WrapperPlayClientEntityAction action) {
            // Sneaking changes with no PlayerToggleSneakEvent, which Paper fires.
            switch (action.getAction()) {
                case START_SNEAKING -> player.setSneaking(true);
                case STOP_SNEAKING -> player.setSneaking(false);
                default -> { }
            }
        }
    }

    /** A packet the server sends to player; send listeners see it. */
    public void send(Player player, PacketWrapper packet) {
        PacketEvents.getAPI().getEventManager().callEvent(
                new PacketSendEvent(player, new User(player.getUniqueId(), player.getName()), packet));
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        dispatched.add(commandLine);
        return commandMap.dispatch(sender, commandLine);
    }

    public List<Player> onlinePlayers() {
        return new ArrayList<>(players.values());
    }
}
