// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Plugin message to the client. Fields: channel data; setData replaces what is sent. */
public class WrapperPlayServerPluginMessage extends PacketWrapper<WrapperPlayServerPluginMessage> {

    public WrapperPlayServerPluginMessage(PacketSendEvent event) {
        super(event);
    }

    public String getChannelName() {
        return readString("channel", null);
    }

    public byte[] getData() {
        String channel = getChannelName();
        return readBytes("data", "minecraft:brand".equals(channel) || "MC|Brand".equals(channel));
    }

    public void setData(byte[] data) {
        write("data", data);
    }
}
