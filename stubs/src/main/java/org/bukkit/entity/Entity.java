/*
 * Velocity and fall distance are stored with no getter, while Paper's Entity offers getVelocity
 * and getFallDistance.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Stand-in for Paper's API and the server's part: an entity with a position and a box of its size. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int entityId = IDS.incrementAndGet();
    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private volatile Location location;
    private volatile Vector velocity = new Vector(0, 0, 0);
    private volatile float fallDistance;
    private final double width;
    private final double height;

    public Entity(String name, Location location, double width, double height) {
        this.name = name;
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always false here, while Paper's isDead turns true once the entity has died or been removed.
     */
    public boolean isDead() { return false; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }

    /** Moves the entity at once, with no event: the server's own movement. */
    public void setLocation(Location location) { this.location = location.clone(); }

    public boolean teleport(Location to) {
        setLocation(to);
        return true;
    }

    protected double boxHeight() { return height; }

    public BoundingBox getBoundingBox() {
        Location at = location;
        double half = width / 2;
        return new BoundingBox(at.getX() - half, at.getY(), at.getZ() - half,
                at.getX() + half, at.getY() + boxHeight(), at.getZ() + half);
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        return getWorld().getNearbyEntities(location, dx, dy, dz).stream().filter(entity -> entity != this).toList();
    }
}
