// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): only the members the plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getBoots();

    ItemStack getChestplate();
}
