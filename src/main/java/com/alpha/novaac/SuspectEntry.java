package com.alpha.novaac;

import java.util.UUID;

/**
 * One row of the suspects list: an online player and the latest suspicion score (0 to 1).
 */
public final class SuspectEntry {
    private final String name;
    private final UUID uuid;
    private final double score;

    public SuspectEntry(String name, UUID uuid, double score) {
        this.name = name;
        this.uuid = uuid;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }
}
