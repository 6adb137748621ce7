// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): only the members the plug-in calls.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getBoots();

    void setHelmet(ItemStack helmet);

    void setArmorContents(ItemStack[] items);
}
