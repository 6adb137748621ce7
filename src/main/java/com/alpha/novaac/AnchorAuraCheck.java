/*
 * Watches respawn anchor placements and glowstone clicks for each player and flags a player whose
 * placements and charges come fast and land close together. A placement creates that player's
 * tracker, records the anchor and runs the check. Glowstone clicks only feed an existing tracker,
 * so charges count only after the player has placed an anchor. Explosions remove destroyed anchors
 * from every tracker, and quitting drops the player's tracker.
 */
package com.alpha.novaac;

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
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Anchor Aura check — detects players rapid-placing Respawn Anchors
 * and rapid-charging them with glowstone, close to their earlier placements.
 */
public class AnchorAuraCheck implements Listener {

    private final Main plugin;
    /**
     * Per-player trackers keyed by UUID, created on the first anchor placement and removed on
     * quit.
     */
    private final Map<UUID, AnchorTracker> trackers;

    public AnchorAuraCheck(Main plugin) {
        this.plugin = plugin;
        this.trackers = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled("combat", "anchoraura")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        Block block = event.getBlock();
        if (block.getType() != Material.RESPAWN_ANCHOR) return;

        UUID uuid = player.getUniqueId();
        AnchorTracker tracker = trackers.computeIfAbsent(uuid, k -> new AnchorTracker());
        long now = System.currentTimeMillis();
        // The placement is recorded before the check, so the new anchor counts in both averages
        // and scores itself at distance zero in the proximity value.
        tracker.addPlacement(block.getLocation(), now);

        // Check immediately after each place
        checkAnchorAura(player, tracker, block.getLocation());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled("combat", "anchoraura")) return;
        Player player = event.getPlayer();
        if (event.getClickedBlock() == null) return;
        if (event.getClickedBlock().getType() != Material.RESPAWN_ANCHOR) return;

        UUID uuid = player.getUniqueId();
        AnchorTracker tracker = trackers.get(uuid);
        // Players who have not placed an anchor have no tracker, so their clicks are ignored;
        // unlike placement, this handler does not test the bypass permission.
        if (tracker == null) return;

        // Only a click made while holding glowstone counts as a charge; the kind of click is not
        // inspected.
        if (event.getItem() != null && event.getItem().getType() == Material.GLOWSTONE) {
            long now = System.currentTimeMillis();
            tracker.addPress(now);
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Runs whether or not the check is enabled, and removes each exploded anchor's location
        // from all players' trackers, not just the placer's.
        for (org.bukkit.block.Block block : event.blockList()) {
            if (block.getType() == Material.RESPAWN_ANCHOR) {
                for (AnchorTracker tracker : trackers.values()) {
                    tracker.removePlacement(block.getLocation());
                }
            }
        }
    }

    private void checkAnchorAura(Player player, AnchorTracker tracker, Location lastPlacement) {
        double avgPlacementInterval = tracker.averagePlacementInterval();
        double avgPressInterval = tracker.averagePressInterval();
        double accuracy = measureProximity(tracker, lastPlacement);

        // All three conditions must hold. With fewer than two placements or two presses, the
        // averages default to 1000 and the test fails. Example: placements 100 ms apart, presses
        // 80 ms apart and proximity 0.9 all pass.
        if (avgPlacementInterval < 150 && avgPressInterval < 100 && accuracy > 0.85) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            int sl = data.incrementViolations("anchoraura");
            // The count returned by incrementViolations must reach 3 before a flag is raised.
            if (sl >= 3) {
                plugin.handleFlag(player, "AnchorAura",
                        String.format("Speed: %.0fms | Charge: %.0fms | Acc: %.2f", avgPlacementInterval, avgPressInterval, accuracy), null);
            }
        }
    }

    private double measureProximity(AnchorTracker tracker, Location newLoc) {
        return tracker.nearbyFraction(newLoc);
    }

    public void removeTracker(UUID uuid) {
        if (uuid == null) return;
        trackers.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removeTracker(event.getPlayer().getUniqueId());
    }
}
