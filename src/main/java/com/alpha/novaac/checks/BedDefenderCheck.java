/*
 * Flags players who place blocks quickly and evenly around a bed. Each placement by a player
 * without op or the novaac.bypass permission is tied to the first bed found within three blocks
 * and logged in that player's DefenderData. Once three placements fall within 500 ms, speed, side
 * coverage and timing regularity are weighted into one score that feeds the shared violation count
 * and alert.
 */
package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class BedDefenderCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, DefenderData> defenderData;

    public BedDefenderCheck(Main plugin) {
        this.plugin = plugin;
        this.defenderData = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("novaac.bypass")) return;

        Block block = event.getBlock();
        // Placements with no bed in range are neither recorded nor scored.
        Location bedLoc = findNearbyBed(block.getLocation(), 3);
        if (bedLoc == null) return;

        UUID uuid = player.getUniqueId();
        DefenderData data = defenderData.computeIfAbsent(uuid, k -> new DefenderData());
        long now = System.currentTimeMillis();
        data.addPlacement(block.getLocation(), bedLoc, now);

        if (data.getRecentCount(500) >= 3) {
            checkBedDefender(player, data);
        }
    }

    /**
     * Scans a 7×7×7 cube for radius 3 (343 blocks), x outermost, and returns the first block whose
     * material name contains BED; for a two-block bed, which half is returned depends on this
     * order.
     */
    private Location findNearbyBed(Location center, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = center.clone().add(x, y, z).getBlock();
                    if (block.getType().name().contains("BED")) return block.getLocation();
                }
            }
        }
        return null;
    }

    private void checkBedDefender(Player player, DefenderData data) {
        double placementGapMs = data.getPlacementSpeed();
        // Placements per 50 ms tick: a held use key (one every 4 ticks) scores 0.25, three in
        // one tick score 3.
        double speedScore = 50.0 / placementGapMs;
        double accuracyScore = data.getCoverageScore();
        double patternScore = data.getTimingPattern();
        // Example: four side placements 100 ms apart give 0.5·0.3 + 1.0·0.5 + 1.0·0.2 = 0.85,
        // above 0.8; with only three covered sides, coverage is 0.75 and the total of 0.725 stays
        // below.
        double totalScore = (speedScore * 0.3) + (accuracyScore * 0.5) + (patternScore * 0.2);

        if (totalScore > 0.8) {
            PlayerData playerData = plugin.getData(player);
            if (playerData == null) {
                return;
            }
            // A score above 0.8 counts a violation for players with data, but alerts start only
            // once the returned count reaches 3.
            if (playerData.incrementCheckViolation("beddefender") >= 3) {
                plugin.sendAlert(player, "BedDefender", String.format("Score: %.2f | Speed: %.0fms | Coverage: %.2f", totalScore, placementGapMs, accuracyScore), null);
            }
        }
    }
}
