package com.alpha.novaac;

import com.alpha.novaac.PacketFingerprint.PacketType;

/**
 * Pairs a fingerprint packet type with its arrival time in epoch milliseconds.
 */
class TimedPacket2 {
    final PacketType type;
    final long timestamp;

    TimedPacket2(PacketType type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
