// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleExitEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** A living entity leaves a vehicle; cancelling keeps it inside. */
public class VehicleExitEvent extends VehicleEvent implements Cancellable {
    private final LivingEntity exited;

    public VehicleExitEvent(Vehicle vehicle, LivingEntity exited) {
        super(vehicle);
        this.exited = exited;
    }

    public LivingEntity getExited() {
        return exited;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
