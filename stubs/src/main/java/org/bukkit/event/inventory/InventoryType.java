// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

/** Kinds of inventories. */
public enum InventoryType {
    CHEST,
    BARREL,
    HOPPER,
    SHULKER_BOX,
    PLAYER,
    CREATIVE,
    CRAFTING
}
