// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A click in an open window. Fields: windowId, slot, button, clickType (default PICKUP). */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {

    public enum WindowClickType {
        PICKUP,
        QUICK_MOVE,
        SWAP,
        THROW
    }

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    public int getWindowId() {
        return readInt("windowId", 0);
    }

    public int getSlot() {
        return readInt("slot", 0);
    }

    public int getButton() {
        return readInt("button", 0);
    }

    public WindowClickType getWindowClickType() {
        return readEnum(WindowClickType.class, "clickType", WindowClickType.PICKUP);
    }
}
