// Stand-in for the Bukkit API (org.bukkit.entity.FallingBlock): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
