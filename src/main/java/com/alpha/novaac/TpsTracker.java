/*
 * Estimates server ticks per second by running each tick on the main scheduler and averaging the
 * last 20 per-tick rates, then maps the estimate to a delay multiplier and a lag flag. tps is
 * volatile so readers on other threads see the latest average, and samples are guarded by their
 * own lock. Until start is called the estimate stays at 20.0.
 */
package com.alpha.novaac;

import java.util.LinkedList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TpsTracker implements Runnable {

    private static final int SAMPLE_COUNT = 20;
    private static final long TICK_MS = 50;

    private final JavaPlugin plugin;
    private final LinkedList<Double> samples = new LinkedList<>();
    private volatile double tps = 20.0;
    private long lastTickTime = System.currentTimeMillis();

    public TpsTracker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickTime;
        lastTickTime = now;

        // A 62 ms tick gives 1000/62 ≈ 16.1; faster ticks cap at 20 and a zero delta counts as 20.
        double instantTps = delta > 0 ? Math.min(20.0, 1000.0 / delta) : 20.0;

        synchronized (samples) {
            samples.addFirst(instantTps);
            if (samples.size() > SAMPLE_COUNT) {
                samples.removeLast();
            }

            double sum = 0;
            for (double s : samples) {
                sum += s;
            }
            tps = sum / samples.size();
        }
    }

    // Runs analysis work off the main thread.
    public void execute(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public double getTps() {
        return tps;
    }

    public double getCurrentTps() {
        return tps;
    }

    /**
     * Higher multipliers at lower TPS, e.g. 16 TPS returns 1.35.
     */
    public double getDelayMultiplier() {
        double t = tps;
        if (t >= 19.0) return 1.0;
        if (t >= 17.0) return 1.15;
        if (t >= 15.0) return 1.35;
        if (t >= 12.0) return 1.65;
        if (t >= 10.0) return 2.0;
        return 2.5;
    }

    public boolean isLagging() {
        return tps < 17.0;
    }
}
