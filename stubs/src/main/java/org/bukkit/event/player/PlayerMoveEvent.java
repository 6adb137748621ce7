// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerMoveEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player moves from one location to another. Handlers may change the destination with setTo;
 * cancelling puts the player back at the from location.
 */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        if (to == null) {
            throw new IllegalArgumentException("Cannot use null location!");
        }
        if (to.getWorld() == null) {
            throw new IllegalArgumentException("Cannot use location with null world!");
        }
        this.to = to;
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
