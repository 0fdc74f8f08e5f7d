/*
 * Receives client packets through PacketEvents, resolves the Bukkit player and drops the packet
 * when none is found or no PlayerDataManager is bound. Movement packets become a MovementFrame
 * that PlayerData resolves and the manager records before movement checks run; every other packet
 * goes to handleAction, which decodes a handful of types into up to four update kinds after
 * updating PlayerData state. Checks run on the receiving thread in registration order, and
 * LongAdder counters feed diagnostics.
 */
package pl.elrador.duckyanticheat.packet;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pl.elrador.duckyanticheat.data.MovementFrame;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.data.PlayerDataManager;

/**
 * Platform boundary: decodes client packets and dispatches them as platform-neutral updates
 * to the registered checks, keeping diagnostic counters along the way.
 */
public final class PacketProcessor extends PacketListenerAbstract {
    /**
     * Volatile so a bind from another thread is seen; each handler reads it once into a local.
     */
    private volatile PlayerDataManager playerDataManager;
    /**
     * Copy-on-write lists let checks register while packets are dispatched; each loop iterates a
     * snapshot.
     */
    private final List<PacketCheck<MovementUpdate>> movementChecks = new CopyOnWriteArrayList<>();
    private final List<PacketCheck<PlayerActionUpdate>> actionChecks = new CopyOnWriteArrayList<>();
    private final List<PacketCheck<RateLimitUpdate>> rateChecks = new CopyOnWriteArrayList<>();
    private final List<PacketCheck<BlockInteractUpdate>> blockChecks = new CopyOnWriteArrayList<>();
    private final List<PacketCheck<EntityInteractUpdate>> entityChecks = new CopyOnWriteArrayList<>();
    /**
     * LongAdder keeps concurrent increments cheap; the values are only read as sums in
     * diagnostics.
     */
    private final LongAdder movementPackets = new LongAdder(), actionPackets = new LongAdder();
    private final LongAdder receivedPackets = new LongAdder(), missingPlayers = new LongAdder();
    private final LongAdder unboundPackets = new LongAdder();
    private final LongAdder entityPackets = new LongAdder();
    private final LongAdder entityAttacks = new LongAdder();
    private final LongAdder entityInteracts = new LongAdder();
    private final LongAdder entityInteractAt = new LongAdder();
    private final LongAdder entityDecodeErrors = new LongAdder();
    private final LongAdder entityActionPackets = new LongAdder();
    private final LongAdder sneakStarts = new LongAdder();
    private final LongAdder sneakStops = new LongAdder();
    private final LongAdder entityActionDecodeErrors = new LongAdder();

    /**
     * Until bound, packets with a resolved player are counted as unbound and ignored.
     */
    public void bind(PlayerDataManager dataManager) { this.playerDataManager = dataManager; }
    /**
     * Checks are invoked in the order they were registered.
     */
    public void registerMovement(PacketCheck<MovementUpdate> check) { movementChecks.add(check); }
    public void registerAction(PacketCheck<PlayerActionUpdate> check) { actionChecks.add(check); }
    public void registerRate(PacketCheck<RateLimitUpdate> check) { rateChecks.add(check); }
    public void registerBlockInteract(PacketCheck<BlockInteractUpdate> check) { blockChecks.add(check); }
    public void registerEntityInteract(PacketCheck<EntityInteractUpdate> check) { entityChecks.add(check); }

    @Override
    public void onPacketReceive(@NotNull PacketReceiveEvent event) {
        // Counted before any filtering, so it includes packets later dropped as missing or
        // unbound.
        receivedPackets.increment();
        Player player = resolvePlayer(event);
        if (player == null) { missingPlayers.increment(); return; }
        PlayerDataManager dm = playerDataManager;
        if (dm == null) { unboundPackets.increment(); return; }
        // Every non-movement packet, including types handleAction does not decode, takes the
        // action path.
        if (!WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            handleAction(event, player); return;
        }
        movementPackets.increment();
        WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
        Location location = flying.getLocation();
        // The frame is stamped with local receive time, not any client-supplied time.
        MovementFrame frame = new MovementFrame(System.nanoTime(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch(), flying.hasPositionChanged(), flying.hasRotationChanged(),
                flying.isOnGround());
        PlayerData data = dm.get(player);
        // Resolve the logical frame first so every check sees the same frame.
        MovementFrame resolved = data.resolveMovement(frame);
        // Recording precedes the check loop, so it happens even if a check throws.
        dm.recordMovement(player, resolved);
        MovementUpdate update = new MovementUpdate(player, resolved);
        // Every movement check receives the same PlayerData and update, synchronously on the
        // receiving thread.
        for (PacketCheck<MovementUpdate> check : movementChecks) check.handle(data, update);
    }

    /**
     * Prefers the player object attached to the event, otherwise looks the player up by the
     * connection's UUID; null when there is no user, no UUID or no online player with it.
     */
    private Player resolvePlayer(PacketReceiveEvent event) {
        Object raw = event.getPlayer();
        if (raw instanceof Player player) return player;
        User user = event.getUser();
        return user == null || user.getUUID() == null ? null : Bukkit.getPlayer(user.getUUID());
    }

    private void handleAction(PacketReceiveEvent event, Player player) {
        // Re-reads the volatile field rather than receiving the caller's local copy.
        PlayerDataManager dm = playerDataManager; if (dm == null) return;
        // Counted for every non-movement packet, including types no branch below decodes.
        actionPackets.increment(); PlayerData data = dm.get(player);
        // One timestamp is shared by every update built from this packet.
        PlayerActionUpdate action = null; long now = System.nanoTime();
        // Each update stays null unless a branch builds it; only non-null ones are dispatched at
        // the end.
        RateLimitUpdate rate = null; BlockInteractUpdate block = null;
        EntityInteractUpdate entityInteract = null;
        // Item use and block placement share one path: both start item use and produce a USE_ITEM
        // action and an INTERACTION rate update.
        if (event.getPacketType() == PacketType.Play.Client.USE_ITEM
                || event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            // Each packet is decoded only with the wrapper matching its type.
            WrapperPlayClientPlayerBlockPlacement placement =
                    event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT
                            ? new WrapperPlayClientPlayerBlockPlacement(event) : null;
            // Offhand is inferred from the hand enum name containing OFF.
            boolean offhand = event.getPacketType() == PacketType.Play.Client.USE_ITEM
                    ? new WrapperPlayClientUseItem(event).getHand().name().contains("OFF")
                    : placement.getHand().name().contains("OFF");
            // Only block placement carries a position, so only it yields a PLACE block update.
            if (placement != null) {
                Vector3i position = placement.getBlockPosition();
                block = new BlockInteractUpdate(player, BlockInteractUpdate.Type.PLACE,
                        position.getX(), position.getY(), position.getZ(), now);
            }
            data.startUsing(offhand, now);
            action = new PlayerActionUpdate(player, PlayerActionUpdate.Type.USE_ITEM, offhand, 0, now);
            // Entity id -1 marks a rate update with no target entity; the detail string names the
            // packet kind.
            rate = new RateLimitUpdate(player, RateLimitUpdate.Type.INTERACTION,
                    event.getPacketType() == PacketType.Play.Client.USE_ITEM ? "USE_ITEM" : "BLOCK_PLACEMENT", offhand, -1, now);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
            Vector3i position = digging.getBlockPosition();
            // Other digging actions, such as releasing an item, produce no block update.
            BlockInteractUpdate.Type type = switch (digging.getAction().name()) {
                case "START_DIGGING" -> BlockInteractUpdate.Type.DIG_START;
                case "FINISHED_DIGGING" -> BlockInteractUpdate.Type.DIG_STOP;
                case "CANCELLED_DIGGING" -> BlockInteractUpdate.Type.DIG_ABORT;
                default -> null;
            };
            if (type != null) block = new BlockInteractUpdate(player, type, position.getX(), position.getY(), position.getZ(), now);
            // Releasing ends item use in PlayerData before RELEASE_USE_ITEM is dispatched.
            if (digging.getAction().name().equals("RELEASE_USE_ITEM")) {
                data.stopUsing(); action = new PlayerActionUpdate(player, PlayerActionUpdate.Type.RELEASE_USE_ITEM, false, 0, now);
            } else if (digging.getAction().name().startsWith("START")) {
                rate = new RateLimitUpdate(player, RateLimitUpdate.Type.INTERACTION, digging.getAction().name(), false, -1, now);
            }
        } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            // The slot is stored in PlayerData before action checks see the HELD_ITEM update.
            int slot = new WrapperPlayClientHeldItemChange(event).getSlot();
            data.setSelectedSlot(slot); action = new PlayerActionUpdate(player, PlayerActionUpdate.Type.HELD_ITEM, false, slot, now);
        } else if (event.getPacketType() == PacketType.Play.Client.ENTITY_ACTION) {
            // Counted before decoding, so a failed decode shows in both this counter and the error
            // counter.
            entityActionPackets.increment();
            // A decode failure is counted and produces no update for this packet.
            try {
            WrapperPlayClientEntityAction entityAction = new WrapperPlayClientEntityAction(event);
            // Only sneak and sprint transitions are mapped; other entity actions produce no
            // update.
            PlayerActionUpdate.Type type = switch (entityAction.getAction().name()) {
                case "START_SNEAKING" -> PlayerActionUpdate.Type.START_SNEAK;
                case "STOP_SNEAKING" -> PlayerActionUpdate.Type.STOP_SNEAK;
                case "START_SPRINTING" -> PlayerActionUpdate.Type.START_SPRINT;
                case "STOP_SPRINTING" -> PlayerActionUpdate.Type.STOP_SPRINT;
                default -> null;
            };
            if (type != null) {
                // Sneak changes are stored with a timestamp; sprint changes are not.
                if (type == PlayerActionUpdate.Type.START_SNEAK) {
                    data.setSneaking(true, now);
                    sneakStarts.increment();
                }
                if (type == PlayerActionUpdate.Type.STOP_SNEAK) {
                    data.setSneaking(false, now);
                    sneakStops.increment();
                }
                if (type == PlayerActionUpdate.Type.START_SPRINT) data.setSprinting(true);
                if (type == PlayerActionUpdate.Type.STOP_SPRINT) data.setSprinting(false);
                action = new PlayerActionUpdate(player, type, false, 0, now);
            }
            } catch (RuntimeException parseFailure) {
                entityActionDecodeErrors.increment();
            }
        } else if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            // Each arm swing feeds only the rate checks, as an ANIMATION rate update.
            boolean offhand = new WrapperPlayClientAnimation(event).getHand().name().contains("OFF");
            rate = new RateLimitUpdate(player, RateLimitUpdate.Type.ANIMATION, "SWING", offhand, -1, now);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            // Counted before decoding, like entityActionPackets.
            entityPackets.increment();
            try {
                WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
                String interactAction = interact.getAction().name();
                // Any action other than ATTACK or INTERACT_AT is counted as a plain interaction.
                if ("ATTACK".equals(interactAction)) entityAttacks.increment();
                else if ("INTERACT_AT".equals(interactAction)) entityInteractAt.increment();
                else entityInteracts.increment();
                // A missing hand is treated as the main hand.
                boolean offhand = interact.getHand() != null && interact.getHand().name().contains("OFF");
                // The rate update and the entity update both carry the decoded target entity id.
                rate = new RateLimitUpdate(player, RateLimitUpdate.Type.ENTITY_INTERACTION,
                        interactAction, offhand, interact.getEntityId(), now);
                entityInteract = new EntityInteractUpdate(player, interact.getEntityId(), interactAction, now);
            } catch (RuntimeException parseFailure) {
                entityDecodeErrors.increment();
            }
        }
        // Dispatch order is action, rate, block, then entity checks, all after the PlayerData
        // updates above.
        if (action != null) for (PacketCheck<PlayerActionUpdate> check : actionChecks) check.handle(data, action);
        if (rate != null) for (PacketCheck<RateLimitUpdate> check : rateChecks) check.handle(data, rate);
        if (block != null) for (PacketCheck<BlockInteractUpdate> check : blockChecks) check.handle(data, block);
        if (entityInteract != null) for (PacketCheck<EntityInteractUpdate> check : entityChecks) check.handle(data, entityInteract);
    }

    /**
     * Each counter is summed separately, so the snapshot is not atomic across counters under
     * concurrent traffic.
     */
    public Diagnostics diagnostics() {
        return new Diagnostics(receivedPackets.sum(), movementPackets.sum(), actionPackets.sum(),
                missingPlayers.sum(), unboundPackets.sum(), entityPackets.sum(), entityAttacks.sum(),
                entityInteracts.sum(), entityInteractAt.sum(), entityDecodeErrors.sum(), entityActionPackets.sum(),
                sneakStarts.sum(), sneakStops.sum(), entityActionDecodeErrors.sum(),
                movementChecks.size(), actionChecks.size(), rateChecks.size(),
                blockChecks.size(), entityChecks.size(), playerDataManager != null);
    }

    /**
     * Plain snapshot: packet counters, registered check counts per kind and whether a manager is
     * bound.
     */
    public record Diagnostics(
            long receivedPackets, long movementPackets, long actionPackets, long missingPlayers,
            long unboundPackets, long entityPackets, long entityAttacks, long entityInteracts,
            long entityInteractAt, long entityDecodeErrors, long entityActionPackets,
            long sneakStarts, long sneakStops, long entityActionDecodeErrors,
            int movementChecks, int actionChecks, int rateChecks, int blockChecks,
            int entityChecks, boolean bound
    ) {}
}
