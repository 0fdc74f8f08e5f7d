/*
 * Vertical-motion checker: each movement tick passes deltaY to State.sample, which counts air and
 * hover ticks and keeps a sliding window of gravity mismatches; every limit comes from the caller.
 */
package pl.elrador.duckyanticheat.engine;

import java.util.ArrayDeque;

/**
 * Detects impossible vertical motion in the air: hovering, and falls slower than vanilla
 * gravity (0.08) with 2% drag allow, capped at terminal fall speed. Supported, exempt or
 * large jumps in position reset the state and yield LEGAL.
 */
public final class InvalidPositionPhysics {
    private InvalidPositionPhysics() {}

    public enum Result { LEGAL, HOVER, INVALID_FALL }

    public static final class State {
        private int airTicks;
        private int hoverTicks;
        private double previousDeltaY;
        private boolean hasPreviousDelta;
        private final ArrayDeque<Boolean> invalidFall = new ArrayDeque<>();

        public Result sample(
                double deltaY,
                boolean resetSupportPeriod,
                boolean exemptServerMotion,
                int hoverMinTicks,
                double hoverMaxAbsVelocityY,
                int fallMinTicks,
                int invalidFallWindow,
                int invalidFallThreshold,
                double gravityTolerance
        ) {
            // A support period, server-applied motion or a step above 1.0 clears every counter and
            // the window.
            if (resetSupportPeriod || exemptServerMotion || Math.abs(deltaY) > 1.0) {
                reset();
                return Result.LEGAL;
            }

            airTicks++;
            // Hover ticks count consecutive samples within the hover band; one faster sample
            // restarts them.
            hoverTicks = Math.abs(deltaY) <= hoverMaxAbsVelocityY ? hoverTicks + 1 : 0;

            boolean invalid = false;
            // Only a tick that follows a fall faster than the hover band is judged. Example:
            // previous -0.5 gives expected (-0.58)*0.98 = -0.5684; with tolerance 0.05, deltaY
            // -0.4 is flagged, while falling faster than expected never is.
            if (hasPreviousDelta && previousDeltaY < -hoverMaxAbsVelocityY && deltaY <= hoverMaxAbsVelocityY) {
                double expected = Math.max(-3.92, (previousDeltaY - 0.08) * 0.98);
                invalid = Math.abs(deltaY - expected) > gravityTolerance && deltaY > expected;
            }
            hasPreviousDelta = true;
            previousDeltaY = deltaY;

            invalidFall.addLast(invalid);
            while (invalidFall.size() > invalidFallWindow) invalidFall.removeFirst();
            long invalidCount = invalidFall.stream().filter(Boolean::booleanValue).count();

            // HOVER wins when both conditions hold.
            if (hoverTicks >= hoverMinTicks) return Result.HOVER;
            if (airTicks >= fallMinTicks && invalidCount >= invalidFallThreshold) return Result.INVALID_FALL;
            return Result.LEGAL;
        }

        public void reset() {
            airTicks = 0;
            hoverTicks = 0;
            previousDeltaY = 0.0;
            hasPreviousDelta = false;
            invalidFall.clear();
        }
    }
}
