// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.states.type.StateType): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.world.states.type;

/** A block type, named like the vanilla id without namespace (e.g. "stone"). */
public class StateType {
    private final String name;

    public StateType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
