/*
 * Creates and looks up PlayerData for each player, and keeps it current from Bukkit events and
 * from a task that runs every tick. Events record teleport, velocity and damage times, and several
 * of them end item use. The tick task rebuilds each online player's environment snapshot and
 * position snapshot, records boxes of nearby living entities, and prunes entities no longer
 * nearby. A separate map counts consecutive ticks with ground support. A safe position is saved
 * only once a player has had support for three ticks in a row.
 */
package pl.elrador.duckyanticheat.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.engine.Aabb;

public final class PlayerDataManager implements Listener {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    /**
     * Counts the consecutive refresh ticks on which each player had ground support. An entry
     * exists only while the player is supported.
     */
    private final Map<UUID, Integer> supportedTicks = new ConcurrentHashMap<>();

    public PlayerDataManager(Main plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        long now = System.nanoTime();
        // Players already online when this is constructed are all seeded with the same join time.
        Bukkit.getOnlinePlayers().forEach(player -> players.put(player.getUniqueId(), new PlayerData(player.getUniqueId(), now)));
        // Runs refreshEnvironments once per tick, starting one tick after construction.
        Bukkit.getScheduler().runTaskTimer(plugin, this::refreshEnvironments, 1L, 1L);
    }

    public PlayerData get(Player player) {
        // Creates the data lazily, so any handler can call this before the join event has been
        // processed.
        return players.computeIfAbsent(player.getUniqueId(), id -> new PlayerData(id, System.nanoTime()));
    }

    public PlayerData recordMovement(Player player, MovementFrame frame) {
        PlayerData data = get(player);
        data.addMovement(frame);
        return data;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        get(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        players.remove(event.getPlayer().getUniqueId());
        // Both maps are cleared, so a later rejoin starts with fresh data and a support streak of
        // zero.
        supportedTicks.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = get(event.getPlayer());
        // Records the teleport time and cancels any item use in progress.
        data.markTeleport(System.nanoTime());
        data.stopUsing();
    }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        get(event.getPlayer()).markVelocity(System.nanoTime());
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            get(player).markDamage(System.nanoTime());
        }
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        get(event.getPlayer()).stopUsing();
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        get(event.getPlayer()).stopUsing();
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        get(event.getPlayer()).stopUsing();
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        get(event.getEntity()).stopUsing();
    }

    public void clear() {
        players.clear();
    }

    private void refreshEnvironments() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // If the attribute is missing, speed falls back to 0.1, the same value used in
            // EnvironmentSnapshot.empty.
            AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
            PotionEffect slowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
            ItemStack boots = player.getInventory().getBoots();
            long now = System.nanoTime();
            PlayerData data = get(player);
            // Sneaking is read from the server every tick, with this tick's timestamp as the
            // possible start time.
            data.setSneaking(player.isSneaking(), now);
            data.updateEnvironment(new EnvironmentSnapshot(
                    now,
                    player.getInventory().getItemInMainHand().getType().name(),
                    player.getInventory().getItemInOffHand().getType().name(),
                    player.getLocation().clone().subtract(0.0D, 0.1D, 0.0D).getBlock().getType().name(),
                    attribute == null ? 0.1D : attribute.getValue(),
                    speed == null ? -1 : speed.getAmplifier(),
                    slowness == null ? -1 : slowness.getAmplifier(),
                    boots == null ? 0 : boots.getEnchantmentLevel(Enchantment.SOUL_SPEED),
                    player.isFlying(),
                    player.isGliding(),
                    player.isInsideVehicle(),
                    player.getWorld().getUID().toString(),
                    Math.max(0, player.getPing()),
                    player.getEyeHeight()
            ));
            refreshPositionEnvironment(player, data, now);

            // Scans 10 blocks in each direction. Only living entities are recorded.
            for (Entity entity : player.getNearbyEntities(10.0D, 10.0D, 10.0D)) {
                if (!(entity instanceof LivingEntity)) continue;
                
                BoundingBox bb = entity.getBoundingBox();
                data.addEntityFrame(new EntityFrame(
                    entity.getEntityId(),
                    entity.getUniqueId(),
                    entity.getWorld().getUID().toString(),
                    new Aabb(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ()),
                    now
                ));
            }
            // Pruning with the same now value drops every entity that did not receive a frame on
            // this tick.
            data.pruneEntityHistory(now);
        }
    }

    /**
     * Builds this tick's position snapshot. A player counts as exempt if any listed state applies,
     * such as creative or spectator mode, flight, gliding, riptide, vehicles, swimming, certain
     * potion effects, or liquid, climbable or sticky blocks at the feet or eyes.
     */
    private void refreshPositionEnvironment(Player player, PlayerData data, long now) {
        Location location = player.getLocation();
        boolean supported = hasSupport(player);
        boolean exempt = player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.getAllowFlight()
                || player.isFlying()
                || player.isGliding()
                || player.isRiptiding()
                || player.isInsideVehicle()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                || isSpecialMedium(location.getBlock().getType())
                || isSpecialMedium(player.getEyeLocation().getBlock().getType());
        // merge adds 1 to the streak for each supported tick. Any unsupported tick resets it by
        // removing the entry. For example, supported, supported, unsupported, supported gives 1,
        // 2, 0, 1.
        int stable = supported ? supportedTicks.merge(player.getUniqueId(), 1, Integer::sum) : 0;
        if (!supported) {
            supportedTicks.remove(player.getUniqueId());
        }

        SafePosition safe = data.positionEnvironment().safePosition();
        // The previous safe position is kept unless the streak has reached 3 and the spot passes
        // isSafeFeetLocation. Before that first happens, it stays null.
        if (stable >= 3 && isSafeFeetLocation(location)) {
            safe = new SafePosition(
                    player.getWorld().getUID().toString(),
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch(),
                    now
            );
        }

        data.updatePositionEnvironment(new PositionEnvironmentSnapshot(
                now,
                player.getWorld().getUID().toString(),
                supported,
                exempt,
                safe
        ));
    }

    /**
     * Checks for collision within a thin slab under the player's feet, from 0.08 below to 0.02
     * above the bottom of the box. Block collision shapes are relative to their block, so each one
     * is moved to world coordinates before the test.
     */
    private boolean hasSupport(Player player) {
        BoundingBox box = player.getBoundingBox();
        Aabb feet = new Aabb(
                box.getMinX(),
                box.getMinY() - 0.08D,
                box.getMinZ(),
                box.getMaxX(),
                box.getMinY() + 0.02D,
                box.getMaxZ()
        );
        // Scans the layer below feetY as well, to catch shapes taller than one block. For example,
        // with feet at 63.5, feetY is 63, and a fence at y 62 whose shape reaches 1.5 tops out at
        // 63.5.
        int feetY = (int) Math.floor(box.getMinY() - 0.08D);
        for (int y = feetY - 1; y <= feetY; y++) {
            for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++) {
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                    Block block = player.getWorld().getBlockAt(x, y, z);
                    for (BoundingBox collision : block.getCollisionShape().getBoundingBoxes()) {
                        Aabb shape = new Aabb(
                                collision.getMinX(), collision.getMinY(), collision.getMinZ(),
                                collision.getMaxX(), collision.getMaxY(), collision.getMaxZ()
                        ).move(x, y, z);
                        if (feet.intersects(shape)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A spot is accepted when the head block is passable and none of the blocks below, at the feet
     * or at the head is a hazard. The feet block must also be passable or lie entirely below the
     * player's y. For example, standing at y 64.5 on a bottom slab in block 64 passes, because 64
     * + 0.5 <= 64.5.
     */
    private boolean isSafeFeetLocation(Location location) {
        Material feet = location.getBlock().getType();
        Material head = location.clone().add(0.0D, 1.0D, 0.0D).getBlock().getType();
        Material below = location.clone().subtract(0.0D, 0.1D, 0.0D).getBlock().getType();
        return (location.getBlock().isPassable() || location.getBlock().getCollisionShape().getBoundingBoxes().stream()
                        .allMatch(collision -> location.getBlockY() + collision.getMaxY() <= location.getY()))
                && location.clone().add(0.0D, 1.0D, 0.0D).getBlock().isPassable()
                && !isHazard(below)
                && !isHazard(feet)
                && !isHazard(head);
    }

    /**
     * The substring tests match every material whose name contains LADDER or VINE. The other names
     * must match exactly.
     */
    private boolean isSpecialMedium(Material material) {
        String name = material.name();
        return material == Material.WATER
                || material == Material.LAVA
                || name.contains("LADDER")
                || name.contains("VINE")
                || name.equals("SCAFFOLDING")
                || name.equals("COBWEB")
                || name.equals("POWDER_SNOW")
                || name.equals("BUBBLE_COLUMN")
                || name.equals("SLIME_BLOCK")
                || name.equals("HONEY_BLOCK");
    }

    /**
     * The CAMPFIRE substring covers both the normal and the soul campfire.
     */
    private boolean isHazard(Material material) {
        String name = material.name();
        return material == Material.LAVA
                || material == Material.FIRE
                || material == Material.SOUL_FIRE
                || material == Material.CACTUS
                || material == Material.MAGMA_BLOCK
                || name.contains("CAMPFIRE");
    }
}
