/*
 * Holds one attack: the location it came from, the location it hit, and its time as given to
 * AttackHistory.record. AttackHistory reads these for counting, adjacency and interval scoring.
 */
package com.alpha.novaac;

import org.bukkit.Location;

class AttackSample {
    private final Location from;
    private final Location to;
    private final long timestamp;

    public AttackSample(Location from, Location to, long timestamp) {
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
    }

    public Location getFrom() {
        return this.from;
    }

    public Location getTo() {
        return this.to;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
