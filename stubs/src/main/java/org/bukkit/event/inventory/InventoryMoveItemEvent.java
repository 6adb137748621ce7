// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryMoveItemEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A block (e.g. a hopper) moves an item from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;

    public InventoryMoveItemEvent(Inventory source) {
        this.source = source;
    }

    public Inventory getSource() {
        return source;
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
