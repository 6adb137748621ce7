// Stand-in for the Bukkit API (org.bukkit.entity.Boat): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
