/*
 * Flags survival players whose movement ends with their hitbox overlapping a solid block's
 * collision shape. onPlayerMove skips when the anticheat or this check is off, the player is not
 * in survival, has no data, did not move or rides a vehicle. It then moves a copy of the current
 * bounding box by the move delta, shrinks it and scans the blocks it covers. Hits raise a
 * per-player phase counter and, past three, a "NoClip" buffer. Once that buffer exceeds 5 an alert
 * is sent, the buffer drops to 2 and the destination is reset to the origin, while clean moves let
 * both decay.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public class NoClipCheck implements BaseCheck, Listener {

    private final Main plugin;

    public NoClipCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "NoClip";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        if (!plugin.isCheckEnabled("movement", "noclip")) {
            return;
        }
        
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        Location to = event.getTo();
        Location from = event.getFrom();
        
        // Location equality also compares yaw and pitch, so head turns without movement still run
        // the check.
        if (from.equals(to)) {
            return;
        }

        if (player.isInsideVehicle()) {
            return;
        }

        // Slightly shrunk hitbox so touching a wall doesn't count as being inside it
        BoundingBox hitbox = player.getBoundingBox().clone()
            .shift(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ())
            .expand(-0.06, -0.06, -0.06);
        
        // The box is the player's current box moved by the from-to delta, approximating the body
        // at the destination.
        if (isCollidingWithSolid(hitbox, to)) {
            // Exempt moves return before the counter changes, so knockback or a teleport into a
            // block neither raises nor lowers it.
            if (data.isVelocityExempt() || data.isTeleportExempt()) {
                return;
            }
            
            data.incrementPhaseCounter();
            
            // Only once the counter passes 3 does the buffer grow, by 2.0 per hit; from an empty
            // buffer that is 2, 4, then 6, so the third such hit exceeds 5 and alerts.
            if (data.getPhaseCounter() > 3) {
                data.incrementBuffer("NoClip", 2.0);
                
                if (data.getBuffer("NoClip") > 5.0) {
                    plugin.sendAlert(player, "NoClip", 
                        String.format("phase-through (count=%d)", data.getPhaseCounter()), 
                        event);
                    
                    // Resetting to 2 rather than zero lets a continued phase alert again after
                    // fewer hits.
                    data.setBuffer("NoClip", 2.0);
                    
                    // Rewriting the destination to the origin undoes the move without cancelling
                    // the event.
                    event.setTo(from);
                }
            }
        } else {
            // A clean move lowers the counter and bleeds the buffer by only 0.1, so recovery is
            // far slower than build-up.
            data.decrementPhaseCounter();
            data.decrementBuffer("NoClip", 0.1);
        }
    }

    /**
     * Visits every block cell the box's integer range touches and returns true on the first solid,
     * non-excluded block whose collision shape overlaps the box.
     */
    private boolean isCollidingWithSolid(BoundingBox hitbox, Location loc) {
        int minX = (int) Math.floor(hitbox.getMinX());
        // ceil makes the upper bound one past the box edge; maxX 10.7 gives 11, so cells 10 and 11
        // are visited, the second lying wholly outside the box.
        int maxX = (int) Math.ceil(hitbox.getMaxX());
        int minY = (int) Math.floor(hitbox.getMinY());
        int maxY = (int) Math.ceil(hitbox.getMaxY());
        int minZ = (int) Math.floor(hitbox.getMinZ());
        int maxZ = (int) Math.ceil(hitbox.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location blockLoc = new Location(loc.getWorld(), x, y, z);
                    Block block = blockLoc.getBlock();
                    
                    Material type = block.getType();
                    if (!type.isSolid()) {
                        continue;
                    }
                    
                    // Solid blocks whose names contain LEAVES or GLASS are skipped, as are any
                    // containing WATER or LAVA, so they never count as collisions.
                    if (type.isAir() || type.name().contains("WATER") || 
                        type.name().contains("LAVA") || type.name().contains("LEAVES") ||
                        type.name().contains("GLASS")) {
                        continue;
                    }
                    
                    // Every remaining block is tested against its real collision shape, which is
                    // given relative to the block's position.
                    if (block.getCollisionShape().overlaps(hitbox.clone().shift(-x, -y, -z))) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object packetOrEvent) {
    }
}
