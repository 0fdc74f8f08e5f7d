package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Stand-in for Paper's API: an entity is hurt by another, such as a player's attack. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage) {
        super(entity, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
