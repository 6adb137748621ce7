// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Velocity of an entity, in blocks per tick. Fields: entityId x y z (the velocity). */
public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    public Vector3d getVelocity() {
        return new Vector3d(readDouble("x", 0), readDouble("y", 0), readDouble("z", 0));
    }
}
