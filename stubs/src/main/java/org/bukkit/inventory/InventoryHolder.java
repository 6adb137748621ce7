// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder): only named as a parameter/supertype.
package org.bukkit.inventory;

public interface InventoryHolder {
}
