package com.alpha.novaac;

/**
 * Tracks packet receive intervals per player.
 */
public class IntervalStats {
    /**
     * Starts at creation time, so the first interval is measured from when the entry was made.
     */
    public long lastTime = System.currentTimeMillis();
    /**
     * The defaults assume the normal 50 ms interval.
     */
    public long smoothedInterval = 50L;
    public long lastInterval = 50L;
    public double averageJitter = 0.0;
    public int sampleCount = 0;
}
