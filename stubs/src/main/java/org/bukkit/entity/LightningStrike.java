// Stand-in for the Bukkit API (org.bukkit.entity.LightningStrike): returned by World.strikeLightningEffect; no member is called.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
