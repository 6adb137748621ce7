// Stand-in for the Bukkit API (org.bukkit.event.entity.EntitySpawnEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to spawn; cancelling removes it. */
public class EntitySpawnEvent extends EntityEvent implements Cancellable {
    public EntitySpawnEvent(Entity spawnee) {
        super(spawnee);
    }

    public Location getLocation() {
        return getEntity().getLocation();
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
