/*
 * Pairs a location with the millisecond timestamp given at construction, both held in final
 * fields.
 */
package com.alpha.novaac;

import org.bukkit.Location;

class TimedLocation {
    private final Location location;
    private final long timestamp;

    public TimedLocation(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
