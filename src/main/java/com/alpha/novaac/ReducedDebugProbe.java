/*
 * One-shot scheduled task that re-tests a player with the check's heuristic, then updates the
 * check's per-UUID counters and the player's ReducedDebug buffer.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class ReducedDebugProbe extends BukkitRunnable {
        final Player player;
        final PlayerData data;
        final ReducedDebugCheck check;
        ReducedDebugProbe(ReducedDebugCheck check, Player player, PlayerData data) { this.check = check; this.player = player; this.data = data; }

        @Override
        public void run() {
            // The player may have left during the delay; in that case nothing is counted.
            if (!player.isOnline()) return;
            try {
                boolean suspicious = check.looksLikeReducedDebug(player);
                if (suspicious) {
                    // The player is marked confirmed on the first suspicious result, well before
                    // the consecutive count reaches the flag threshold.
                    check.confirmedUuids.add(player.getUniqueId());
                    int count = check.probeCounts.getOrDefault(player.getUniqueId(), 0) + 1;
                    check.probeCounts.put(player.getUniqueId(), count);
                    if (count > 3) { // Require persistent evidence before flagging.
                        data.addBuffer("ReducedDebug", 2.0);
                        data.addEvidence("reduced-debug-info", 1.5, System.currentTimeMillis());
                        if (data.getBuffer("ReducedDebug") > 6.0) {
                            check.plugin.handleFlag(player, "ReducedDebug", "Player may have hitboxes disabled (reducedDebugInfo=true)", null);
                            data.reduceBuffer("ReducedDebug", 3.0);
                        }
                    }
                } else {
                    // A clean result resets the consecutive count to 0 and decays the buffer, but
                    // leaves the confirmed mark in place.
                    check.probeCounts.put(player.getUniqueId(), 0);
                    data.decayBuffer("ReducedDebug", 0.5);
                }
            } catch (RuntimeException e) {
                check.plugin.getLogger().fine("Reduced debug probe failed for " + player.getUniqueId() + ": " + e.getMessage());
            }
        }
    }
