// Stand-in for the Bukkit API (org.bukkit.entity.Pig): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Pig extends LivingEntity, Vehicle {
}
