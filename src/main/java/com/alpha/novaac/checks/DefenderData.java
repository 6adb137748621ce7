/*
 * Holds one player's bed-area placements from the last 3 seconds and derives the three scores the
 * bed check weights: average gap, how many placements sit beside a single bed, and how regular the
 * gaps are. Entries are appended in arrival order and pruned only when a new one is added, so the
 * first and last entries bound the time span.
 */
package com.alpha.novaac.checks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;

class DefenderData {
    private final List<Placement> placements;

    public DefenderData() {
        this.placements = new ArrayList<>();
    }

    public void addPlacement(Location blockLoc, Location bedLoc, long timestamp) {
        this.placements.add(new Placement(blockLoc, bedLoc, timestamp));
        this.cleanup(timestamp);
    }

    public int getRecentCount(int ms) {
        // Measured against the current clock rather than the newest stored timestamp.
        long cutoff = System.currentTimeMillis() - ms;
        int count = 0;

        for (Placement p : this.placements) {
            if (p.getTime() > cutoff) {
                ++count;
            }
        }

        return count;
    }

    public double getPlacementSpeed() {
        if (this.placements.size() < 3) {
            return 1000.0;
        } else {
            long first = this.placements.get(0).getTime();
            long last = this.placements.get(this.placements.size() - 1).getTime();
            // Mean gap over the whole window: times 0, 100 and 250 give 250 / 2 = 125 ms. Fewer
            // than three entries yield 1000 ms.
            return (double)(last - first) / (double)(this.placements.size() - 1);
        }
    }

    public double getCoverageScore() {
        if (this.placements.size() < 3) {
            return 0.0;
        } else {
            Set<Location> beds = new HashSet<>();

            for (Placement p : this.placements) {
                beds.add(p.getBedLocation());
            }

            // Placements next to different beds give no coverage at all.
            if (beds.size() != 1) {
                return 0.0;
            } else {
                Location bed = beds.iterator().next();
                int covered = 0;

                for (Placement p : this.placements) {
                    if (this.isCoveringSide(p.getLocation(), bed)) {
                        ++covered;
                    }
                }

                // Counts placements rather than distinct sides, so four on the same side also
                // reach 1.0.
                return Math.min(1.0, (double)covered / 4.0);
            }
        }
    }

    public double getTimingPattern() {
        if (this.placements.size() < 3) {
            return 0.0;
        } else {
            long[] intervals = new long[this.placements.size() - 1];

            for (int i = 1; i < this.placements.size(); ++i) {
                intervals[i - 1] = this.placements.get(i).getTime() - this.placements.get(i - 1).getTime();
            }

            double avg = 0.0;

            for (long interval : intervals) {
                avg += interval;
            }

            avg /= intervals.length;
            double variance = 0.0;

            for (long interval : intervals) {
                variance += Math.pow(interval - avg, 2.0);
            }

            variance /= intervals.length;
            double stdDev = Math.sqrt(variance);
            // One minus twice the coefficient of variation: intervals 100 and 200 give mean 150,
            // deviation 50 and a score of 1 − 0.667 ≈ 0.33, while perfectly even gaps score 1.
            return Math.max(0.0, 1.0 - stdDev / avg * 2.0);
        }
    }

    private boolean isCoveringSide(Location block, Location bed) {
        int dx = Math.abs(block.getBlockX() - bed.getBlockX());
        int dz = Math.abs(block.getBlockZ() - bed.getBlockZ());
        // Only X and Z are compared, so a block at any height beside the bed counts, while one
        // directly above it does not.
        return dx == 1 && dz == 0 || dx == 0 && dz == 1;
    }

    private void cleanup(long now) {
        // Uses the newest placement's timestamp, so entries more than 3000 ms older than it are
        // dropped.
        this.placements.removeIf((p) -> now - p.getTime() > 3000L);
    }
}
