// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListener): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

/** A packet listener; both callbacks do nothing unless overridden. */
public interface PacketListener {

    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
