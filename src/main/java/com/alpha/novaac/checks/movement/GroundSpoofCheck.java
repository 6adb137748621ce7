package com.alpha.novaac.checks.movement;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.movement.GroundProbe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects clients that report being on-ground while server collision does not
 * support that state and the player is still moving downward.
 */
public class GroundSpoofCheck implements Listener {

    /**
     * Each check instance owns this plugin reference; alerts, config flags and per-player data all
     * go through it.
     */
    private final Main plugin;
    /**
     * One tracker per player, created on first qualifying move and kept until cleanup removes it.
     */
    private final Map<UUID, GroundSpoofTracker> trackers = new ConcurrentHashMap<>();

    public GroundSpoofCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        // The master switch is tested before the per-check flag, so disabling the anticheat
        // overrides every check setting.
        if (!plugin.isCheckEnabled("movement", "groundspoof")) return;

        Player player = event.getPlayer();
        // Only survival is checked; creative, adventure and spectator moves return here.
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Skip if flying, gliding, swimming, riptiding, climbing, or in vehicle
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) return;
        if (player.isClimbing()) return;
        if (player.getVehicle() != null) return;

        // Skip during all exemptions
        if (data.isTeleportExempt() || data.wasRecentlyDamaged()) return;
        // Even without a teleport exemption, moves within 1500 of the last teleport are skipped.
        if (data.getTimeSinceTeleport() < 1500) return;

        GroundSpoofTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new GroundSpoofTracker());

        Location to = event.getTo();
        // The destination can be null on this event, so it is tested before it is read.
        if (to == null) return;
        double deltaY = to.getY() - event.getFrom().getY();
        // The client's ground claim is taken as reported, whatever the vertical movement.
        boolean clientSaysGround = data.isClientOnGround();
        boolean serverSaysOnGround = GroundProbe.hasSupportBelow(to);

        // Never treat thin support decorations as "must be falling".
        if (GroundProbe.isThinSupportDecoration(to)) return;

        // If client reports ground but server sees air under feet and position still drops
        if (clientSaysGround && !serverSaysOnGround && deltaY < -0.25) {
            tracker.recordSpoof();

            // Five recorded spoofs without enough decay in between raise one alert, and the count
            // restarts from zero.
            if (tracker.getSpoofCount() >= 5) {
                String details = String.format("client=%b server=%b dY=%.2f",
                    true, serverSaysOnGround, deltaY);
                plugin.sendAlert(player, "GroundSpoof", details, null);
                tracker.reset();
            }
        } else {
            // Normal behavior — decay spoof count
            tracker.decay();
        }
    }

    /**
     * Must be called when a player leaves, or their tracker stays in the map.
     */
    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }
}
