/*
 * Measures how often each player's packets arrive, keeping one IntervalStats per UUID that
 * recordPacket updates and the two getters read to widen detection tolerance. Each packet updates
 * an exponential average of the interval and of its deviation from the nominal 50ms. The map only
 * guards creation of the entry, so every read and write of the public fields locks on that
 * IntervalStats object.
 */
package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks packet intervals per player.
 * Normal: ~50ms (20 TPS).
 */
public class PacketIntervalTracker {
    private static final ConcurrentHashMap<UUID, IntervalStats> statsByPlayer = new ConcurrentHashMap<>();

    public static void recordPacket(PlayerData data) {
        recordPacket(data, System.currentTimeMillis());
    }

    public static void recordPacket(PlayerData data, long timestampMs) {
        if (data == null) return;
        UUID uuid = data.getUniqueId();
        if (uuid == null) return;

        IntervalStats stats = statsByPlayer.computeIfAbsent(uuid, k -> new IntervalStats());
        synchronized (stats) {
            // A non-positive timestamp falls back to the current clock.
            long now = timestampMs > 0 ? timestampMs : System.currentTimeMillis();
            // On a player's first packet, the interval is measured from when the IntervalStats
            // object was constructed.
            long interval = now - stats.lastTime;
            stats.lastTime = now;

            // Gaps of a second or more, and zero or backward steps, still move lastTime forward
            // but leave the averages untouched. sampleCount counts them all the same.
            if (interval > 0 && interval < 1000) {
                stats.lastInterval = interval;
                // The average gives the new sample a 0.2 weight and truncates the result to a
                // long. Example: 50 smoothed and a 100ms interval give 40 + 20 = 60.
                stats.smoothedInterval = (long) (stats.smoothedInterval * 0.8 + interval * 0.2);
                double deviation = Math.abs(interval - 50.0);
                // Example: a jitter of 0 followed by a 100ms interval gives 0.9 * 0 + 0.1 * 50 =
                // 5.0.
                stats.averageJitter = stats.averageJitter * 0.9 + deviation * 0.1;
            }
            stats.sampleCount++;
        }
    }

    /**
     * Returns an extra tolerance that grows with average jitter above 40ms, capped at 0.15.
     */
    public static double getJitterPenalty(PlayerData data) {
        if (data == null || data.getUniqueId() == null) return 0.0;
        IntervalStats stats = statsByPlayer.get(data.getUniqueId());
        if (stats == null) return 0.0;

        synchronized (stats) {
            if (stats.averageJitter > 40) {
                // Example: a jitter of 50 gives 0.05. The 0.15 cap is reached at a jitter of 70.
                return Math.min(0.15, (stats.averageJitter - 40) / 200.0);
            }
        }
        return 0.0;
    }

    /**
     * Returns the last packet interval relative to the normal 50ms, between 1.0 and 3.0.
     * Intervals up to 65ms give 1.0.
     */
    public static double getTimerMultiplier(PlayerData data) {
        if (data == null || data.getUniqueId() == null) return 1.0;
        IntervalStats stats = statsByPlayer.get(data.getUniqueId());
        if (stats == null) return 1.0;

        synchronized (stats) {
            if (stats.lastInterval <= 65) return 1.0;
            // Example: 100ms gives 2.0 and 66ms gives 1.32, so the value jumps from 1.0 just past
            // the 65ms threshold. At 150ms and beyond it is held at 3.0.
            return Math.min(3.0, Math.max(1.0, stats.lastInterval / 50.0));
        }
    }

    public static void clearPlayer(UUID uuid) {
        statsByPlayer.remove(uuid);
    }
}
