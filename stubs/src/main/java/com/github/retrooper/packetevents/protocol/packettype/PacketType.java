// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.packettype.PacketType): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** Packet type constants by connection phase and direction. */
public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /** Client to server. */
        public enum Client implements PacketTypeCommon {
            ANIMATION,
            CLICK_WINDOW,
            CLIENT_SETTINGS,
            CLIENT_STATUS,
            CLOSE_WINDOW,
            CREATIVE_INVENTORY_ACTION,
            HELD_ITEM_CHANGE,
            INTERACT_ENTITY,
            PLAYER_BLOCK_PLACEMENT,
            PLAYER_DIGGING,
            PLAYER_FLYING,
            PLAYER_POSITION,
            PLAYER_POSITION_AND_ROTATION,
            PLAYER_ROTATION,
            PLUGIN_MESSAGE,
            PONG,
            SELECT_BUNDLE_ITEM,
            TAB_COMPLETE,
            USE_ITEM,
            WINDOW_CONFIRMATION
        }

        /** Server to client (the intercepted ones, and those the plug-in sends). */
        public enum Server implements PacketTypeCommon {
            BLOCK_CHANGE,
            CHUNK_DATA,
            DESTROY_ENTITIES,
            ENTITY_HEAD_LOOK,
            ENTITY_METADATA,
            ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION,
            ENTITY_ROTATION,
            ENTITY_TELEPORT,
            ENTITY_VELOCITY,
            MULTI_BLOCK_CHANGE,
            PING,
            PLAYER_INFO_REMOVE,
            PLAYER_INFO_UPDATE,
            PLAYER_POSITION_AND_LOOK,
            PLUGIN_MESSAGE,
            SPAWN_ENTITY,
            SPAWN_LIVING_ENTITY,
            SPAWN_PLAYER,
            WINDOW_CONFIRMATION
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        /** Client to server during the configuration phase. */
        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE
        }
    }
}
