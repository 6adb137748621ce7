/*
 * Watches survival players' inventory clicks for three patterns. The first is more than five
 * clicks within 100 ms. The second is an average rate above 15 clicks per second over the stored
 * history. The third is a click that swaps back the items of the one before it. Clicks are
 * recorded first into the player's InventoryTracker, and all three tests then read that same
 * history. Duplication suspicions are counted per player, and an alert goes out once there are
 * two.
 */
package com.alpha.novaac.checks.misc;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, InventoryTracker> trackers = new ConcurrentHashMap<>();

    private static final long CLICK_TIME_WINDOW = 100;
    private static final int MAX_CLICKS_PER_WINDOW = 5;
    private static final double MAX_CLICK_SPEED = 15.0;

    public InventoryCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "inventory")) return;
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        InventoryTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
            k -> new InventoryTracker());

        long currentTime = System.currentTimeMillis();
        tracker.recordClick(currentTime);

        int recentClicks = tracker.countRecentClicks(currentTime - CLICK_TIME_WINDOW);
        // Six clicks within 100 ms alert. The window's clicks are then cleared so the burst is not
        // counted again, but recentClicks keeps its value for the speed test.
        if (recentClicks > MAX_CLICKS_PER_WINDOW) {
            plugin.sendAlert(player, "Inventory",
                String.format("click-spam (clicks=%d, window=%dms)", recentClicks, CLICK_TIME_WINDOW), null);
            tracker.clearRecent(currentTime - CLICK_TIME_WINDOW);
        }

        // The speed covers every stored click, up to 50, not just the window. For example, 10
        // clicks over 500 ms give 20 per second, which alerts only if at least three clicks fell
        // in the last 100 ms.
        double clickSpeed = tracker.getAverageClickSpeed();
        if (clickSpeed > MAX_CLICK_SPEED && recentClicks >= 3) {
            plugin.sendAlert(player, "Inventory",
                String.format("click-speed (speed=%.1f/s)", clickSpeed), null);
        }

        // The swap test runs only when both the clicked slot and the cursor hold real items, so
        // placing or picking up into an empty slot never counts.
        if (event.getCurrentItem() != null && event.getCursor() != null) {
            ItemStack currentItem = event.getCurrentItem();
            ItemStack cursor = event.getCursor();

            if (currentItem.getType() != Material.AIR && cursor.getType() != Material.AIR) {
                if (tracker.checkDuplicationPattern(currentItem, cursor)) {
                    tracker.recordDuplicationSuspicion();
                    // The suspicion count never goes down, so after the second match every further
                    // match alerts.
                    if (tracker.getDuplicationSuspicions() >= 2) {
                        plugin.sendAlert(player, "Inventory", "duplication-pattern", null);
                    }
                }
            }
        }
    }

    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }
}
