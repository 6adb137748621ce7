/*
 * Pairs a received packet type with the millisecond time it arrived, for PacketHistory2's windowed
 * counts.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

class TimedPacket {
    final PacketTypeCommon packetType;
    final long timestamp;

    public TimedPacket(PacketTypeCommon packetType, long timestamp) {
        this.packetType = packetType;
        this.timestamp = timestamp;
    }
}
