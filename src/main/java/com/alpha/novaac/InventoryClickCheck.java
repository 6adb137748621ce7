/*
 * Checks inventory clicks by survival players and flags three patterns with plugin.handleFlag:
 * more than 8 clicks within 120 ms, an overall rate above 24 per second with at least 6 recent
 * clicks, and eight repeated swaps between the clicked item and the cursor in the player inventory
 * while the rate is above 20. Double clicks and collect-to-cursor actions are left out of the
 * click history. They still run the swap test but with a rate of 0, so they cannot trigger the
 * swap flag. Each player's ClickHistory stays in the map until forgetPlayer removes it.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class InventoryClickCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, ClickHistory> clickStates = new ConcurrentHashMap<>();
    /**
     * Clicks with timestamps in the last 120 ms, including the current one, are counted against
     * CLICK_LIMIT.
     */
    private static final long WINDOW_MS = 120;
    private static final int CLICK_LIMIT = 8;
    /**
     * This applies to the rate over the whole stored history of up to 50 clicks, not to the 120 ms
     * window.
     */
    private static final double SPEED_LIMIT = 24.0;

    public InventoryClickCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "inventory")) return;

        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();

        if (p.getGameMode() != GameMode.SURVIVAL) return;

        boolean bundleAction = event.getClick() == ClickType.DOUBLE_CLICK
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR;

        PlayerData data = plugin.getPlayerData(p);
        if (data == null) return;

        // Skip clicks within 5 seconds of the last recorded click time
        long inputAge = System.currentTimeMillis() - data.getMillisSinceLastClick();
        // These clicks return before recordClickTime and before any ClickHistory update.
        if (inputAge < 5000) return;

        ClickHistory state = clickStates.computeIfAbsent(p.getUniqueId(), k -> new ClickHistory());
        long now = System.currentTimeMillis();
        data.recordClickTime(now);

        double speed = 0;
        if (!bundleAction) {
            state.recordClick(now);

            // For example, 9 clicks timed within [now-120, now] exceed the limit of 8 and flag.
            int recentClicks = state.countClicksSince(now - WINDOW_MS);
            if (recentClicks > CLICK_LIMIT) {
                plugin.handleFlag(p, "Inventory",
                        String.format("click-spam (clicks=%d, window=%dms)", recentClicks, WINDOW_MS), null);
                // This removes the clicks just counted, so the next window count starts again from
                // the next click.
                state.removeClicksBefore(now - WINDOW_MS);
            }

            speed = state.clickRate();
            // Both conditions must hold, so a high rate over a short history with fewer than 6
            // recent clicks does not flag.
            if (speed > SPEED_LIMIT && recentClicks >= 6) {
                plugin.handleFlag(p, "Inventory",
                        String.format("click-speed (speed=%.1f/s)", speed), null);
            }
        }

        // Check for duplication pattern
        if (event.getCurrentItem() != null && event.getCursor() != null) {
            // The swap test applies only to clicks inside a player-type inventory where both
            // stacks are present and neither is air.
            if (event.getClickedInventory() != null &&
                    event.getClickedInventory().getType() == InventoryType.PLAYER) {
                ItemStack clicked = event.getCurrentItem();
                ItemStack cursor = event.getCursor();

                if (clicked.getType() != Material.AIR && cursor.getType() != Material.AIR) {
                    if (state.isRepeatedPair(clicked, cursor)) {
                        state.incDuplicates();
                        // After a flag the counter goes back to zero, so eight more repeats are
                        // needed before the next flag.
                        if (state.getDuplicates() >= 8 && speed > 20) {
                            plugin.handleFlag(p, "Inventory", "duplication-pattern", null);
                            state.resetDuplicates();
                        }
                    } else {
                        // Each click that is not a repeat lowers the counter by one, down to zero.
                        state.decDuplicates();
                    }
                }
            }
        }
    }

    public void forgetPlayer(UUID playerId) {
        clickStates.remove(playerId);
    }
}
