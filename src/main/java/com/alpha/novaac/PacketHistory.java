/*
 * Keeps a bounded log of the last 50 timestamped packets for one player, with every access guarded
 * by a ReentrantLock. add() appends and evicts the oldest entry. The read methods walk from newest
 * to oldest and return new lists in chronological order.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import com.alpha.novaac.PacketFingerprint.PacketType;

class PacketHistory {
    private static final int MAX_PACKETS = 50;
    private final ArrayDeque<TimedPacket2> packets;
    private final ReentrantLock lock;
    
    PacketHistory() {
        this.packets = new ArrayDeque<>(MAX_PACKETS);
        this.lock = new ReentrantLock();
    }
    
    void add(PacketType type, long timestamp) {
        lock.lock();
        try {
            packets.addLast(new TimedPacket2(type, timestamp));
            // The size never exceeds 50; the 51st add drops the oldest entry.
            if (packets.size() > MAX_PACKETS) {
                packets.removeFirst();
            }
        } finally {
            lock.unlock();
        }
    }
    
    List<TimedPacket2> getRecent(int count) {
        lock.lock();
        try {
            List<TimedPacket2> result = new ArrayList<>();
            Iterator<TimedPacket2> it = packets.descendingIterator();
            int i = 0;
            // Walks newest-first and inserts each entry at index 0, so the list ends up
            // oldest-first. A count larger than the deque returns everything, and a count of zero
            // returns an empty list.
            while (it.hasNext() && i++ < count) {
                result.add(0, it.next());
            }
            return result;
        } finally {
            lock.unlock();
        }
    }
    
    List<TimedPacket2> getRecentOfType(PacketType type, int count) {
        lock.lock();
        try {
            List<TimedPacket2> result = new ArrayList<>();
            Iterator<TimedPacket2> it = packets.descendingIterator();
            // Scanning stops once count matches are found; packets of other types are skipped and
            // do not count toward the limit.
            while (it.hasNext() && result.size() < count) {
                TimedPacket2 p = it.next();
                if (p.type == type) {
                    result.add(0, p);
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    void removeOfType(PacketType type) {
        lock.lock();
        try {
            packets.removeIf(p -> p.type == type);
        } finally {
            lock.unlock();
        }
    }
}
