// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** One block changed. Fields: x y z, blockId (a global id or a block name such as stone). */
public class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {

    public WrapperPlayServerBlockChange(PacketSendEvent event) {
        super(event);
    }

    public Vector3i getBlockPosition() {
        return new Vector3i(readInt("x", 0), readInt("y", 0), readInt("z", 0));
    }

    public int getBlockId() {
        Object v = readRaw("blockId");
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).intValue();
        return BlockIds.idOf(v.toString());
    }
}
