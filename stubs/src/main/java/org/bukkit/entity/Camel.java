// Stand-in for the Bukkit API (org.bukkit.entity.Camel): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Camel extends LivingEntity, Vehicle {
}
