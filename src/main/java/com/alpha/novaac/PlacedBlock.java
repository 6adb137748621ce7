/*
 * Holds, in final fields, one placed block's location, its placement time in milliseconds and its
 * material, as stored by the trap tracker.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.Material;

class PlacedBlock {

    private final Location location;
    private final long time;
    private final Material material;

    public PlacedBlock(Location location, long time, Material material) {
        this.location = location;
        this.time = time;
        this.material = material;
    }

    public Location getLocation() { return location; }
    public long getTime() { return time; }
    public Material getMaterial() { return material; }
}
