/*
 * Holds one serializable recording: player identity, reason, world name, and ordered lists of
 * MotionSnapshot frames and CommandEvent entries. ReplayRecorder appends frames each tick and
 * serializes the whole object.
 */
package com.alpha.novaac;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReplaySession2 implements Serializable {
    /**
     * Plain ArrayLists, filled only by the recorder's tick task and read by the async writer after
     * that task ends.
     */
    private final UUID playerId; private final String playerName, reason, worldName; private final List<MotionSnapshot> frames = new ArrayList<>(); private final List<CommandEvent> events = new ArrayList<>();
    public ReplaySession2(UUID playerId, String playerName, String reason, String worldName) { this.playerId = playerId; this.playerName = playerName; this.reason = reason; this.worldName = worldName; }
    public void addFrame(MotionSnapshot frame) { frames.add(frame); }
    public void addEvent(CommandEvent event) { events.add(event); }
    /**
     * getFrames returns the live list; ReplayRecorder reads its size to end the session.
     */
    public String getPlayerName() { return playerName; } public String getWorldName() { return worldName; } public List<MotionSnapshot> getFrames() { return frames; } public List<CommandEvent> getEvents() { return events; }
}
