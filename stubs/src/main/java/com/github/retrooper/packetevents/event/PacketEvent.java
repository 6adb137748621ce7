// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketEvent): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

/** Base of all packet events; remembers when it was created. */
public abstract class PacketEvent {
    private final long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }
}
