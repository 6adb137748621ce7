// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Bundle slot selection (1.21.2+). Fields: selectedItemIndex (slotId not read). */
public class WrapperPlayClientSelectBundleItem extends PacketWrapper<WrapperPlayClientSelectBundleItem> {

    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        super(event);
    }

    public int getSelectedItemIndex() {
        return readInt("selectedItemIndex", 0);
    }
}
