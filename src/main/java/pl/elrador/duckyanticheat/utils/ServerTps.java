/*
 * Estimates server ticks per second with a scheduler task that counts ticks and, after each 20
 * ticks, divides them by the wall-clock time elapsed. Sampling begins only after start; stop
 * cancels the task and resets the reading to 20.
 */
package pl.elrador.duckyanticheat.utils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ServerTps {
    private static final double MAX_TPS = 20.0;
    private static final long SAMPLE_TICKS = 20L;

    /**
     * Volatile so reads from other threads see the latest sample.
     */
    private static volatile double currentTps = MAX_TPS;
    private static BukkitTask task;
    private static long tick;
    private static long lastSampleTick;
    private static long lastSampleMillis;

    private ServerTps() {
    }

    public static synchronized void start(JavaPlugin plugin) {
        stop();
        currentTps = MAX_TPS;
        tick = 0L;
        lastSampleTick = 0L;
        lastSampleMillis = System.currentTimeMillis();
        task = Bukkit.getScheduler().runTaskTimer(plugin, ServerTps::sampleTick, 1L, 1L);
    }

    public static synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        currentTps = MAX_TPS;
    }

    public static double getCurrentTps() {
        return currentTps;
    }

    public static boolean isAtLeast(double minTps) {
        // A threshold of zero or below always passes.
        return minTps <= 0.0 || currentTps >= minTps;
    }

    private static void sampleTick() {
        tick++;
        long elapsedTicks = tick - lastSampleTick;
        if (elapsedTicks < SAMPLE_TICKS) {
            return;
        }

        // Example: 20 ticks over 1250 ms gives 16.0; over 900 ms the raw 22.2 is capped to 20.
        long now = System.currentTimeMillis();
        long elapsedMillis = now - lastSampleMillis;
        // Skips when the clock did not advance, avoiding division by zero; the window then keeps
        // growing until the next tick.
        if (elapsedMillis <= 0L) {
            return;
        }

        // Ticks per second over the sample window, capped at the nominal rate
        currentTps = Math.min(MAX_TPS, elapsedTicks * 1000.0 / elapsedMillis);
        lastSampleTick = tick;
        lastSampleMillis = now;
    }
}
