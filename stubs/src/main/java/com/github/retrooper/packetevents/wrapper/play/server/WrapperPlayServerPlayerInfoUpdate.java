// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Tab-list / profile update. Fields: actions, entries. */
public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {

    /**
     * This stub declares only four actions, while PacketEvents also defines others, such as
     * INITIALIZE_CHAT and UPDATE_DISPLAY_NAME.
     */
    public enum Action {
        ADD_PLAYER,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY
    }

    /** One player's entry. The last two arguments (display name, chat session) are not kept. */
    public static class PlayerInfo {
        /**
         * This stub exposes no getters for these fields, unlike the PlayerInfo class in
         * PacketEvents.
         */
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;

        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode,
                          Object displayName, Object chatSession) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
        }

        @Override
        public String toString() {
            return profile + "/" + gameMode + "/" + latency + "ms" + (listed ? "/listed" : "");
        }
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        write("actions", EnumSet.copyOf(actions));
        write("entries", new ArrayList<>(entries));
    }
}
