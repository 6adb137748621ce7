// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Attack or use of an entity. Fields: entityId, action (default ATTACK). */
public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {

    public enum InteractAction {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public InteractAction getAction() {
        return readEnum(InteractAction.class, "action", InteractAction.ATTACK);
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }
}
