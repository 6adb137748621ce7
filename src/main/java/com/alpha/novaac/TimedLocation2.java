/*
 * Pairs a location with the millisecond time it was recorded, for LocationHistory2.
 */
package com.alpha.novaac;

import org.bukkit.Location;

class TimedLocation2 {
    final Location location;
    final long timestamp;

    public TimedLocation2(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }
}
