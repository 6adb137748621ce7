package com.alpha.novaac;

/**
 * Inputs of SpeedCalculator.maxSpeed. The frictions are ground factors (block friction times
 * 0.91): friction for the block under the destination, previousFriction for the one under the
 * start.
 */
public final class SpeedParams {
    public final double lastMotion;
    public final double previousFriction;
    public final double friction;
    public final double movementSpeed;
    public final boolean sprinting;
    /** Widens the limit, e.g. after a recent velocity. */
    public final boolean addTolerance;
    /** The sprint state may not match the client's, so both states are tried. */
    public final boolean sprintUncertain;

    public SpeedParams(double lastMotion, double previousFriction, double friction, double movementSpeed,
            boolean sprinting, boolean addTolerance, boolean sprintUncertain) {
        this.lastMotion = lastMotion;
        this.previousFriction = previousFriction;
        this.friction = friction;
        this.movementSpeed = movementSpeed;
        this.sprinting = sprinting;
        this.addTolerance = addTolerance;
        this.sprintUncertain = sprintUncertain;
    }
}
