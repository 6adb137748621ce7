// Stand-in for the Bukkit API (org.bukkit.event.inventory.PrepareAnvilEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An anvil result is prepared. getView() stays the inherited InventoryView (the host passes an
 * AnvilView); a covariant AnvilView return would break the plug-in's pattern match under javac 17.
 */
public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }
}
