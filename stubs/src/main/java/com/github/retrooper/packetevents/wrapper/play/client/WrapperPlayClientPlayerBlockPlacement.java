// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Use of an item on a block face. Fields: hand (default MAIN_HAND), cursorX cursorY cursorZ. */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
    }

    public InteractionHand getHand() {
        return readEnum(InteractionHand.class, "hand", InteractionHand.MAIN_HAND);
    }

    public Vector3f getCursorPosition() {
        return new Vector3f(readFloat("cursorX", 0), readFloat("cursorY", 0), readFloat("cursorZ", 0));
    }
}
