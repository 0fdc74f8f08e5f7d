/*
 * Static helpers for averages, spread and distance over numbers.
 */
package pl.elrador.duckyanticheat.utils;

import java.util.Collection;

public final class MathUtil {
    /**
     * Returns 0.0 for an empty collection instead of NaN.
     */
    public static double average(Collection<? extends Number> numbers) {
        return numbers.stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
    }

    /**
     * Population form, dividing by the count rather than count minus one: values 2 and 4 give mean
     * 3, variance 1, result 1.
     */
    public static double standardDeviation(Collection<? extends Number> numbers) {
        double average = average(numbers);
        double variance = numbers.stream()
                .mapToDouble(value -> Math.pow(value.doubleValue() - average, 2))
                .average()
                .orElse(0.0);

        return Math.sqrt(variance);
    }

    public static double hypot(double x, double y) {
        return Math.hypot(x, y);
    }

    public static double sqrt(double value) {
        return Math.sqrt(value);
    }
}
