// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketListenerPriority): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

/** Listener order: listeners run in declaration order of these constants, then registration order. */
public enum PacketListenerPriority {
    LOWEST
}
