/*
 * Plain mutable holder for a count, last time, distance, velocity and hit and miss tallies.
 */
package com.alpha.novaac;

import org.bukkit.util.Vector;

public class MovementRecord {
    public int count = 0;
    public long lastTime = 0;
    public double distance = 0;
    public Vector velocity = new Vector();
    public int hits = 0;
    public int misses = 0;
}
