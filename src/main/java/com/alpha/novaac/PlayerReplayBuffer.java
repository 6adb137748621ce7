/*
 * Keeps a bounded, oldest-first history of one player's PlayerSnapshot frames in a fixed-size
 * ring, plus an unbounded ChatEvent queue and a flag state. ReplayManager adds frames from its
 * sampling task, calls flag on detections, and reads all of this when writing a replay file.
 * addSnapshot and getSnapshots synchronize so a reader sees a consistent head and count.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayerReplayBuffer {
    private final UUID playerId;
    private final String playerName;
    private final long startTime;
    private final PlayerSnapshot[] snapshots;
    private int head;
    private int count;
    private final Queue<ChatEvent> events;
    private final int capacity;
    private boolean flagged;
    private String flagReason;
    private long lastFlagTime;
    private int flagCount;

    /**
     * capacity must be positive because the ring indexes take a modulo of the array length;
     * ReplayManager passes at least 40.
     */
    public PlayerReplayBuffer(UUID playerId, String playerName, int capacity) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.startTime = System.currentTimeMillis();
        this.capacity = capacity;
        this.snapshots = new PlayerSnapshot[capacity];
        this.head = 0;
        this.count = 0;
        this.events = new ConcurrentLinkedQueue<>();
        this.flagged = false;
        this.flagReason = "";
        this.lastFlagTime = 0;
        this.flagCount = 0;
    }

    // Ring buffer: once full, the oldest snapshot is overwritten
    public synchronized void addSnapshot(PlayerSnapshot snapshot) {
        // Slot just past the newest frame, used only while the ring has room: capacity 4, head 1,
        // count 2 gives index 3.
        int index = (head + count) % snapshots.length;
        if (count < snapshots.length) {
            snapshots[index] = snapshot;
            count++;
        } else {
            // When full, the head slot holds the oldest frame: capacity 4, head 0, so the new
            // frame lands in slot 0 and head becomes 1.
            snapshots[head] = snapshot;
            head = (head + 1) % snapshots.length;
        }
    }

    public void addEvent(ChatEvent event) {
        events.offer(event);
    }

    // Marks the buffer as flagged after 3 flags with at most 4 seconds between each
    public void flag(String reason) {
        long now = System.currentTimeMillis();
        if (lastFlagTime > 0 && now - lastFlagTime <= 4000) {
            flagCount++;
        } else {
            flagCount = 1;
        }
        lastFlagTime = now;
        // Once set, flagged stays true, and a later gap over 4 seconds only restarts the count;
        // flags at 0, 3000 and 6500 ms count 1, 2, 3 and set it.
        if (flagCount >= 3) {
            flagged = true;
            if (this.flagReason == null || this.flagReason.isEmpty()) {
                this.flagReason = reason;
            } else if (reason != null && !reason.isEmpty() && !this.flagReason.contains(reason)) {
                this.flagReason += " ; " + reason;
            }
        }
    }

    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public long getStartTime() { return startTime; }
    public synchronized List<PlayerSnapshot> getSnapshots() {
        List<PlayerSnapshot> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Starts at head, so the new list runs oldest to newest: capacity 4, head 1, count 4
            // reads slots 1, 2, 3, 0.
            result.add(snapshots[(head + i) % snapshots.length]);
        }
        return result;
    }
    /**
     * Returns the live queue, not a copy, so a writer iterates entries that may still be arriving.
     */
    public Queue<ChatEvent> getEvents() { return events; }
    public boolean isFlagged() { return flagged; }
    public String getFlagReason() { return flagReason; }
    public long getLastFlagTime() { return lastFlagTime; }
}
