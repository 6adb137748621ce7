package com.alpha.novaac;

/**
 * Counts of one timeline window, built by PacketCorrelationTimeline.summarize.
 */
public final class ClickWindow {
    private final int moves;
    private final int animations;
    private final int attacks;
    private final int attacksWithoutAnimation;
    private final int rapidMoves;
    private final int delayedMoves;
    private final double variance;
    private final long firstAnimation;
    private final long firstAttack;

    public ClickWindow(int moves, int animations, int attacks, int attacksWithoutAnimation, int rapidMoves,
                       int delayedMoves, double variance, long firstAnimation, long firstAttack) {
        this.moves = moves;
        this.animations = animations;
        this.attacks = attacks;
        this.attacksWithoutAnimation = attacksWithoutAnimation;
        this.rapidMoves = rapidMoves;
        this.delayedMoves = delayedMoves;
        this.variance = variance;
        this.firstAnimation = firstAnimation;
        this.firstAttack = firstAttack;
    }

    /**
     * True when the newest animation or attack of the window is at most ms old. A window with
     * neither is never within.
     */
    public boolean isWithin(long now, long ms) {
        long newest = Math.max(firstAnimation, firstAttack);
        return newest > 0L && now - newest <= ms;
    }

    public int sampleCount() {
        return moves;
    }

    /** Moves that came more than 150 ms after the previous one. */
    public int cadenceHits() {
        return delayedMoves;
    }

    /** Attacks with no animation up to 500 ms before them. */
    public int orderHits() {
        return attacksWithoutAnimation;
    }

    public int clicks() {
        return animations;
    }

    /** Moves that came less than 5 ms after the previous one. */
    public int bursts() {
        return rapidMoves;
    }
}
