// Stand-in for the Bukkit API (org.bukkit.entity.Strider): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Strider extends LivingEntity, Vehicle {
}
