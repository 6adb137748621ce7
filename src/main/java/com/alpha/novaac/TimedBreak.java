/*
 * Holds one block break's time in milliseconds, its location, and the weight NukerCheck gives it
 * by hardness.
 */
package com.alpha.novaac;

import org.bukkit.Location;

class TimedBreak {
    final long timestamp;
    final Location location;
    final double weight;

    TimedBreak(long timestamp, Location location, double weight) {
        this.timestamp = timestamp;
        this.location = location;
        this.weight = weight;
    }
}
