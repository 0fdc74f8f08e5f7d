/*
 * Stateless helpers: classify picks a one-letter cause code for the current slowdown, and
 * allowedSpeed scales a penalty by the speed attribute and soul speed.
 */
package pl.elrador.duckyanticheat.engine;

/**
 * Pure No Slow helpers: classifies the slowing cause and computes the allowed speed.
 */
public final class NoSlowMath {
    private NoSlowMath() {}

    public static String classify(String blockBelow, boolean sneaking, boolean itemUseActive,
                                  long useTicksElapsed, String usableItem, boolean isFood) {
        // The block underfoot is tested before sneaking, and both before item use.
        if ("HONEY_BLOCK".equals(blockBelow)) return "E";
        if ("SOUL_SAND".equals(blockBelow)) return "F";
        if (sneaking) return "G";
        // No item code is returned without active use and an elapsed value of at least
        // 250_000_000.
        if (!itemUseActive || useTicksElapsed < 250_000_000L) return null;
        return switch (usableItem) {
            case "BOW" -> "B";
            case "CROSSBOW" -> "C";
            case "SHIELD" -> "D";
            case "POTION", "MILK_BUCKET", "HONEY_BOTTLE" -> "H";
            default -> isFood ? "A" : null;
        };
    }

    public static double allowedSpeed(double activePenalty, double movementSpeedAttribute,
                                      int speedAmplifier, int slownessAmplifier,
                                      int soulSpeedLevel, boolean onSoulSurface) {
        // Example: attribute 0.13 and penalty 0.2 give 0.26; soul speed 2 on a soul surface
        // multiplies by 1.7 to 0.442. Attributes below 0.1 never lower the limit.
        double speedFactor = Math.max(1.0, movementSpeedAttribute / 0.1);
        double allowed = activePenalty * speedFactor;
        if (onSoulSurface && soulSpeedLevel > 0) allowed *= 1.0 + soulSpeedLevel * 0.35;
        return allowed;
    }
}
