/*
 * Keeps a player's last 20 block breaks, each with its time, location and weight. From them it
 * derives a weighted score since a given time, the mean distance between consecutive breaks, and
 * whether many breaks fall into one 50 ms time bucket.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Objects;

import org.bukkit.Location;

class BreakHistory {
    private final ArrayDeque<TimedBreak> records = new ArrayDeque<>();

    void addRecord(long now, Location location, double weight) {
        records.addLast(new TimedBreak(now, location, weight));
        // Only the newest 20 breaks are kept, which bounds every score and scan below.
        if (records.size() > 20) records.removeFirst();
    }

    double scoreSince(long since) {
        double score = 0;
        for (TimedBreak entry : records) {
            if (entry.timestamp >= since) score += entry.weight;
        }
        return score;
    }

    // Drops the entries at or after the threshold
    void removeBefore(long threshold) {
        records.removeIf(entry -> entry.timestamp >= threshold);
    }

    double averageDistance() {
        // At least two records are needed. Consecutive pairs in different worlds are skipped, and
        // the result is 0 when no pair counts.
        if (records.size() < 2) return 0;
        double sum = 0;
        int count = 0;
        TimedBreak prev = null;
        for (TimedBreak entry : records) {
            if (prev != null && Objects.equals(prev.location.getWorld(), entry.location.getWorld())) {
                sum += prev.location.distance(entry.location);
                count++;
            }
            prev = entry;
        }
        return count > 0 ? sum / count : 0;
    }

    boolean isRapidRepeat(long now) {
        if (records.size() < 3) return false;
        int sameBlockBursts = 0;
        long burstStart = 0;
        for (TimedBreak entry : records) {
            // Times fall into 50 ms buckets: 1000 to 1049 all give bucket 20. The first record of
            // a run only sets the bucket, so true needs five consecutive records in one bucket.
            long bucket = entry.timestamp / 50;
            if (bucket == burstStart) {
                sameBlockBursts++;
                if (sameBlockBursts >= 4) return true;
            } else {
                sameBlockBursts = 0;
                burstStart = bucket;
            }
        }
        return false;
    }
}
