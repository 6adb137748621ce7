// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

/** What an inventory click does to the items (the first four are what the stand-in server fires). */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR
}
