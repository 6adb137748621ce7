package com.alpha.novaac;

import java.io.Serializable;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * One serializable per-tick frame. Position and velocity are copied into plain fields. The item
 * arrays are shallow-cloned again, so later changes to the caller's arrays do not alter the frame;
 * ItemStack is not Serializable, so they stay out of the written clip.
 */
public class MotionSnapshot implements Serializable {
    public final double posX, posY, posZ; public final float yaw, pitch; public final double velocityX, velocityY, velocityZ; public final boolean onGround, sneaking, sprinting; public final long timestamp; public final transient ItemStack[] contents, armorContents; public MotionSnapshot(Location loc, Vector vel, boolean onGround, boolean sneaking, boolean sprinting, long timestamp, ItemStack[] contents, ItemStack[] armorContents) { this.posX = loc.getX(); this.posY = loc.getY(); this.posZ = loc.getZ(); this.yaw = loc.getYaw(); this.pitch = loc.getPitch(); this.velocityX = vel.getX(); this.velocityY = vel.getY(); this.velocityZ = vel.getZ(); this.onGround = onGround; this.sneaking = sneaking; this.sprinting = sprinting; this.timestamp = timestamp; this.contents = contents != null ? contents.clone() : null; this.armorContents = armorContents != null ? armorContents.clone() : null; }
}
