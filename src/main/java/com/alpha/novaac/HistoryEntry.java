/*
 * Snapshot of one recorded position with its tick, wet flag and weight; only age changes, and
 * LocationHistory3 increments it in place.
 */
package com.alpha.novaac;

import org.bukkit.Location;

public final class HistoryEntry {
    private final int tick;
    int age;
    final Location location;
    private final boolean wet;
    private final int weight;

    HistoryEntry(int tick, Location location, boolean wet, int weight) {
        this.tick = tick;
        this.location = location;
        this.wet = wet;
        this.weight = weight;
    }

    public final int getTick() {
        return tick;
    }

    public final int getAge() {
        return age;
    }

    /**
     * Hands out a clone so callers cannot move the stored location.
     */
    public final Location getLocation() {

        return location.clone();
    }

    public final boolean isWet() {
        return wet;
    }

    public final int getWeight() {
        return weight;
    }
}
