// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Spawns a player entity (pre-1.20.2 protocol). Fields: entityId uuid x y z yaw pitch metadata. */
public class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {

    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Vector3d position, float yaw, float pitch,
                                        List<EntityData> metadata) {
        super(PacketType.Play.Server.SPAWN_PLAYER);
        write("entityId", entityId);
        write("uuid", uuid);
        write("x", position.getX());
        write("y", position.getY());
        write("z", position.getZ());
        write("yaw", yaw);
        write("pitch", pitch);
        write("metadata", new ArrayList<>(metadata));
    }
}
