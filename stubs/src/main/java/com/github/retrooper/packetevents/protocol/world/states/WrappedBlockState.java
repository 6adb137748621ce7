// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import org.bukkit.Material;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A block state by global id. Stand-in numbering (one state per block type): 0 is air, and id n > 0
 * is the (n-1)-th constant of org.bukkit.Material, named in lower case ("stone"). The server-side
 * wrappers use the same numbering when the host names blocks.
 */
public class WrappedBlockState {
    private static final Map<Integer, WrappedBlockState> BY_ID = new ConcurrentHashMap<>();

    private final int globalId;
    private final StateType type;

    private WrappedBlockState(int globalId, StateType type) {
        this.globalId = globalId;
        this.type = type;
    }

    /** The state with this id, or null when no block type has it. */
    public static WrappedBlockState getByGlobalId(int globalId) {
        Material[] materials = Material.values();
        if (globalId < 0 || globalId > materials.length) {
            return null;
        }
        return BY_ID.computeIfAbsent(globalId, id -> new WrappedBlockState(id,
                new StateType(id == 0 ? "air" : materials[id - 1].name().toLowerCase(Locale.ROOT))));
    }

    public int getGlobalId() {
        return globalId;
    }

    public StateType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
