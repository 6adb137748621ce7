// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCloseEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** A player closes an inventory view. */
public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }

    public final HumanEntity getPlayer() {
        return transaction.getPlayer();
    }
}
