/*
 * Keeps a rolling window of the last 30 non-negative counts per UUID and judges a new count
 * against them. A new count is a spike only if its z-score is at least 3.5 and it exceeds twice
 * the mean. Spikes can be capped to twice the mean, rounded, but at least 1. Every check waits for
 * 8 samples.
 */
package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SampleTracker {

    private static final int WINDOW_SIZE = 30;
    private static final double Z_THRESHOLD = 3.5;
    private static final double SPIKE_FACTOR = 2.0;
    private static final int MIN_SAMPLES = 8;

    private final ConcurrentHashMap<UUID, RollingWindow> windows =
            new ConcurrentHashMap<>();

    public final void addSample(UUID uuid, int count) {
        // Null ids and negative counts are ignored.
        if (uuid == null || count < 0) return;
        windows.computeIfAbsent(uuid, k -> new RollingWindow()).add(count);
    }

    public final double zScore(UUID uuid, int current) {
        RollingWindow w = windows.get(uuid);
        if (w == null || w.size < MIN_SAMPLES) return 0;
        double mean = w.mean();
        double variance = w.variance();
        // A history of identical values has no spread and never scores.
        if (variance <= 0) return 0;
        return (current - mean) / Math.sqrt(variance);
    }

    public final boolean isSpike(UUID uuid, int current) {
        RollingWindow w = windows.get(uuid);
        if (w == null || w.size < MIN_SAMPLES) return false;
        double z = zScore(uuid, current);
        if (z < Z_THRESHOLD) return false;
        double mean = w.mean();
        return current > mean * SPIKE_FACTOR;
    }

    public final int capToSpike(UUID uuid, int count) {
        RollingWindow w = windows.get(uuid);
        if (w == null || w.size < MIN_SAMPLES) return count;
        if (!isSpike(uuid, count)) return count;
        double mean = w.mean();
        // e.g. mean 5 and variance 4 with a count of 40 gives z 17.5, so the result is capped to
        // 10.
        int cap = (int) Math.round(mean * SPIKE_FACTOR);
        return Math.min(count, Math.max(cap, 1));
    }

    public final int getCount(UUID uuid) {
        RollingWindow w = windows.get(uuid);
        // Reports how many samples are held, at most 30, not their sum.
        return w == null ? 0 : w.size;
    }

    public final void clearPlayer(UUID uuid) {
        if (uuid != null) windows.remove(uuid);
    }
}
