// Stand-in for the Bukkit API (org.bukkit.entity.Horse): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Horse extends LivingEntity, Vehicle {
}
