package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;

/** Stand-in for Paper's API and the server's part: a world of blocks (air where none is set) and its entities. */
public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Location spawn;

    public World(String name) {
        this.name = name;
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Fixed at -64 and 320 here, whereas Bukkit reports each world's own height limits.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    /**
     * Always true in this stub, whereas Bukkit answers whether the chunk is actually loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Location getSpawnLocation() { return spawn.clone(); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), type);
    }

    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        BoundingBox area = new BoundingBox(center.getX() - dx, center.getY() - dy, center.getZ() - dz,
                center.getX() + dx, center.getY() + dy, center.getZ() + dz);
        return entities.stream().filter(entity -> entity.getBoundingBox().overlaps(area)).toList();
    }
}
