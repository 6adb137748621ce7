/*
 * Estimates server ticks per second from the wall-clock gaps between runs of a task scheduled
 * every tick, averaging the last 20 per-tick readings. The average is published through a volatile
 * field so other threads can read it, and it is turned into a lag scale factor.
 */
package com.alpha.novaac.monitor;

import java.util.LinkedList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TPSMonitor implements Runnable {
    private static final int SAMPLE_COUNT      = 20;
    private static final long SAMPLE_INTERVAL_MS = 50L;
    private final JavaPlugin plugin;
    private final LinkedList<Double> tpsSamples = new LinkedList<>();
    private volatile double currentTPS = 20.0;
    /**
     * Set at construction, so the first sample also covers any delay before start() is called.
     */
    private long lastTickTime = System.currentTimeMillis();
    public TPSMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTickTime;
        lastTickTime = now;
        // Each gap becomes 1000/elapsed capped at 20: a 100 ms gap reads 10 TPS, while gaps of 50
        // ms or less, including zero, count as 20.
        double tickTPS = elapsed > 0 ? Math.min(20.0, 1000.0 / elapsed) : 20.0;
        synchronized (tpsSamples) {
            // Newest first; the average is taken over however many samples exist, up to 20.
            tpsSamples.addFirst(tickTPS);
            if (tpsSamples.size() > SAMPLE_COUNT) {
                tpsSamples.removeLast();
            }
            double sum = 0.0;
            for (double t : tpsSamples) sum += t;
            currentTPS = sum / tpsSamples.size();
        }
    }
    public double getCurrentTPS() {
        return currentTPS;
    }

    public double getTPS() {
        return currentTPS;
    }

    public double getScaleFactor() {
        double tps = currentTPS;
        // Slower servers get a larger factor: an average of 16 TPS falls in the 15 band and gives
        // 1.35, and anything below 10 gives 2.5.
        if (tps >= 19.0) return 1.0;
        if (tps >= 17.0) return 1.15;
        if (tps >= 15.0) return 1.35;
        if (tps >= 12.0) return 1.65;
        if (tps >= 10.0) return 2.0;
        return 2.5;
    }

    public boolean isServerLagging() {
        return currentTPS < 17.0;
    }
}
