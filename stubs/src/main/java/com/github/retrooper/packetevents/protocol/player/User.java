// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.User): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** The connection-level view of a player. */
public class User {
    private final UUID uuid;
    private final ClientVersion clientVersion;

    public User(UUID uuid, ClientVersion clientVersion) {
        this.uuid = uuid;
        this.clientVersion = clientVersion;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }
}
