// Stand-in server (host side): what a player has open - a top inventory over the player's own, plus the cursor.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class SInventoryView implements InventoryView {
    private final SInventory top;
    private final SPlayer player;
    private final String title;
    private volatile ItemStack cursor;

    SInventoryView(SInventory top, SPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        cursor = SInventory.empty(item) ? null : item;
    }

    SInventory top() {
        return top;
    }

    /** The inventory a raw slot belongs to and the index in it (the same mapping InventoryClickEvent uses). */
    Object[] locate(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= rawSlots()) {
            return null;
        }
        if (rawSlot < top.getSize()) {
            return new Object[] {top, rawSlot};
        }
        if ("CRAFTING".equals(top.typeName())) {
            // the player's own window: armour 5-8, main 9-35, hotbar 36-44, off hand 45
            int slot = rawSlot <= 8 ? 39 - (rawSlot - 5) : rawSlot <= 35 ? rawSlot : rawSlot <= 44 ? rawSlot - 36 : 40;
            return new Object[] {player.getInventory(), slot};
        }
        int r = rawSlot - top.getSize(); // 0..26 main storage (9-35), 27..35 hotbar (0-8)
        return new Object[] {player.getInventory(), r < 27 ? r + 9 : r - 27};
    }

    int rawSlots() {
        return "CRAFTING".equals(top.typeName()) ? 46 : top.getSize() + 36;
    }
}
