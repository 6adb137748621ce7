/*
 * Tracks respawn anchor placements and glowstone charges per player and reports fast placing, fast
 * charging and tightly clustered placements occurring together. onBlockPlace creates the player's
 * AnchorData on their first anchor placement, records it and runs the evaluation; onInteract
 * records charges only for players who already have an entry, so charges before a first placement
 * are not kept. Entries live in a concurrent map keyed by player UUID. A flagged pattern adds a
 * violation in PlayerData, and alerts start once the returned count reaches 3.
 */
package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class AnchorAuraCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, AnchorData> anchorData;
    
    public AnchorAuraCheck(Main plugin) {
        this.plugin = plugin;
        this.anchorData = new ConcurrentHashMap<>();
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // Ops and novaac.bypass holders are skipped here; onInteract has no such test but returns
        // unless an entry exists, and entries are only created past this test.
        if (player.isOp() || player.hasPermission("novaac.bypass")) return;
        
        Block block = event.getBlock();
        if (block.getType() != Material.RESPAWN_ANCHOR) return;
        
        UUID uuid = player.getUniqueId();
        AnchorData data = anchorData.computeIfAbsent(uuid, k -> new AnchorData());
        
        long now = System.currentTimeMillis();
        data.recordPlacement(block.getLocation(), now);
        
        checkAnchorAura(player, data, block.getLocation());
    }
    
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getClickedBlock() == null) return;
        
        Block block = event.getClickedBlock();
        if (block.getType() != Material.RESPAWN_ANCHOR) return;
        
        UUID uuid = player.getUniqueId();
        AnchorData data = anchorData.get(uuid);
        if (data == null) return;
        
        // Track charge timing
        if (event.getItem() != null && event.getItem().getType() == Material.GLOWSTONE) {
            data.recordCharge(System.currentTimeMillis());
        }
    }
    
    private void checkAnchorAura(Player player, AnchorData data, Location location) {
        // Calculate speed and accuracy metrics
        double placementSpeed = data.getPlacementSpeed();
        double chargeSpeed = data.getChargeSpeed();
        // The current placement is recorded before this runs, so it always contributes a closeness
        // of 1; with two placements the other must lie under 1.5 blocks away for the average to
        // exceed 0.85.
        double accuracy = calculateAccuracy(data, location);
        
        // Detect AnchorAura patterns
        boolean isAnchorAura = placementSpeed < 150 && // Suspiciously fast
                              chargeSpeed < 100 &&     // Suspiciously fast charging
                              accuracy > 0.85;         // High precision
        
        if (isAnchorAura) {
            PlayerData pData = plugin.getData(player);
            if (pData == null) return;
            
            // The returned count is compared, so the first two flagged placements only accumulate
            // violations and the third and later ones alert.
            int vl = pData.incrementCheckViolation("anchoraura");
            if (vl >= 3) {
                String details = String.format("Speed: %.0fms | Charge: %.0fms | Acc: %.2f", 
                                            placementSpeed, chargeSpeed, accuracy);
                plugin.sendAlert(player, "AnchorAura", details, null);
            }
        }
    }
    
    /**
     * Delegates to AnchorData, which averages per-anchor closeness to this location.
     */
    private double calculateAccuracy(AnchorData data, Location currentLoc) {
        return data.calculatePlacementAccuracy(currentLoc);
    }
}
