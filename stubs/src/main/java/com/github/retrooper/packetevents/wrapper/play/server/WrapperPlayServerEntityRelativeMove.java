// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Relative move of an entity. Fields: entityId deltaX deltaY deltaZ onGround. */
public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {

    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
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
}
