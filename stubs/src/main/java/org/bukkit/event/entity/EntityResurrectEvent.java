// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityResurrectEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A living entity would die and may be resurrected (totem). */
public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    public EntityResurrectEvent(LivingEntity what) {
        super(what);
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
