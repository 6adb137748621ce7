// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Absolute move of an entity. Fields: entityId x y z yaw pitch onGround. */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {

    public WrapperPlayServerEntityTeleport(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT);
        write("entityId", entityId);
        write("x", position.getX());
        write("y", position.getY());
        write("z", position.getZ());
        write("yaw", yaw);
        write("pitch", pitch);
        write("onGround", onGround);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    /**
     * A coordinate the host never set reads as 0 here rather than failing, while PacketEvents
     * always decodes all three from the packet.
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
