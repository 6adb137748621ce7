/*
 * Pairs a location with the millisecond time it was recorded, for MovementHistory2.
 */
package com.alpha.novaac;

import org.bukkit.Location;

class TimedLocation3 {
    final Location location;
    final long timestamp;

    public TimedLocation3(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }
}
