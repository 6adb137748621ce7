// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerCommon): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

/**
 * Base of registered listeners. The two callbacks are package-private, as in PacketEvents, so
 * classes elsewhere that also implement {@link PacketListener} receive events through the interface.
 */
public abstract class PacketListenerCommon {

    public PacketListenerCommon() {
    }

    void onPacketReceive(PacketReceiveEvent event) {
    }

    void onPacketSend(PacketSendEvent event) {
    }
}
