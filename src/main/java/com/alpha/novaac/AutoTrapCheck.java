/*
 * Watches placements of obsidian, cobweb, bedrock or stone and keeps a per-player tracker of them.
 * Once four land within 500 ms, it scores how fast, aligned and tightly grouped the recent blocks
 * are. A high score counts a violation only when another player stands near the blocks, and three
 * violations raise a flag. Blocks stacked around the placer's own position instead decay the
 * AutoTrap buffer.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * AutoTrap detection — flags rapid block placements around a player (trapping)
 * using multiple signals.
 */
public class AutoTrapCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, TrapTracker> trackers;

    public AutoTrapCheck(Main plugin) {
        this.plugin = plugin;
        this.trackers = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled("combat", "autotrap")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        Block block = event.getBlock();
        Material mat = block.getType();
        if (!isTrapMaterial(mat)) return;

        UUID uuid = player.getUniqueId();
        TrapTracker tracker = trackers.computeIfAbsent(uuid, k -> new TrapTracker());
        long now = System.currentTimeMillis();
        // The tracker drops entries older than 2000 ms on each add, so the gate below and the
        // scores see only the last two seconds of placements.
        tracker.addBlock(block.getLocation(), now, mat);

        // Only run the check once at least 4 blocks were placed within the last 500 ms
        if (tracker.countRecent(500) >= 4) {
            checkAutoTrap(player, tracker);
        }
    }

    private boolean isTrapMaterial(Material mat) {
        return mat == Material.OBSIDIAN || mat == Material.COBWEB ||
                mat == Material.BEDROCK || mat == Material.STONE;
    }

    private void checkAutoTrap(Player player, TrapTracker tracker) {
        if (tracker.isSurroundingPattern(player.getLocation())) {
            /*
             * A column of blocks placed right around the placing player is treated
             * as weak evidence only: decay the buffer and skip the check.
             */
            PlayerData pearlTrapData = plugin.getPlayerData(player);
            if (pearlTrapData != null) pearlTrapData.decayBuffer("AutoTrap", 0.75);
            return;
        }
        double speed = tracker.averageInterval();
        double alignment = tracker.alignmentRatio();
        double compactness = tracker.centroidCompactness();
        // An average gap of 0 ms scores 1, and a gap of 500 ms or more scores 0.
        double speedScore = Math.max(0.0, 1.0 - speed / 500.0);
        // Example: 100 ms gaps give a speed score of 0.8, adding 0.24; alignment 1.0 adds 0.4;
        // compactness 0.5 adds 0.15. The total of 0.79 passes the 0.75 threshold.
        double score = (speedScore * 0.3) + (alignment * 0.4) + (compactness * 0.3);

        // A nearby player is another survival- or adventure-mode player within 4 blocks of the
        // blocks' centroid.
        if (score > 0.75 && tracker.hasNearbyPlayer(player)) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            int sl = data.incrementViolations("autotrap");
            if (sl >= 3) {
                // The Pattern value in the message is the alignment ratio.
                plugin.handleFlag(player, "AutoTrap",
                        String.format("Score: %.2f | Speed: %.0fms | Pattern: %.2f", score, speed, alignment), null);
            }
        }
    }

    public void removeTracker(UUID uuid) {
        if (uuid == null) return;
        trackers.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removeTracker(event.getPlayer().getUniqueId());
    }
}
