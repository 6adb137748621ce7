// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEvents): only the members the plug-in calls.
package com.github.retrooper.packetevents;

/** Holder of the running API. Null until the host installs it (as when the PacketEvents plug-in is absent). */
public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    /** Set by {@link StandInBridge#install()}. */
    static void setAPI(PacketEventsAPI<?> value) {
        api = value;
    }
}
