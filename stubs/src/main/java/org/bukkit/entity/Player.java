/*
 * Setters such as setOnline and setPing exist only in this stub, since Paper keeps those values
 * itself; a new player starts online, in survival, with ping 0.
 */
package org.bukkit.entity;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

import standin.Host;

/** Stand-in for Paper's API and the server's part: a connected player; what it is sent can be read back. */
public class Player extends LivingEntity implements CommandSender {
    /** Permissions the player holds; nothing else is granted. */
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    /** Messages the player was sent, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean online = true, sneaking, flying, allowFlight;
    private volatile int ping;

    public Player(String name, Location location) {
        super(name, location, 0.6, 1.8);
        registerAttribute(Attribute.GENERIC_MOVEMENT_SPEED, 0.1);
        registerAttribute(Attribute.PLAYER_BLOCK_BREAK_SPEED, 1.0);
    }

    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public void sendMessage(String message) { messages.add(message); }

    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }
    public int getPing() { return ping; }
    public void setPing(int ping) { this.ping = ping; }

    /**
     * Only sneaking changes the box here, while in Paper a gliding or swimming player's box is
     * also just 0.6 tall.
     */
    @Override
    protected double boxHeight() { return sneaking ? 1.5 : 1.8; }

    @Override
    public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    /** Fires PlayerTeleportEvent; unless cancelled, moves the player and sends the client a position packet. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = Host.get().call(new PlayerTeleportEvent(this, getLocation(), to.clone()));
        if (event.isCancelled()) return false;
        setLocation(event.getTo());
        Host.get().send(this, new PacketWrapper(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK));
        return true;
    }
}
