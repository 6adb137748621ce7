// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Digging / drop / release-use. Fields: action (default START_DIGGING), x y z (block position). */
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event);
    }

    public DiggingAction getAction() {
        return readEnum(DiggingAction.class, "action", DiggingAction.START_DIGGING);
    }

    public Vector3i getBlockPosition() {
        return new Vector3i(readInt("x", 0), readInt("y", 0), readInt("z", 0));
    }
}
