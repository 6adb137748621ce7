// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerToggleSprintEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player starts or stops sprinting. */
public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {
    public PlayerToggleSprintEvent(Player player) {
        super(player);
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
