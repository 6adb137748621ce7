package com.alpha.novaac;

import org.bukkit.Location;

/** Stores a single location with an index and the time it was recorded. */
public class LocationRecord {
    public final Location location;
    public final int index;
    /**
     * Not final, so callers may restamp it; it starts at construction time in epoch milliseconds.
     */
    public long createdAt;

    public LocationRecord(Location location, int index) {
        this.location = location;
        this.index = index;
        this.createdAt = System.currentTimeMillis();
    }
}
