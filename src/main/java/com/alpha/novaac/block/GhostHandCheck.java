package com.alpha.novaac.block;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Flags block interactions that are out of reach or aimed through a solid block.
 */
public class GhostHandCheck implements BaseCheck {
    // Maximum allowed interaction distance in blocks
    private static final double MAX_INTERACT_DISTANCE = 5.0;
    
    @Override
    public String getCheckName() {
        return "GhostHand";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerInteractEvent)) return;
        
        PlayerInteractEvent interactEvent = (PlayerInteractEvent) event;
        Block clickedBlock = interactEvent.getClickedBlock();
        
        // Skip if not a block interaction
        if (clickedBlock == null) return;

        // Calculate distance from player to block
        double distance = player.getLocation().distance(clickedBlock.getLocation());
        
        // If too far away, that's suspicious
        if (distance > MAX_INTERACT_DISTANCE) {
            data.incrementBuffer("GhostHand", 2.0);
            
            // Passing 5.0 alerts and pulls the buffer back to 2.0.
            if (data.getBuffer("GhostHand") > 5.0) {
                Main.getInstance().sendAlert(player, "GhostHand", String.format("distant-interaction dist=%.2f block=%s", distance, clickedBlock.getType().name()), interactEvent);
                data.setBuffer("GhostHand", 2.0);
            }
        } else {
            // Normal interaction, reduce buffer
            data.decrementBuffer("GhostHand", 0.1);
        }
        
        // Check if player can line-of-sight the block they're interacting with
        if (isBlockSolid(clickedBlock)) {
            // Get the direction vector from player to block
            Vector target = clickedBlock.getLocation().add(0.5, 0.5, 0.5).toVector();
            Vector direction = target.clone().subtract(
                player.getEyeLocation().toVector()).normalize();
            
            // Ray trace from player eye to block
            RayTraceResult result = player.getWorld().rayTraceBlocks(
                player.getEyeLocation(), direction,
                player.getEyeLocation().toVector().distance(target));
            
            // If we couldn't trace to our target or hit something else first,
            // that means we're interacting through walls
            if (result == null || result.getHitBlock() == null || 
                !result.getHitBlock().equals(clickedBlock)) {
                data.incrementBuffer("GhostHand", 1.5);
            }
        }
    }
    
    /**
     * Determines if a block is a solid block that should block interactions.
     * Non-solid blocks like torches, flowers, etc. can be interacted with through.
     * 
     * @param block The block to check
     * @return True if the block is solid and should block interactions
     */
    private boolean isBlockSolid(Block block) {
        // Both solid and occluding are required, so solid but see-through blocks are skipped.
        Material type = block.getType();
        return type.isSolid() && type.isOccluding();
    }
}
