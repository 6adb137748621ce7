/*
 * Compares the client's on-ground claim with a server-side support check at each move's
 * destination. It only checks survival players who are not flying, gliding, swimming, riptiding,
 * climbing, riding or exempt, and who joined long enough ago. Falling moves that claim ground
 * without support raise a per-player counter. Five such strikes flag and reset it, while other
 * moves let it decay.
 */
package com.alpha.novaac;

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
 * Detects ground spoofing: the client claims to be on ground while the server finds
 * no support at the destination and the player is falling.
 */
public class GroundSpoofListener implements Listener {
    private final Main plugin;
    /**
     * Counters are created on the first checked move and kept until removeTracking.
     */
    private final Map<UUID, ViolationCounter> violations = new ConcurrentHashMap<>();

    public GroundSpoofListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("movement", "groundspoof")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) return;
        if (player.isClimbing()) return;
        if (player.getVehicle() != null) return;
        if (data.isExempt() || data.isMovementExempt()) return;
        if (data.isExemptFromGroundCheck()) return;
        if (data.getTimeSinceJoin() < 1500L) return;

        ViolationCounter counter = violations.computeIfAbsent(player.getUniqueId(), k -> new ViolationCounter());

        Location to = event.getTo();
        if (to == null) return;

        // Vertical displacement (negative = falling)
        double yDeltaBuf = to.getY() - event.getFrom().getY();

        boolean clientGround = data.isClientOnGround();
        boolean serverGroundAt = SupportUtil
            .hasSupportAt(data.getWorldSnapshot(), to.getX(), to.getY(), to.getZ());

        // Skip if the destination block is exempt from this check
        if (SupportUtil
            .isSoftBlock(data.getWorldSnapshot(), to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            // Returning here skips both counting and decay, so moves into these blocks leave the
            // counter unchanged.
            return;
        }

        // A drop of more than 0.25 per move is required; for example, dY = -0.1 with a ground
        // claim only decays the counter.
        if (clientGround && !serverGroundAt) {
            // Flag only while falling
            if (yDeltaBuf < -0.25) {
                counter.increment();
                if (counter.getCount() >= 5) {
                    plugin.handleFlag(player, "GroundSpoof",
                        String.format("client=%b server=%b dY=%.2f", clientGround, serverGroundAt, yDeltaBuf),
                        null);
                    counter.reset();
                }
            } else {
                // Decay drops at most one strike, and only once two seconds have passed since the
                // last strike.
                counter.decay();
            }
        } else {
            counter.decay();
        }
    }

    public void removeTracking(UUID uuid) { violations.remove(uuid); }
}
