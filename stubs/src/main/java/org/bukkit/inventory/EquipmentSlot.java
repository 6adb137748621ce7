// Stand-in for the Bukkit API (org.bukkit.inventory.EquipmentSlot): OFF_HAND (used by the plug-in) and HAND (the host's main hand).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
