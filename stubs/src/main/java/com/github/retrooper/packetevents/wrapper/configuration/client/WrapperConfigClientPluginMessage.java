// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Plugin message sent during the configuration phase. Fields: channel, data (see StandInBridge). */
public class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {

    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        super(event);
    }

    public String getChannelName() {
        return readString("channel", null);
    }

    public byte[] getData() {
        String channel = getChannelName();
        return readBytes("data", "minecraft:brand".equals(channel) || "MC|Brand".equals(channel));
    }
}
