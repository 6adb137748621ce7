// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** Removes profiles from the tab list. Fields: profileIds. */
public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        write("profileIds", profileIds.clone());
    }
}
