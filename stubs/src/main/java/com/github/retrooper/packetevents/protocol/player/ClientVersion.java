// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.ClientVersion): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

/** Protocol version of a client. The stand-in clients all speak 1.21.4. */
public enum ClientVersion {
    V_1_21_4
}
