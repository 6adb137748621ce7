// Stand-in for the Bukkit API (org.bukkit.entity.Firework): only the members the plug-in calls.
package org.bukkit.entity;

public interface Firework extends Entity {

    /** The gliding entity this rocket boosts, or null. */
    LivingEntity getAttachedTo();
}
