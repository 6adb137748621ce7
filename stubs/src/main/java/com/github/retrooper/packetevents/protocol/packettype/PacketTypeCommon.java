// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** Common type of every packet type constant. */
public interface PacketTypeCommon {
}
