package com.alpha.novaac;

import org.bukkit.util.Vector;

/** Represents a movement track with a flagged state and start/finish flags. */
public class MovementTrack {
    public final Vector start;
    public final Vector end;
    public final int kind;
    public boolean flagged;

    // Set only by the two-tick constructor, otherwise -1
    public int ticksA;
    public int ticksB;

    public boolean started;
    public boolean finished;
    public int lastIndex;
    public long startTime;
    // Set once the move that used this record was judged; age in ticks; sequence orders records.
    public boolean processed;
    public int age;
    public long sequence;

    public MovementTrack(Vector start, int kind) {
        this(start, kind, false);
    }

    public MovementTrack(Vector start, int kind, boolean flagged) {
        this.start = start.clone();
        // end gets its own copy, so moving end never changes start or the caller's vector.
        this.end = start.clone();
        this.kind = kind;
        this.flagged = flagged;
        this.ticksA = -1;
        this.ticksB = -1;
        this.started = false;
        this.finished = false;
        this.lastIndex = -1;
        this.startTime = System.currentTimeMillis();
    }

    public MovementTrack(Vector start, int ticksA, int ticksB, boolean flagged) {
        this.start = start.clone();
        this.end = start.clone();
        // Tick-based tracks have kind -1; kind-based tracks have both tick fields at -1.
        this.kind = -1;
        this.flagged = flagged;
        this.ticksA = ticksA;
        this.ticksB = ticksB;
        this.started = false;
        this.finished = false;
        this.lastIndex = -1;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * True only after the caller has set both started and finished.
     */
    public boolean isComplete() { return started && finished; }
}
