// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.DiggingAction): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

/** Action of a player-digging packet. */
public enum DiggingAction {
    START_DIGGING,
    CANCELLED_DIGGING,
    FINISHED_DIGGING,
    DROP_ITEM_STACK,
    DROP_ITEM,
    RELEASE_USE_ITEM
}
