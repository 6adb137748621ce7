// Stand-in server (host side): a player's inventory - 0-8 hotbar, 9-35 main, 36-39 boots..helmet, 40 off hand.
package standin.server;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slots follow Bukkit's player layout; setHeldItemSlot only stores the index, with no hotbar
 * change sent to a client as Bukkit does.
 */
final class SPlayerInventory extends SInventory implements PlayerInventory {
    static final int BOOTS = 36;
    static final int OFF_HAND = 40;
    private volatile int held;

    SPlayerInventory(SPlayer owner) {
        super(owner, 41, "Inventory", "PLAYER");
    }

    private ItemStack orAir(ItemStack it) {
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(BOOTS + 1), getItem(BOOTS + 2), getItem(BOOTS + 3)};
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(BOOTS + 2);
    }

    /** Adds to hotbar then main slots (as picking up does); returns the amount left over. */
    int addItem(ItemStack stack) {
        return add(stack, 0, 36);
    }
}
