/*
 * Tasks are accepted from a disabled plug-in here, while Paper's scheduler throws for one.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Paper's API and the server's part: tasks run on the main thread when the host ticks. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public synchronized BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, -1L);
    }

    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period repeats every tick here, while Paper runs a task with a
        // negative period only once.
        return schedule(plugin, task, Math.max(1L, delay), Math.max(1L, period));
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = tasks.stream().filter(t -> t.nextTick <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
            synchronized (this) {
                if (task.period > 0) task.nextTick = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.owner == plugin);
    }
}
