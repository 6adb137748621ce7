/*
 * Scores block placements by survival players on two signals: how far the placed block's centre
 * lies from the look direction, and how soon the placement follows the previous one. Both signals
 * feed one "Scaffold" buffer in PlayerData. An alert fires whenever it exceeds 5, after which it
 * is reset to 3 or 2. Players flagged as mobile get a wider angle limit, a smaller angle penalty
 * and no timing check. Placements more than 5 blocks away are ignored without touching the buffer
 * or the last-place time.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;

public class ScaffoldCheck implements BaseCheck, Listener {

    private final Main plugin;

    public ScaffoldCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "Scaffold";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        if (!plugin.isCheckEnabled("movement", "scaffold")) {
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

        Location blockLoc = event.getBlock().getLocation();
        
        // Measured from the block's corner to the player's feet, not to the eyes.
        double distance = blockLoc.distance(player.getLocation());
        if (distance > 5.0) {
            return;
        }
        
        // Angle between the look direction and the direction to the placed block's center
        Vector viewVector = player.getEyeLocation().getDirection().normalize();
        Vector eyeLoc = player.getEyeLocation().toVector();
        Vector blockCenter = blockLoc.clone().add(0.5, 0.5, 0.5).toVector();
        Vector lookToBlock = blockCenter.clone().subtract(eyeLoc).normalize();
        
        double dot = viewVector.dot(lookToBlock);
        // The dot product is clamped to [-1, 1] because rounding can push it just outside, where
        // acos returns NaN; dot 0.64 gives about 50.2 degrees, just over the 50 degree non-mobile
        // limit.
        double angle = Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, dot))));
        
        double maxAllowed = data.isMobile() ? 85.0 : 50.0;
        
        if (angle > maxAllowed) {
            // Non-mobile players gain 2 per wide-angle placement, so from an empty buffer the
            // third one reaches 6 and alerts; mobile players need six.
            data.incrementBuffer("Scaffold", data.isMobile() ? 1.0 : 2.0);
            
            if (data.getBuffer("Scaffold") > 5.0) {
                plugin.sendAlert(player, "Scaffold",
                    String.format("raytrace-angle (angle=%.1f max=%.1f)", angle, maxAllowed),
                    event);
                
                data.setBuffer("Scaffold", 3.0);
            }
        } else {
            // Each well-aimed placement takes 0.5 off the buffer.
            data.decrementBuffer("Scaffold", 0.5);
        }
        
        long now = System.currentTimeMillis();
        long lastPlace = data.getLastBlockPlace();
        long timeDiff = now - lastPlace;
        
        // Uses the same buffer as the angle test, so one placement can add both penalties.
        if (timeDiff < 85 && !data.isMobile()) {
            data.incrementBuffer("Scaffold", 1.2);
            
            if (data.getBuffer("Scaffold") > 5.0) {
                plugin.sendAlert(player, "Scaffold",
                    String.format("rapid-place (time=%dms)", timeDiff),
                    event);
                
                data.setBuffer("Scaffold", 2.0);
            }
        }
        
        // Recorded for every placement that got this far, flagged or not, so the next interval is
        // measured from this one.
        data.setLastBlockPlace(System.currentTimeMillis());
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object packetOrEvent) {
    }
}
