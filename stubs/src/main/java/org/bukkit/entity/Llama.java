// Stand-in for the Bukkit API (org.bukkit.entity.Llama): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Llama extends LivingEntity, Vehicle {
}
