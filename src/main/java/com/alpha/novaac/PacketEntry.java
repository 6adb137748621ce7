package com.alpha.novaac;

import com.alpha.novaac.packet.PacketCorrelationTimeline;

/**
 * One packet in the correlation timeline: its sequence number, kind, effective time (event time, or
 * the message time when the event had none), message time and the ping at arrival.
 */
public final class PacketEntry {
    private final long sequence;
    private final PacketCorrelationTimeline.Kind kind;
    private final long timestamp;
    private final long messageTime;
    private final int ping;

    public PacketEntry(long sequence, PacketCorrelationTimeline.Kind kind, long timestamp, long messageTime, int ping) {
        this.sequence = sequence;
        this.kind = kind;
        this.timestamp = timestamp;
        this.messageTime = messageTime;
        this.ping = ping;
    }

    public PacketCorrelationTimeline.Kind getKind() {
        return kind;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
