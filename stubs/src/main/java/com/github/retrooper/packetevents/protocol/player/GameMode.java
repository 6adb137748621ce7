// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.GameMode): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

/** Game mode as carried in player-info packets (distinct from org.bukkit.GameMode). */
public enum GameMode {
    SURVIVAL
}
