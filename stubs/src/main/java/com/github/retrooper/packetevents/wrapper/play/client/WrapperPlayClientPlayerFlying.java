// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Any of the four movement packets. Fields: x y z yaw pitch onGround horizontalCollision. Which of
 * position and rotation changed follows from the packet type; fields the type does not carry read as 0.
 */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public Location getLocation() {
        return new Location(readDouble("x", 0), readDouble("y", 0), readDouble("z", 0),
                readFloat("yaw", 0), readFloat("pitch", 0));
    }

    public boolean hasPositionChanged() {
        PacketTypeCommon type = standInType();
        return type == PacketType.Play.Client.PLAYER_POSITION || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public boolean hasRotationChanged() {
        PacketTypeCommon type = standInType();
        return type == PacketType.Play.Client.PLAYER_ROTATION || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public boolean isOnGround() {
        return readBoolean("onGround", false);
    }

    public boolean isHorizontalCollision() {
        return readBoolean("horizontalCollision", false);
    }
}
