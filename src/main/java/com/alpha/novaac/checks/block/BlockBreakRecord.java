/*
 * Holds one block break: the time in milliseconds, the block's location, and the weight the break
 * adds to a rolling break score.
 */
package com.alpha.novaac.checks.block;

import org.bukkit.Location;

class BlockBreakRecord {
    final long timestamp;
    final Location location;
    final double hardnessScore;

    BlockBreakRecord(long timestamp, Location location, double hardnessScore) {
        this.timestamp = timestamp;
        this.location = location;
        this.hardnessScore = hardnessScore;
    }
}
