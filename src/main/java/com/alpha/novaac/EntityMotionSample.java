package com.alpha.novaac;

import org.bukkit.Location;

/**
 * An entity's position and speed at the moment it was given velocity (see InteractionTracker).
 */
class EntityMotionSample {
    final long timestamp;
    final Location location;
    final double speed;

    EntityMotionSample(long timestamp, Location location, double speed) {
        this.timestamp = timestamp;
        this.location = location == null ? null : location.clone();
        this.speed = speed;
    }
}
