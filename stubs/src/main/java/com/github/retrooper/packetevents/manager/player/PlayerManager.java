// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.manager.player.PlayerManager): only the members the plug-in calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Sends packets to a player (the first argument is a Bukkit Player). */
public interface PlayerManager {

    void sendPacket(Object player, PacketWrapper<?> wrapper);
}
