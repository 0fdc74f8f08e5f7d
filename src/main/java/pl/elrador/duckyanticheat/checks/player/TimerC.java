/*
 * Catches movement packets arriving closer together than a configured gap, a sign of a sped-up
 * client clock. The gap to the second-to-last frame in the player's movement snapshot feeds a
 * buffer that grows by one on each short gap and shrinks by half a point otherwise. The base class
 * flags once the buffer reaches the threshold.
 */
package pl.elrador.duckyanticheat.checks.player;

import java.util.List;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.MovementFrame;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.packet.MovementUpdate;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public final class TimerC extends MovementTimerCheck {
    public TimerC(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config) {
        super(plugin, alerts, discord, config, "TimerC", "timer-c");
    }

    @Override
    public void handle(PlayerData data, MovementUpdate update) {
        long now = update.frame().receivedNanos();
        if (!eligible(data, update.player(), now)) {
            return;
        }

        List<MovementFrame> frames = data.movementSnapshot();
        if (frames.size() < 2) {
            return;
        }

        // The interval runs from the second-to-last frame in the snapshot to this update's receive
        // time, in nanoseconds.
        long interval = now - frames.get(frames.size() - 2).receivedNanos();
        long maximum = plugin.getConfig().getLong(path + ".max-fast-interval-ms", 45L) * 1_000_000L;
        // A zero or negative interval counts as normal. With the default 45 ms limit, twelve short
        // gaps in a row raise the buffer from 0 to the default threshold of 12.
        double buffer = data.updateBuffer("TimerC", old -> interval > 0L && interval < maximum ? old + 1.0 : Math.max(0.0, old - 0.5));
        double threshold = plugin.getConfig().getDouble(path + ".buffer-threshold", 12.0);
        if (buffer >= threshold) {
            // Removing four points after a flag means four more short gaps, from 8 back to 12,
            // flag again instead of just one.
            data.updateBuffer("TimerC", old -> Math.max(0.0, old - 4.0));
            flag(update.player(), "interval=" + (interval / 1_000_000.0) + "ms");
        }
    }
}
