// Stand-in for the Bukkit API (org.bukkit.entity.TNTPrimed): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
