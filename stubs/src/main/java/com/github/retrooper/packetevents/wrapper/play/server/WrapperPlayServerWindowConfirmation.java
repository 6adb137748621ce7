// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Legacy transaction request. Fields: windowId actionId accepted. */
public class WrapperPlayServerWindowConfirmation extends PacketWrapper<WrapperPlayServerWindowConfirmation> {

    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) {
        super(event);
    }

    public int getWindowId() {
        return readInt("windowId", 0);
    }

    public short getActionId() {
        return (short) readInt("actionId", 0);
    }
}
