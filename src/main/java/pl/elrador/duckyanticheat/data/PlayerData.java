/*
 * Holds the per-player state that packet handlers and the main-thread refresh task share. That
 * state covers bounded movement and entity histories, environment snapshots, item use, sneaking
 * and sprinting, event timestamps, and per-check buffers and rate counters. Scalar fields are
 * volatile, so a value written on one thread is visible to reads on another. The movement history
 * is guarded by this object's lock, and each entity's deque is guarded by its own lock. Callers
 * usually pass a raw frame through resolveMovement before addMovement, so that frames carrying
 * only a rotation or only a position inherit the other half.
 */
package pl.elrador.duckyanticheat.data;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import pl.elrador.duckyanticheat.engine.SlidingRateCounter;

public final class PlayerData {

    /**
     * Caps movementHistory, so only the newest 80 frames are kept.
     */
    private static final int HISTORY_LIMIT = 80;
    private final UUID playerId;
    private final ArrayDeque<MovementFrame> movementHistory = new ArrayDeque<>(HISTORY_LIMIT);
    private volatile long joinedNanos;
    private volatile long teleportNanos;
    private volatile long velocityNanos;
    private volatile long damageNanos;
    private volatile EnvironmentSnapshot environment = EnvironmentSnapshot.empty();
    private volatile PositionEnvironmentSnapshot positionEnvironment = PositionEnvironmentSnapshot.empty();
    private volatile UseState useState = UseState.inactive();
    private volatile int selectedSlot;
    private volatile boolean sneaking;
    private volatile long sneakStartNanos;
    private volatile boolean sprinting;
    private final ConcurrentHashMap<String, Double> checkBuffers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SlidingRateCounter> rateCounters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ArrayDeque<EntityFrame>> entityHistory = new ConcurrentHashMap<>();

    public PlayerData(UUID playerId, long joinedNanos) {
        this.playerId = playerId;
        this.joinedNanos = joinedNanos;
    }

    public UUID playerId() {
        return playerId;
    }

    public long joinedNanos() {
        return joinedNanos;
    }

    public long teleportNanos() {
        return teleportNanos;
    }

    public long velocityNanos() {
        return velocityNanos;
    }

    public long damageNanos() {
        return damageNanos;
    }

    /**
     * Before appending, it drops the oldest frames while the deque is full. The 81st frame
     * therefore evicts the 1st.
     */
    public synchronized void addMovement(MovementFrame frame) {
        while (movementHistory.size() >= HISTORY_LIMIT) {
            movementHistory.removeFirst();
        }
        movementHistory.addLast(frame);
    }

    /**
     * Returns an immutable copy, so callers can iterate without holding the lock.
     */
    public synchronized List<MovementFrame> movementSnapshot() {
        return List.copyOf(movementHistory);
    }

    /**
     * Fills the fields the packet did not carry from the last stored frame. For example, a
     * rotation-only packet keeps the previous x, y and z but takes the new yaw and pitch. With no
     * history, raw is returned unchanged. This method does not store the frame.
     */
    public synchronized MovementFrame resolveMovement(MovementFrame raw) {
        MovementFrame previous = movementHistory.peekLast();
        if (previous == null) {
            return raw;
        }
        return new MovementFrame(
                raw.receivedNanos(),
                raw.positionChanged() ? raw.x() : previous.x(),
                raw.positionChanged() ? raw.y() : previous.y(),
                raw.positionChanged() ? raw.z() : previous.z(),
                raw.rotationChanged() ? raw.yaw() : previous.yaw(),
                raw.rotationChanged() ? raw.pitch() : previous.pitch(),
                raw.positionChanged(),
                raw.rotationChanged(),
                raw.clientOnGround()
        );
    }

    public EnvironmentSnapshot environment() {
        return environment;
    }

    public void updateEnvironment(EnvironmentSnapshot environment) {
        this.environment = environment;
    }

    public PositionEnvironmentSnapshot positionEnvironment() {
        return positionEnvironment;
    }

    public void updatePositionEnvironment(PositionEnvironmentSnapshot positionEnvironment) {
        this.positionEnvironment = positionEnvironment;
    }

    public UseState useState() {
        return useState;
    }

    public void startUsing(boolean offHand, long nanos) {
        this.useState = new UseState(true, offHand, nanos);
    }

    public void stopUsing() {
        this.useState = UseState.inactive();
    }

    public int selectedSlot() {
        return selectedSlot;
    }

    /**
     * Changing the hotbar slot ends any item use in progress.
     */
    public void setSelectedSlot(int selectedSlot) {
        this.selectedSlot = selectedSlot;
        stopUsing();
    }

    public boolean sneaking() {
        return sneaking;
    }

    public long sneakStartNanos() {
        return sneakStartNanos;
    }

    public void setSneaking(boolean sneaking) {
        setSneaking(sneaking, System.nanoTime());
    }

    /**
     * The start time is set only on a change from not sneaking to sneaking, so repeated true calls
     * keep the original start. Any false call resets it to 0.
     */
    public void setSneaking(boolean sneaking, long nanos) {
        if (sneaking && !this.sneaking) {
            sneakStartNanos = nanos;
        }
        if (!sneaking) {
            sneakStartNanos = 0L;
        }
        this.sneaking = sneaking;
    }

    public boolean sprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /**
     * A missing buffer starts at 0. For example, updateBuffer("x", v -> v + 1) returns 1 on the
     * first call. compute makes the read and the write atomic for that key.
     */
    public double updateBuffer(String check, DoubleUnaryOperator update) {
        return checkBuffers.compute(check, (key, value) -> update.applyAsDouble(value == null ? 0D : value));
    }

    /**
     * Each check name gets one counter, which is created on first use and reused afterwards.
     */
    public SlidingRateCounter rateCounter(String check) {
        return rateCounters.computeIfAbsent(check, key -> new SlidingRateCounter());
    }

    /**
     * Keeps at most 10 frames for each entity id, with the oldest dropped first. Writes lock the
     * deque itself, because the map only guards insertion of the deque.
     */
    public void addEntityFrame(EntityFrame frame) {
        ArrayDeque<EntityFrame> deque = entityHistory.computeIfAbsent(frame.entityId(), key -> new ArrayDeque<>(10));
        synchronized (deque) {
            while (deque.size() >= 10) {
                deque.removeFirst();
            }
            deque.addLast(frame);
        }
    }

    /**
     * Removes every entity whose newest frame is older than the given time. Called with the same
     * time used for this tick's frames, it drops entities not seen on this tick.
     */
    public void pruneEntityHistory(long capturedNanos) {
        entityHistory.values().removeIf(deque -> {
            synchronized (deque) {
                return deque.getLast().capturedNanos() < capturedNanos;
            }
        });
    }

    /**
     * An unknown entity id gives an empty list. Otherwise a copy is taken under the deque's lock.
     */
    public List<EntityFrame> entityHistory(int entityId) {
        ArrayDeque<EntityFrame> deque = entityHistory.get(entityId);
        if (deque == null) return List.of();
        synchronized (deque) {
            return List.copyOf(deque);
        }
    }

    public void markTeleport(long nanos) {
        teleportNanos = nanos;
    }

    public void markVelocity(long nanos) {
        velocityNanos = nanos;
    }

    public void markDamage(long nanos) {
        damageNanos = nanos;
    }
}
