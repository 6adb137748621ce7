// Stand-in server (host side): equipment over a slot store (a mob's own slots or a player's inventory).
package standin.server;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

final class SEquipment implements EntityEquipment {
    /** Slot indexes into the backing inventory: hand, off hand, boots, leggings, chestplate, helmet. */
    private final SInventory inv;
    private final int[] slots;

    SEquipment(SInventory inv, int[] slots) {
        this.inv = inv;
        this.slots = slots;
    }

    /** A mob's own six slots. */
    static SEquipment standalone() {
        return new SEquipment(new SInventory(null, 6, "Equipment", "CHEST"), new int[] {0, 1, 2, 3, 4, 5});
    }

    ItemStack get(int i) {
        ItemStack it = inv.getItem(slots[i]);
        return it == null ? new ItemStack(org.bukkit.Material.AIR) : it;
    }

    public ItemStack getBoots() {
        return get(2);
    }

    public void setHelmet(ItemStack helmet) {
        inv.setItem(slots[5], helmet);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            inv.setItem(slots[2 + i], items != null && i < items.length ? items[i] : null);
        }
    }
}
