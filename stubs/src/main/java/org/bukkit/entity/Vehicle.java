// Stand-in for the Bukkit API (org.bukkit.entity.Vehicle): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
