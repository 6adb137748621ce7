// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityShootBowEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A living entity shoots a bow with a force from 0 to 1. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final float force;

    public EntityShootBowEvent(LivingEntity shooter, float force) {
        super(shooter);
        this.force = force;
    }

    public float getForce() {
        return force;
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
}
