// Stand-in for the Bukkit API (org.bukkit.entity.Item): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Item extends Entity {
}
