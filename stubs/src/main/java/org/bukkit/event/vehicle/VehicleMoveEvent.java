// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleMoveEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.vehicle;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;

/** A vehicle moved from one location to another. */
public class VehicleMoveEvent extends VehicleEvent {
    private final Location from;
    private final Location to;

    public VehicleMoveEvent(Vehicle vehicle, Location from, Location to) {
        super(vehicle);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
