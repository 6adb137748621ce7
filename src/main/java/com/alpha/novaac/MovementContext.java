package com.alpha.novaac;

/**
 * Client profile of one player, built by ClientVersionResolver.resolve: how far movement and
 * reach limits stretch for the client's version, and whether the client is left out of the
 * timing checks.
 */
public class MovementContext {
    /** Factor on speed limits (the physics tolerance). */
    public final double speedMultiplier;
    /** Blocks added to the reach limit (the modernization risk). */
    public final double reachBonus;
    /** Modern clients: velocity is judged with the tight tolerance. */
    public final boolean fastMode;
    /** Special clients send batched moves, so the blink check leaves them out. */
    public final boolean exempt;

    public MovementContext(String version, boolean special, boolean legacy, boolean modern, double physicsTolerance,
            double modernizationRisk, double noiseTolerance, double clientProfileWeight) {
        this.speedMultiplier = physicsTolerance;
        this.reachBonus = modernizationRisk;
        this.fastMode = modern && !special && !legacy;
        this.exempt = special;
    }
}
