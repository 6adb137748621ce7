/*
 * Looks for breaking blocks faster or more densely than mining allows, on every survival block
 * break. Each break is first stored in the player's NukerTracker, weighted by block hardness.
 * Three tests then run in order: the score in the last 120 ms, the average spacing of stored
 * breaks, and five breaks landing in one 50 ms slot. An over-limit score alerts, clears the window
 * and skips the other two tests.
 */
package com.alpha.novaac.checks.block;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class NukerCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, NukerTracker> trackers = new ConcurrentHashMap<>();

    /**
     * Length in milliseconds of the rolling window the break score is summed over.
     */
    private static final long TIME_WINDOW = 120;
    private static final int MAX_BREAKS_PER_WINDOW = 10;
    private static final double MIN_DISTANCE_BETWEEN_BREAKS = 0.1;

    public NukerCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("block", "nuker")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        NukerTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
            k -> new NukerTracker());

        long currentTime = System.currentTimeMillis();
        Block block = event.getBlock();

        // Near-instant-break blocks weigh less toward the break score
        double hardnessScore = block.getType().getHardness() <= 0.1 ? 0.2 : 1.0;
        tracker.recordBreak(currentTime, block.getLocation(), hardnessScore);

        // The score sums weights in the window, so 11 full-hardness breaks within 120 ms alert.
        // The tracker keeps at most 20 records, so near-instant blocks alone top out at 4.0 and
        // cannot pass 10.
        double recentScore = tracker.countRecentScore(currentTime - TIME_WINDOW);
        if (recentScore > MAX_BREAKS_PER_WINDOW) {
            plugin.sendAlert(player, "Nuker",
                String.format("multi-break (score=%.1f, window=%dms)", recentScore, TIME_WINDOW), null);
            // Clearing the window's records after an alert means the same burst does not alert
            // again on the next break.
            tracker.clearRecent(currentTime - TIME_WINDOW);
            return;
        }

        double avgDistance = tracker.getAverageDistanceBetweenBreaks();
        // Block locations are whole-number corners, so each gap between breaks is 0 or at least 1.
        // An average under 0.1 needs nearly all gaps to be zero: 19 zero gaps and one gap of 1.0
        // give 0.05.
        if (avgDistance > 0 && avgDistance < MIN_DISTANCE_BETWEEN_BREAKS && recentScore >= 2) {
            plugin.sendAlert(player, "Nuker",
                String.format("same-block (distance=%.3f)", avgDistance), null);
        }

        if (tracker.hasImpossiblePattern(currentTime)) {
            plugin.sendAlert(player, "Nuker", "impossible-break-pattern", null);
            // Clears records from the last 100 ms, a slightly narrower span than the score window,
            // so the flagged run is not counted again.
            tracker.clearRecent(currentTime - (TIME_WINDOW - 20));
        }
    }

    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }
}
