/*
 * Keeps the player's last 20 block breaks in arrival order and answers questions about them. It
 * gives the weighted score since a time, the mean distance between consecutive breaks, and whether
 * several breaks share one 50 ms slot.
 */
package com.alpha.novaac.checks.block;

import java.util.ArrayDeque;
import java.util.Objects;

import org.bukkit.Location;

class NukerTracker {
    private final ArrayDeque<BlockBreakRecord> records = new ArrayDeque<>();

    void recordBreak(long timestamp, Location location, double hardnessScore) {
        records.addLast(new BlockBreakRecord(timestamp, location, hardnessScore));
        // Dropping the oldest record keeps at most 20, and every method below looks only at these.
        if (records.size() > 20) records.removeFirst();
    }

    double countRecentScore(long since) {
        double score = 0;
        for (BlockBreakRecord r : records) {
            if (r.timestamp >= since) score += r.hardnessScore;
        }
        return score;
    }

    void clearRecent(long since) {
        records.removeIf(r -> r.timestamp >= since);
    }

    /**
     * Averages the gaps between consecutive stored breaks across the whole deque, not just the
     * recent window. It returns 0 when there are fewer than two records or no same-world pairs.
     */
    double getAverageDistanceBetweenBreaks() {
        if (records.size() < 2) return 0;

        double totalDistance = 0;
        int count = 0;
        BlockBreakRecord last = null;

        for (BlockBreakRecord r : records) {
            // Pairs from different worlds are skipped but still become the new reference, so a
            // world change only drops one gap.
            if (last != null && Objects.equals(last.location.getWorld(), r.location.getWorld())) {
                totalDistance += last.location.distance(r.location);
                count++;
            }
            last = r;
        }

        return count > 0 ? totalDistance / count : 0;
    }

    /**
     * Counts records that share the same 50 ms slot in a row. The first record in a slot resets
     * the count to zero, so reaching 4 means five breaks in a row in one slot.
     */
    boolean hasImpossiblePattern(long now) {
        if (records.size() < 3) return false;

        int sameTickBreaks = 0;
        long lastTick = 0;

        // Timestamps are bucketed into 50 ms server ticks
        for (BlockBreakRecord r : records) {
            long ticks = r.timestamp / 50;
            if (ticks == lastTick) {
                sameTickBreaks++;
                if (sameTickBreaks >= 4) return true;
            } else {
                sameTickBreaks = 0;
                lastTick = ticks;
            }
        }

        return false;
    }
}
