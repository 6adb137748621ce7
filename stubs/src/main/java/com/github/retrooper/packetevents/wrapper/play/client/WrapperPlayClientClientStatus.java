// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Client status. Fields: action (default PERFORM_RESPAWN). */
public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {

    public enum Action {
        PERFORM_RESPAWN,
        OPEN_INVENTORY_ACHIEVEMENT
    }

    public WrapperPlayClientClientStatus(PacketReceiveEvent event) {
        super(event);
    }

    public Action getAction() {
        return readEnum(Action.class, "action", Action.PERFORM_RESPAWN);
    }
}
