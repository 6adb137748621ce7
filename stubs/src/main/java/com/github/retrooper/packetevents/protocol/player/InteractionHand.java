// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.InteractionHand): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

/** The hand a client packet refers to. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
