/*
 * Stores one captured bounding box of a nearby living entity, with a timestamp.
 */
package pl.elrador.duckyanticheat.data;

import java.util.UUID;

import pl.elrador.duckyanticheat.engine.Aabb;

public record EntityFrame(int entityId, UUID uuid, String world, Aabb box, long capturedNanos) { }
