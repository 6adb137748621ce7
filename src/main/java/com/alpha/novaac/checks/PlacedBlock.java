/*
 * Holds one placement's location, time in milliseconds from System.currentTimeMillis and material,
 * set once in the constructor and read by TrapData's scoring methods.
 */
package com.alpha.novaac.checks;

import org.bukkit.Location;
import org.bukkit.Material;

class PlacedBlock {
    private final Location location;
    private final long time;
    private final Material type;
    
    public PlacedBlock(Location location, long time, Material type) {
        this.location = location;
        this.time = time;
        this.type = type;
    }
    
    public Location getLocation() { return location; }
    public long getTime() { return time; }
    public Material getType() { return type; }
}
