// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity takes damage. No armour/effect modifiers are modelled, so the final damage equals
 * the (possibly changed) base damage.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getFinalDamage() {
        return Math.max(0.0, damage);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Why the damage happened. */
    public enum DamageCause {
        CONTACT,
        ENTITY_ATTACK,
        FALL,
        FIRE,
        FIRE_TICK,
        LAVA,
        BLOCK_EXPLOSION,
        ENTITY_EXPLOSION,
        HOT_FLOOR,
        FREEZE
    }
}
