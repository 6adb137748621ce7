/*
 * On join, schedules a one-shot check two seconds later that uses the player's ping statistics as
 * its test. A match marks the player in a shared set and raises a per-player score; past a score
 * of 3 it feeds a buffer and a signal in PlayerData and alerts once the buffer exceeds 6.0,
 * resetting it to 3.0. A miss zeroes the score and lowers the buffer. Both the set and the score
 * map are concurrent and are cleared for a player on quit, and exceptions inside the check are
 * swallowed so a failing call just skips that evaluation.
 */
package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class AntiReducedDebugInfoCheck implements Listener {
    final Main plugin;
    /**
     * Entries are added by the delayed task and removed only on quit; a later negative result does
     * not remove them.
     */
    final Set<UUID> reducedDebugEnabled = ConcurrentHashMap.newKeySet();
    final Map<UUID, Integer> suspiciousScore = new ConcurrentHashMap<>();
    
    public AntiReducedDebugInfoCheck(Main plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Ops pass this test and are excluded later in checkReducedDebug, which also repeats the
        // permission test.
        if (player.hasPermission("novaac.bypass.debug")) return;
        
        checkReducedDebug(player);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        reducedDebugEnabled.remove(uuid);
        suspiciousScore.remove(uuid);
    }
    
    private void checkReducedDebug(Player player) {
        try {
            if (player.isOp() || player.hasPermission("novaac.bypass.debug")) return;
            
            PlayerData data = plugin.getData(player);
            // The PlayerData is fetched now and captured by the task, so the delayed run updates
            // this same object.
            if (data == null) return;
            
            // Schedule delayed check
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The player may leave during the 40-tick delay, in which case the task does
                    // nothing.
                    if (!player.isOnline()) return;
                    
                    try {
                        // Check if player has box-highlighting disabled
                        if (checkF3BDisabled(player)) {
                            UUID uuid = player.getUniqueId();
                            reducedDebugEnabled.add(uuid);
                            
                            // Track suspicious score
                            int score = suspiciousScore.getOrDefault(uuid, 0) + 1;
                            suspiciousScore.put(uuid, score);
                            
                            // The test is strictly above 3, and a negative result zeroes the
                            // score, so only the fourth consecutive positive result reaches the
                            // buffer.
                            if (score > 3) {
                                data.incrementBuffer("ReducedDebug", 2.0);
                                data.registerSignal("reduced-debug-info", 1.5, System.currentTimeMillis());
                                
                                if (data.getBuffer("ReducedDebug") > 6.0) {
                                    plugin.sendAlert(player, "ReducedDebug", 
                                                  "Player may have hitboxes disabled (reducedDebugInfo=true)", null);
                                    // Dropping to 3.0 rather than zero keeps the player closer to
                                    // the next alert threshold.
                                    data.setBuffer("ReducedDebug", 3.0);
                                }
                            }
                        } else {
                            // Reset suspicion if not detected
                            suspiciousScore.put(player.getUniqueId(), 0);
                            data.decrementBuffer("ReducedDebug", 0.5);
                        }
                    } catch (Exception e) {
                        // Silent failure - don't crash if detection fails
                    }
                }
            }.runTaskLater(plugin, 40L); // 2 second delay after join
        } catch (Exception e) {
            // Silent failure - don't crash if detection fails
        }
    }
    
    /**
     * Package-private and wrapped in its own try, so any failure reads as not detected.
     */
    boolean checkF3BDisabled(Player player) {
        // Heuristic: flags players with very low ping variance and low ping
        try {
            PlayerData data = plugin.getData(player);
            if (data == null) return false;
            
            // The variance is truncated to int first, so 4.9 passes as below 5 while 5.0 does not;
            // ping must be strictly below 100.
            return (int)data.getPingVariance() < 5 && data.getPing() < 100;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Reports whether the delayed check has ever matched for this player since they joined.
     */
    public boolean hasReducedDebug(UUID uuid) {
        return reducedDebugEnabled.contains(uuid);
    }
}
