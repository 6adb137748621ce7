// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory view. */
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    public org.bukkit.inventory.Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
