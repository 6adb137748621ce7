/*
 * Chooses where to send a player who must be moved back, and applies it by rewriting a move
 * event's destination or by a scheduled teleport. resolveSafeRollback prefers the per-player
 * rollback location, then the persistent one, then a ground spot that MovementProcessor finds near
 * the fallback, and finally a copy of the fallback. Stored locations are cloned before being
 * returned. teleportToSafeLocation also snaps the result to ground, keeps the player's view
 * direction, sets a teleport exemption and teleports on a scheduled task.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public class RollbackManager {

    private final Main plugin;
    private final MovementProcessor movementProcessor;

    public RollbackManager(Main plugin, MovementProcessor movementProcessor) {
        this.plugin = plugin;
        this.movementProcessor = movementProcessor;
    }

    public void applyMovementRollback(Player player, PlayerData data, Cancellable event) {
        // Only move events carry a destination to rewrite; any other cancellable event is left
        // untouched.
        if (event instanceof PlayerMoveEvent) {
            PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;
            
            Location rollback = resolveSafeRollback(player, data, moveEvent.getFrom());
            moveEvent.setTo(rollback);
        }
    }

    public void teleportToSafeLocation(Player player, PlayerData data, Location fallback) {
        Location safeLoc = resolveSafeRollback(player, data, fallback);
        
        // A second ground search runs on whatever was resolved, including a stored rollback point;
        // if it finds nothing the resolved spot is used as is.
        Location groundSafe = movementProcessor.findSafeGroundLocation(safeLoc);
        if (groundSafe != null) {
            safeLoc = groundSafe;
        }
        
        // Yaw and pitch come from the player's current location so the teleport keeps the current
        // view direction.
        safeLoc.setYaw(player.getLocation().getYaw());
        safeLoc.setPitch(player.getLocation().getPitch());
        
        // The exemption is set before the teleport is queued, so checks that read it already skip
        // the moves the teleport causes.
        data.setTeleportExemption();
        
        final Location finalSafe = safeLoc;
        // Runs on a later server tick via the scheduler; the online check covers a player who left
        // in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.teleport(finalSafe, PlayerTeleportEvent.TeleportCause.PLUGIN);
                player.setVelocity(new Vector(0.0, -0.08, 0.0));
            }
        });
    }

    public Location resolveSafeRollback(Player player, PlayerData data, Location fallback) {
        Location stored = data.getRollbackLocation();
        if (stored != null) {
            return stored.clone();
        }
        
        Location persistent = data.getPersistentRollbackLocation();
        if (persistent != null) {
            return persistent.clone();
        }
        
        Location groundSafe = movementProcessor.findSafeGroundLocation(fallback);
        if (groundSafe != null) {
            return groundSafe;
        }
        
        return fallback.clone();
    }
}
