// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Relative move and rotation of an entity. Fields: entityId deltaX deltaY deltaZ yaw pitch onGround. */
public class WrapperPlayServerEntityRelativeMoveAndRotation extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {

    public WrapperPlayServerEntityRelativeMoveAndRotation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    public double getDeltaX() {
        return readDouble("deltaX", 0);
    }

    public double getDeltaY() {
        return readDouble("deltaY", 0);
    }

    public double getDeltaZ() {
        return readDouble("deltaZ", 0);
    }

    public float getYaw() {
        return readFloat("yaw", 0);
    }

    public float getPitch() {
        return readFloat("pitch", 0);
    }
}
