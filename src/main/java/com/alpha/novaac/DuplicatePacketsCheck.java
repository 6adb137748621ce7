/*
 * Rate-limits client movement packets per player. handlePacket returns early when the check is
 * off, the player has the bypass permission, player data is missing, the player is lagging,
 * teleporting, respawning or has recent velocity, or server TPS is low. Otherwise it logs each
 * movement packet in a per-player PacketHistory2 and counts same-type packets over the last second
 * and the last quarter second. Going over either limit adds violation points and flags the player
 * once the level passes 12; a packet within both limits decays the level instead.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class DuplicatePacketsCheck {
    private static final int MAX_PACKETS_PER_SECOND = 35;
    /**
     * The quarter-second limit works out to 48 per second, a looser rate than 35, but it catches
     * short bursts: 13 packets within 250 ms break it even when the whole second holds fewer than
     * 35.
     */
    private static final int MAX_PACKETS_PER_QUARTER_SECOND = 12;
    private static final long ONE_SECOND_MS = 1000L;
    private static final long QUARTER_SECOND_MS = 250L;

    private final Main plugin;
    private final Map<UUID, PacketHistory2> playerHistories;

    public DuplicatePacketsCheck(Main plugin) {
        this.plugin = plugin;
        this.playerHistories = new ConcurrentHashMap<>();
    }

    public void handlePacket(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!this.plugin.isCheckEnabled("exploit", "duplicatepackets")) {
            return;
        }
        if (player.hasPermission("novaac.bypass")) {
            return;
        }
        if (data == null || data.isLagging() || data.isTeleporting() || data.hasRecentVelocity() || data.isRespawning()) {
            return;
        }
        if (this.plugin.isTpsLow()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // The history entry is created for any packet that passes the gates above, before the
        // movement-type filter below.
        PacketHistory2 history = this.playerHistories.computeIfAbsent(uuid, (u) -> {
            return new PacketHistory2();
        });

        PacketTypeCommon packetType = event.getPacketType();
        long now = System.currentTimeMillis();

        // Only check movement packets
        if (!isMovementPacket(packetType)) {
            return;
        }

        history.addPacket(packetType, now);

        int oneSecondCount = history.countRecent(packetType, now, ONE_SECOND_MS);
        int quarterSecondCount = history.countRecent(packetType, now, QUARTER_SECOND_MS);

        boolean violated = oneSecondCount > MAX_PACKETS_PER_SECOND || quarterSecondCount > MAX_PACKETS_PER_QUARTER_SECOND;

        if (violated) {
            // The reported count comes from the quarter-second window whenever that window broke
            // its limit, so 13 there and 40 over the second reports 13; otherwise the one-second
            // count is reported.
            int count = quarterSecondCount > MAX_PACKETS_PER_QUARTER_SECOND ? quarterSecondCount : oneSecondCount;

            data.addViolation("DuplicatePackets", 1.2D);
            data.recordEvent("duplicate-packet", 1.2D, now);

            double vl = data.getViolation("DuplicatePackets");
            if (vl > 12.0D) {
                String details = String.format("burst-packets type=%s count=%d", packetType, count);
                this.plugin.handleFlag(player, "DuplicatePackets", details,null);
                data.reduceViolation("DuplicatePackets", 6.0D);
            }
        } else {
            // Each packet that stays within both limits decays the level by 0.5, so occasional
            // bursts among normal traffic fade out.
            data.decayViolation("DuplicatePackets", 0.5D);
        }
    }

    private boolean isMovementPacket(PacketTypeCommon packetType) {
        return packetType.equals(PacketType.Play.Client.PLAYER_FLYING) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
    }

    public void forgetPlayer(UUID playerId) {
        if (playerId != null) {
            this.playerHistories.remove(playerId);
        }
    }
}
