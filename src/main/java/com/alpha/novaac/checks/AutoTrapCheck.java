/*
 * Watches placements of obsidian, cobweb, bedrock and stone by players without op or novaac.bypass
 * and records each in a per-player TrapData. Once at least four such placements fall within the
 * last 500 ms, it scores the stored placements, weighting speed 0.3, arrangement pattern 0.4 and
 * clustering 0.3. A score above 0.75 adds a violation in PlayerData, and alerts start once the
 * returned count reaches 3.
 */
package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class AutoTrapCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, TrapData> trapData;
    
    public AutoTrapCheck(Main plugin) {
        this.plugin = plugin;
        this.trapData = new ConcurrentHashMap<>();
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("novaac.bypass")) return;
        
        Block block = event.getBlock();
        Material type = block.getType();
        
        // Track trap material placements
        if (!isTrapMaterial(type)) return;
        
        UUID uuid = player.getUniqueId();
        TrapData data = trapData.computeIfAbsent(uuid, k -> new TrapData());
        
        long now = System.currentTimeMillis();
        data.addBlock(block.getLocation(), now, type);
        
        // Quick check for rapid placement
        if (data.getRecentCount(500) >= 4) { // 4+ blocks in 500ms
            checkAutoTrap(player, data);
        }
    }
    
    private boolean isTrapMaterial(Material mat) {
        return mat == Material.OBSIDIAN || 
               mat == Material.COBWEB || 
               mat == Material.BEDROCK ||
               mat == Material.STONE;
    }
    
    private void checkAutoTrap(Player player, TrapData data) {
        // Speed is an average gap in ms, scaled against the 500ms burst window so faster
        // placement scores nearer 1; pattern and accuracy lie between 0 and 1.
        double speedScore = data.getPlacementSpeed();
        // Example: an average gap of 100 ms gives 1 - 100/500 = 0.8; gaps of 500 ms or more,
        // including the 1000 returned for fewer than three blocks, give 0.
        double speedFactor = Math.max(0.0, 1.0 - speedScore / 500.0);
        double patternScore = data.getPatternScore();
        double accuracy = data.getTargetAccuracy();
        
        // Combine metrics for detection
        double finalScore = (speedFactor * 0.3) + 
                           (patternScore * 0.4) +
                           (accuracy * 0.3);
        
        if (finalScore > 0.75) { // detection threshold
            PlayerData pData = plugin.getData(player);
            if (pData == null) return;
            
            int vl = pData.incrementCheckViolation("autotrap");
            if (vl >= 3) {
                // The details show the raw average gap in milliseconds, not the scaled factor, and
                // leave out accuracy.
                String details = String.format("Score: %.2f | Speed: %.0fms | Pattern: %.2f", 
                                             finalScore, speedScore, patternScore);
                plugin.sendAlert(player, "AutoTrap", details, null);
            }
        }
    }
}
