// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryMoveItemEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A block (e.g. a hopper) moves an item from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() {
        return source;
    }

    public ItemStack getItem() {
        return item;
    }

    public Inventory getDestination() {
        return destination;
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
