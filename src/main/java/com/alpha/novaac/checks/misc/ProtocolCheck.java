/*
 * Flags survival players whose move events cover impossible distances. Teleports are tracked so
 * that legitimate jumps are not counted. Moves are skipped while flying with permission, gliding,
 * swimming, riptiding, riding, exempt, or within two seconds of a teleport. A same-world jump over
 * 30 blocks is recorded as a teleport instead of being judged. Other moves are tested against a
 * ping-scaled limit, and three impossible moves alert and reset the count. Teleport events also
 * reset the per-player tracker's teleport clock.
 */
package com.alpha.novaac.checks.misc;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class ProtocolCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, ProtocolTracker> trackers = new ConcurrentHashMap<>();

    public ProtocolCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "protocol")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding()) return;
        if (player.isSwimming()) return;
        if (player.isRiptiding()) return;
        if (player.getVehicle() != null) return;
        if (data.isTeleportExempt()) return;

        long timeSinceTeleport = data.getTimeSinceTeleport();
        // A negative time since teleport is not treated as recent, so the move is still checked.
        if (timeSinceTeleport >= 0 && timeSinceTeleport < 2000) return;

        ProtocolTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
            k -> new ProtocolTracker());

        long currentTime = System.currentTimeMillis();
        tracker.recordMove(currentTime);

        Location from = event.getFrom();
        Location to = event.getTo();

        if (from != null && to != null) {
            // Jumps over 30 blocks are treated as teleports
            if (from.getWorld() == to.getWorld() && from.distanceSquared(to) > 900) {
                // Large jumps mark a teleport, so for the next second hasRecentTeleport suppresses
                // the impossible-move test on the moves that follow.
                tracker.recordTeleport(currentTime);
                return;
            }

            // The allowed distance grows by one block per 50 ms of ping: 100 ms gives 17 blocks.
            double maxMoveDist = 15.0 + (data.getPing() / 50.0);

            // Counted moves need not be in a row, since the count only resets after an alert.
            if (!tracker.hasRecentTeleport() && tracker.isImpossibleMove(from, to, maxMoveDist)) {
                tracker.recordImpossibleMove();
                if (tracker.getImpossibleMoves() >= 3) {
                    plugin.sendAlert(player, "Protocol", "impossible-move-sequence", null);
                    tracker.resetImpossibleMoves();
                }
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Runs even while the plugin or check is disabled, so teleport times stay current when the
        // check is turned back on.
        ProtocolTracker tracker = trackers.computeIfAbsent(event.getPlayer().getUniqueId(),
            k -> new ProtocolTracker());
        tracker.recordTeleport(System.currentTimeMillis());
    }

    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }
}
