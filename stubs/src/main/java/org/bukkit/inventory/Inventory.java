// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {

    int getSize();

    InventoryType getType();

    /** Where the inventory's block is, or null for virtual inventories. */
    Location getLocation();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    /** Puts the items into the first free slots; returns what did not fit, by argument index. */
    java.util.HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
