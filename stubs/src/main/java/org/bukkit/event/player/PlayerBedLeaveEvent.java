// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBedLeaveEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player leaves a bed. */
public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    public PlayerBedLeaveEvent(Player who) {
        super(who);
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
