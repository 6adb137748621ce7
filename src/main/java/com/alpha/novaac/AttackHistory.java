/*
 * Scores a player's recent attacks from samples holding the origin location, the target location
 * and a time. record appends a sample and then prunes, relative to the time it was given, every
 * sample more than 3000 ms old. The queries read the list without pruning, so they see whatever
 * survived the last record call. averageInterval and intervalConsistency take the list order as
 * time order, so samples must be recorded with non-decreasing times.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;

class AttackHistory {
    private final List<AttackSample> samples = new ArrayList<>();

    public void record(Location from, Location to, long now) {
        this.samples.add(new AttackSample(from, to, now));
        this.prune(now);
    }

    public int countSince(int windowMs) {
        // The cutoff comes from the wall clock, not from the time passed to record. Only samples
        // strictly newer than the cutoff are counted.
        long cutoff = System.currentTimeMillis() - (long)windowMs;
        int count = 0;
        Iterator<AttackSample> iterator = this.samples.iterator();

        while(iterator.hasNext()) {
            AttackSample sample = iterator.next();
            if (sample.getTimestamp() > cutoff) {
                ++count;
            }
        }

        return count;
    }

    public double averageInterval() {
        // With fewer than three samples it returns a default of 1000 ms. Otherwise it spreads the
        // span over the gaps: times 0, 300, 600 give (600 - 0) / 2 = 300.
        if (this.samples.size() < 3) {
            return 1000.0D;
        } else {
            long first = this.samples.get(0).getTimestamp();
            long last = this.samples.get(this.samples.size() - 1).getTimestamp();
            return (double)(last - first) / (double)(this.samples.size() - 1);
        }
    }

    public double sameBlockRatio() {
        if (this.samples.size() < 3) {
            return 0.0D;
        } else {
            // The set uses Location equality, so the ratio is scored only when every sample holds
            // an equal target location.
            Set<Location> targets = new HashSet<>();
            Iterator<AttackSample> iterator = this.samples.iterator();

            while(iterator.hasNext()) {
                AttackSample sample = iterator.next();
                targets.add(sample.getTo());
            }

            // Only scored when every sample targets the same location
            if (targets.size() != 1) {
                return 0.0D;
            } else {
                Location target = targets.iterator().next();
                int count = 0;
                Iterator<AttackSample> adjacentIterator = this.samples.iterator();

                while(adjacentIterator.hasNext()) {
                    AttackSample sample = adjacentIterator.next();
                    if (this.isAdjacent(sample.getFrom(), target)) {
                        ++count;
                    }
                }

                // Each sample whose origin is one block beside the target adds one. The count is
                // divided by 4 and capped, so 2 adjacent samples give 0.5 and 4 or more give 1.0.
                return Math.min(1.0D, (double)count / 4.0D);
            }
        }
    }

    public double intervalConsistency() {
        if (this.samples.size() < 3) {
            return 0.0D;
        } else {
            long[] intervals = new long[this.samples.size() - 1];

            for(int i = 1; i < this.samples.size(); ++i) {
                intervals[i - 1] = this.samples.get(i).getTimestamp() - this.samples.get(i - 1).getTimestamp();
            }

            double sum = 0.0D;

            for (long interval : intervals) {
                sum += (double)interval;
            }

            double avg = sum / (double)intervals.length;
            double squaredDiffs = 0.0D;

            for (long interval : intervals) {
                double d = (double)interval - avg;
                squaredDiffs += d * d;
            }

            double variance = squaredDiffs / (double)intervals.length;
            // Computes 1 minus twice the coefficient of variation, floored at 0. Gaps 100, 100,
            // 100 give 1.0. Gaps 50, 150 give a mean of 100 and a deviation of 50, so 1 - 1 = 0.
            return Math.max(0.0D, 1.0D - Math.sqrt(variance) / avg * 2.0D);
        }
    }

    private boolean isAdjacent(Location from, Location to) {
        int dx = Math.abs(from.getBlockX() - to.getBlockX());
        int dz = Math.abs(from.getBlockZ() - to.getBlockZ());
        // Compares only block x and z and ignores height. Diagonal neighbours do not count.
        return dx == 1 && dz == 0 || dx == 0 && dz == 1;
    }

    private void prune(long now) {
        this.samples.removeIf((sample) -> {
            // Removes only samples strictly older than 3000 ms, so a sample exactly 3000 ms old
            // survives.
            return now - sample.getTimestamp() > 3000L;
        });
    }
}
