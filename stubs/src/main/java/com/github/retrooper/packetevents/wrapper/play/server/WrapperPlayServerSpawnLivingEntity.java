// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnLivingEntity): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Spawns a living entity (older protocols). Fields: entityId x y z yaw pitch. */
public class WrapperPlayServerSpawnLivingEntity extends PacketWrapper<WrapperPlayServerSpawnLivingEntity> {

    public WrapperPlayServerSpawnLivingEntity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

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
