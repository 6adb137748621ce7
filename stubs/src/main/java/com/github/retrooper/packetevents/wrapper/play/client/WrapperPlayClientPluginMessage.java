// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Plugin message in the play phase. Fields: channel, data (a brand is VarInt-prefixed, see StandInBridge). */
public class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {

    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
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
