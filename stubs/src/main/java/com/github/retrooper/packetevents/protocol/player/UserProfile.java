// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.player.UserProfile): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** A game profile: uuid and name. */
public class UserProfile {
    private final UUID uuid;
    private final String name;

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "/" + uuid;
    }
}
