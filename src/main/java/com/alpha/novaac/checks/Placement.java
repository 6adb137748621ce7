/*
 * Immutable record of one placed block: its location, the bed location it was matched to, and the
 * placement time in milliseconds that DefenderData windows and scores on.
 */
package com.alpha.novaac.checks;

import org.bukkit.Location;

class Placement {
    private final Location location;
    private final Location bedLocation;
    private final long time;

    public Placement(Location location, Location bedLocation, long time) {
        this.location = location;
        this.bedLocation = bedLocation;
        this.time = time;
    }

    public Location getLocation() {
        return this.location;
    }

    public Location getBedLocation() {
        return this.bedLocation;
    }

    public long getTime() {
        return this.time;
    }
}
