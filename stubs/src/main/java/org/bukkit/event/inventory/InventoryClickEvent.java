// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click in an inventory view. Raw slots below the top inventory's size are in the top inventory,
 * the others in the clicking player's inventory; -999 (or any negative slot) is outside the window.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private ItemStack cursor = new ItemStack(Material.AIR);

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The item on the player's cursor (air when empty). */
    public ItemStack getCursor() {
        return cursor;
    }

    /** Host side: what the player holds on the cursor. */
    public void setCursor(ItemStack stack) {
        this.cursor = stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getPlayer().getInventory();
    }

    /** The item in the clicked slot, or null when empty or outside the window. */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        if (clicked == null) {
            return null;
        }
        int slot = slot();
        return slot >= 0 && slot < clicked.getSize() ? clicked.getItem(slot) : null;
    }

    /** The slot index inside the clicked inventory. */
    private int slot() {
        Inventory top = getView().getTopInventory();
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        if (top.getType() == InventoryType.CRAFTING) {
            // the player's own window: 5 crafting slots, armour 5-8, main 9-35, hotbar 36-44, off hand 45
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            if (rawSlot <= 44) {
                return rawSlot - 36;
            }
            return 40;
        }
        int r = rawSlot - topSize;
        return r < 27 ? r + 9 : r - 27;
    }
}
