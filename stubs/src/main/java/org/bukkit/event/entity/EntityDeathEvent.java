// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDeathEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** A living entity dies. */
public class EntityDeathEvent extends EntityEvent {
    public EntityDeathEvent(LivingEntity what) {
        super(what);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
