/*
 * Mutable per-player record that VelocityPredictor reads as the previous tick's motion and
 * overwrites after each prediction.
 */
package com.alpha.novaac;

import org.bukkit.util.Vector;

public class VelocityState {
    public Vector lastVelocity = new Vector(0, 0, 0);
    public boolean onGround = true;
    public int airTicks = 0;
    public int groundTicks = 0;
    public long lastUpdate = System.currentTimeMillis();
    public double peakY = 0.0;
    public int suspiciousTicks = 0;
}
