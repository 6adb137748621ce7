// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Rotation of an entity. Fields: entityId yaw pitch onGround. */
public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {

    public WrapperPlayServerEntityRotation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    public float getYaw() {
        return readFloat("yaw", 0);
    }

    public float getPitch() {
        return readFloat("pitch", 0);
    }
}
