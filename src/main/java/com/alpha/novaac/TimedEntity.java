/*
 * Immutable record pairing an entity with a timestamp and a distance captured together.
 */
package com.alpha.novaac;

import org.bukkit.entity.Entity;

public class TimedEntity
{
    public final long timestamp;
    public final Entity entity;
    public final double distance;
    
    public TimedEntity(final long timestamp, final Entity entity, final double distance) {
        this.timestamp = timestamp;
        this.entity = entity;
        this.distance = distance;
    }
}
