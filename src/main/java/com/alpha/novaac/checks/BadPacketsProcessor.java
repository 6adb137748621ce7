package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import org.bukkit.entity.Player;

public class BadPacketsProcessor {
    /**
     * Called for each received packet; everything is skipped while the check is turned off.
     */
    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Global toggle
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;

        PacketTypeCommon pType = event.getPacketType();

        // BadPackets (B): movement packets while in a vehicle
        if (pType.equals(PacketType.Play.Client.PLAYER_FLYING) ||
            pType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
            pType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
            pType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            
            // Riding clears the buffer; otherwise it decays by 0.1 for each movement packet.
            boolean inVehicle = player.isInsideVehicle() || player.getVehicle() != null;
            if (inVehicle) {
                data.setBuffer("BadPackets (B)", 0.0);
            } else {
                data.decrementBuffer("BadPackets (B)", 0.1);
            }
        }

        // BadPackets (C): Inventory interaction fast check
        if (pType.equals(PacketType.Play.Client.PLAYER_DIGGING) || 
            pType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            
            // If interacting with blocks while GUI is supposedly opened 
            // and it happens within 2 ticks of the inventory opening
            if (data.getTicksSinceInventoryOpen() < 2 && data.isInventoryOpen()) {
                plugin.sendAlert(player, "BadPackets (C)", "Interact while GUI opened", null);
            }
        }
    }
}
