// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerItemConsumeEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A player finishes eating or drinking an item. */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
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
