/*
 * Stores the last 80 packets of all types with their arrival times and counts how many of one type
 * arrived inside a window ending at now.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.ArrayDeque;
import java.util.Deque;

class PacketHistory2 {
    private final Deque<TimedPacket> packets = new ArrayDeque<>();
    private static final int MAX_HISTORY_SIZE = 80;

    public void addPacket(PacketTypeCommon packetType, long timestamp) {
        this.packets.addLast(new TimedPacket(packetType, timestamp));
        while (this.packets.size() > MAX_HISTORY_SIZE) {
            this.packets.removeFirst();
        }
    }

    public int countRecent(PacketTypeCommon packetType, long now, long windowMs) {
        int count = 0;
        for (TimedPacket entry : this.packets) {
            TimedPacket p = entry;
            // A packet exactly windowMs old is not counted, and the shared 80-entry cap also
            // limits any count.
            if (p.packetType.equals(packetType) && now - p.timestamp < windowMs) {
                count++;
            }
        }
        return count;
    }
}
