package com.alpha.novaac;

/**
 * Result of MitigationCalculator.assess: the overall cheat probability, its four parts (each 0..1)
 * and the tier name (CLEAN, WATCH, FAST or PRO).
 */
public final class CombatProbability {
    private final double overall;
    private final double combat;
    private final double movement;
    private final double packet;
    private final double world;
    private final String tier;

    public CombatProbability(double overall, double combat, double movement, double packet, double world, String tier) {
        this.overall = overall;
        this.combat = combat;
        this.movement = movement;
        this.packet = packet;
        this.world = world;
        this.tier = tier;
    }

    public double getOverall() { return overall; }
    public double getCombat() { return combat; }
    public double getMovement() { return movement; }
    public double getPacket() { return packet; }
    public double getWorld() { return world; }
    public String getTier() { return tier; }

    // SoftMitigation and SuspicionTracker read the overall value under these names.
    public double getProbability() { return overall; }
    public double getScore() { return overall; }
}
