// Stand-in for the Bukkit API (org.bukkit.entity.Minecart): type only, used with instanceof/casts.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
}
