/*
 * Flags rapid block placement around beds. Each placement within three blocks of a bed is recorded
 * in a per-player AttackHistory. Once countSince(500) reports three or more, evaluate combines
 * placement speed, same-block ratio and interval consistency into a score and counts high scores
 * toward a flag. Histories are dropped when the player quits.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BedDefenderCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, AttackHistory> placements = new ConcurrentHashMap<>();

    public BedDefenderCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled("combat", "beddefender")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        Block block = event.getBlock();

        // Scans a 7 by 7 by 7 cube in x, then y, then z order and returns the first block whose
        // material name contains "BED". Offset 0,0,0 is the placed block itself.
        Location nearestBed = findNearbyBed(block.getLocation(), 3);
        if (nearestBed == null) return;

        UUID uuid = player.getUniqueId();
        AttackHistory history = placements.computeIfAbsent(uuid, k -> new AttackHistory());

        long now = System.currentTimeMillis();
        history.record(block.getLocation(), nearestBed, now);

        if (history.countSince(500) >= 3) {
            evaluate(player, history);
        }
    }

    private Location findNearbyBed(Location center, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = center.clone().add(x, y, z).getBlock();
                    if (block.getType().name().contains("BED")) {
                        return block.getLocation();
                    }
                }
            }
        }
        return null;
    }

    private void evaluate(Player player, AttackHistory history) {
        double avgSpeed = history.averageInterval();
        double coverage = history.sameBlockRatio();
        double intervalStdDev = history.intervalConsistency();

        // Placements per 50 ms tick: a held use key (one every 4 ticks) scores 0.25, three in
        // one tick score 3.
        double speedScore = 50.0 / avgSpeed;
        // With weights 0.3, 0.5 and 0.2, a speed score of 1 (50 ms between placements) and a
        // coverage of 1 already give 0.8, so any positive interval term passes the threshold.
        double score = (speedScore * 0.3) + (coverage * 0.5) + (intervalStdDev * 0.2);

        if (score > 0.8) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;

            // As in AnchorAura and AutoTrap, the first two high scores are counted silently;
            // flagging starts at the third.
            int flags = data.incrementViolations("beddefender");
            if (flags >= 3) {
                plugin.handleFlag(player, "BedDefender", String.format("Score: %.2f | Speed: %.0fms | Coverage: %.2f", score, avgSpeed, coverage), null);
            }
        }
    }

    public void removePlayer(UUID uuid) {
        if (uuid == null) return;
        placements.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removePlayer(event.getPlayer().getUniqueId());
    }
}
