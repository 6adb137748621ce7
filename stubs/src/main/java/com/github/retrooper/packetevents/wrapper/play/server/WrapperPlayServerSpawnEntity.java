// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

/** Spawns an entity. Fields: entityId [uuid] entityType x y z pitch yaw headYaw data [velocity]. */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {

    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        write("entityId", entityId);
        uuid.ifPresent(u -> write("uuid", u));
        write("entityType", entityType);
        write("x", position.getX());
        write("y", position.getY());
        write("z", position.getZ());
        write("pitch", pitch);
        write("yaw", yaw);
        write("headYaw", headYaw);
        write("data", data);
        velocity.ifPresent(v -> write("velocity", v));
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    /**
     * Missing coordinates read as 0 in this stub, where PacketEvents decodes them from the packet,
     * and the yaw and pitch getters below behave the same way.
     */
    public Vector3d getPosition() {
        return new Vector3d(readDouble("x", 0), readDouble("y", 0), readDouble("z", 0));
    }

    public float getYaw() {
        return readFloat("yaw", 0);
    }

    public float getPitch() {
        return readFloat("pitch", 0);
    }
}
