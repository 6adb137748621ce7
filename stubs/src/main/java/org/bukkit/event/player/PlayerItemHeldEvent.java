// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerItemHeldEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player changes the selected hotbar slot. */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int current;

    public PlayerItemHeldEvent(Player player, int current) {
        super(player);
        this.current = current;
    }

    public int getNewSlot() {
        return current;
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
