/*
 * Scores very fast item clicks in chest, shulker box and barrel windows into a decaying flag
 * level. runCheck receives an event passed as a plain object. It keeps only left, right, shift and
 * double clicks on occupied top-inventory slots, then measures the gap since the player's previous
 * accepted click, which is stored in PlayerData. Gaps under the threshold raise the "ChestStealer"
 * level, and passing 8.0 reports through the plugin and takes 4.0 off; slower clicks let the level
 * decay.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class ChestStealerCheck extends Check implements Listener {

    private final Main plugin;
    private static final long FAST_CLICK_DELAY = 35; // ms

    public ChestStealerCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "ChestStealer";
    }

    @Override
    public String getDescription() {
        return "block";
    }

    @Override
    public void runCheck(Player player, PlayerData data, Object packet) {
        if (!(packet instanceof InventoryClickEvent)) return;
        InventoryClickEvent event = (InventoryClickEvent) packet;

        if (event.isCancelled() || event.getClickedInventory() == null) return;
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;

        ItemStack current = event.getCurrentItem();
        if (current == null || current.getType().isAir()) return;

        InventoryType inventoryType = event.getView().getTopInventory().getType();
        if (inventoryType != InventoryType.CHEST && 
            inventoryType != InventoryType.SHULKER_BOX && 
            inventoryType != InventoryType.BARREL) {
            return;
        }

        ClickType click = event.getClick();
        if (click != ClickType.LEFT && click != ClickType.RIGHT && 
            click != ClickType.SHIFT_LEFT && click != ClickType.SHIFT_RIGHT &&
            click != ClickType.DOUBLE_CLICK) return;

        // The new time is stored before the zero test, so the first accepted click only seeds the
        // timestamp and is never scored.
        long now = System.currentTimeMillis();
        long lastClick = data.getLastClickTime();
        data.setLastClickTime(now);

        if (lastClick == 0) return;

        long delay = now - lastClick;

        if (delay < FAST_CLICK_DELAY) {
            // Near-simultaneous clicks weigh more, and a double click counts half: a 3 ms double
            // click adds 0.225, and a 20 ms left click adds 0.25.
            double amount = (delay <= 5) ? 0.45 : 0.25;
            if (click == ClickType.DOUBLE_CLICK) {
                amount *= 0.5;
            }

            data.addFlagLevel(getCheckName(), amount);
            if (data.getFlagLevel(getCheckName()) > 8.0) {
                plugin.handleFlag(player, getCheckName(), String.format("fast-clicks (delay=%dms)", delay), event);
                data.reduceFlagLevel(getCheckName(), 4.0);
            }
        } else {
            // Any gap of 35 ms or more counts as normal, so steady slow looting gradually clears
            // earlier fast-click points.
            data.decayFlagLevel(getCheckName(), 0.45);
        }
    }
}
