/*
 * Checks block breaks by survival players with three tests on a per-player BreakHistory: a
 * weighted score over 10 within 120 ms, where blocks of hardness 0.1 or less weigh 0.2 and the
 * rest 1.0; a mean distance under 0.1 between consecutive stored breaks; and five stored breaks in
 * one 50 ms bucket. A score flag returns before the other two tests run.
 */
package com.alpha.novaac;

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
    private final Map<UUID, BreakHistory> breakStates = new ConcurrentHashMap<>();
    private static final long WINDOW_MS = 120;
    private static final int SCORE_LIMIT = 10;
    private static final double SOFT_HARDNESS = 0.1;

    public NukerCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("block", "nuker")) return;
        Player p = event.getPlayer();

        if (p.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(p);
        if (data == null) return;

        BreakHistory state = breakStates.computeIfAbsent(p.getUniqueId(), k -> new BreakHistory());
        long now = System.currentTimeMillis();
        Block block = event.getBlock();
        // For example, 11 normal breaks within the window score 11 and flag. With at most 20
        // stored entries, soft blocks alone reach at most 4.0 and cannot pass the limit.
        state.addRecord(now, block.getLocation(), block.getType().getHardness() <= SOFT_HARDNESS ? 0.2 : 1.0);

        double score = state.scoreSince(now - WINDOW_MS);
        if (score > SCORE_LIMIT) {
            plugin.handleFlag(p, "Nuker",
                    String.format("multi-break (score=%.1f, window=%dms)", score, WINDOW_MS), null);
            // This removes the entries at or after now-120, which are the ones just scored.
            state.removeBefore(now - WINDOW_MS);
            return;
        }

        double avgDistance = state.averageDistance();
        // The greater-than-zero condition excludes a history with fewer than two comparable
        // breaks. The score condition needs at least two normal breaks or their soft-block
        // equivalent in the window.
        if (avgDistance > 0 && avgDistance < 0.1 && score >= 2.0) {
            plugin.handleFlag(p, "Nuker", String.format("same-block (distance=%.3f)", avgDistance), null);
        }

        if (state.isRapidRepeat(now)) {
            plugin.handleFlag(p, "Nuker", "impossible-break-pattern", null);
            // This removes the entries from the last 100 ms.
            state.removeBefore(now - 100);
        }
    }

    public void forgetPlayer(UUID playerId) {
        breakStates.remove(playerId);
    }
}
