// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): an interface here; the host implements it.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
