/*
 * Feeds external pushes into PlayerData so that movement handling can account for them. An
 * explosion within 8 blocks records its time and adds a velocity of length 1.5 pointing away from
 * the blast. A piston extending or retracting within 3 blocks adds 0.5 along the piston's
 * direction. Both paths scan every online player.
 */
package com.alpha.novaac.listener;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.util.Vector;

public class PhysicsEventListener implements Listener {
    private final Main main;

    public PhysicsEventListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        Location loc = e.getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The world comparison comes first because Location.distance throws when the two
            // locations are in different worlds.
            if (p.getWorld().equals(loc.getWorld()) && p.getLocation().distance(loc) < 8) {
                PlayerData data = main.getData(p);
                if (data != null) {
                    data.setLastExplosionTime(System.currentTimeMillis());
                    // Push away from the explosion center
                    data.addVelocity(p.getLocation().toVector().subtract(loc.toVector()).normalize().multiply(1.5));
                }
            }
        }
    }

    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent e) {
        handlePiston(e.getBlock().getLocation(), e.getDirection());
    }

    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent e) {
        handlePiston(e.getBlock().getLocation(), e.getDirection());
    }

    private void handlePiston(Location loc, BlockFace dir) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld().equals(loc.getWorld()) && p.getLocation().distance(loc) < 3) {
                PlayerData data = main.getData(p);
                if (data != null) {
                    // For example, a direction of EAST has modX 1, so (0.5, 0, 0) is added. Extend
                    // and retract both pass the event's own direction.
                    data.addVelocity(new Vector(dir.getModX(), dir.getModY(), dir.getModZ()).multiply(0.5));
                }
            }
        }
    }
}
