/*
 * Immutable evidence from one failed check; weight is floored at zero and confidence clamped to
 * 0..1 on construction.
 */
package pl.elrador.duckyanticheat.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record CheckEvidence(double weight, double confidence, Map<String, String> details) {
    public CheckEvidence {
        weight = Math.max(0.0, weight);
        confidence = Math.max(0.0, Math.min(1.0, confidence));
        // Null details become an empty map; otherwise they are copied into an unmodifiable map
        // that keeps insertion order.
        details = details == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(details));
    }

    public static CheckEvidence legacy() { return new CheckEvidence(1.0, 0.5, Map.of()); }
}
