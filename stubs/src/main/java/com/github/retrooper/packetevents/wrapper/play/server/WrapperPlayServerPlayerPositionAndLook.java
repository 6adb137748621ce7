// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Server-side teleport of the receiving player. Fields: x y z yaw pitch relativeFlags teleportId dismountVehicle. */
public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {

    public WrapperPlayServerPlayerPositionAndLook(double x, double y, double z, float yaw, float pitch,
                                                  byte relativeFlags, int teleportId, boolean dismountVehicle) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        write("x", x);
        write("y", y);
        write("z", z);
        write("yaw", yaw);
        write("pitch", pitch);
        write("relativeFlags", relativeFlags);
        write("teleportId", teleportId);
        write("dismountVehicle", dismountVehicle);
    }
}
