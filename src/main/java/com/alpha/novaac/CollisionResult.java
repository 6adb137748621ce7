package com.alpha.novaac;

/**
 * Outcome of CollisionUtil.resolveMovement: the position reached (hitX/Y/Z), what stopped the
 * move, and the part of the requested delta removed by collisions on each axis.
 */
public final class CollisionResult {
    public final double hitX;
    public final double hitY;
    public final double hitZ;
    /** A horizontal move was clipped by a wall. */
    public final boolean wallHit;
    /** The vertical move was clipped, upward or downward. */
    public final boolean blockedY;
    /** The box ends standing on a block, or was stopped falling. */
    public final boolean groundHit;
    /** The box stepped up onto a block. */
    public final boolean landing;
    /** An upward move hit a ceiling. */
    public final boolean headHit;
    public final double clippedX;
    public final double clippedY;
    public final double clippedZ;

    public CollisionResult(double x, double y, double z, boolean blockedHorizontal, boolean blockedY,
            boolean onGround, boolean steppedUp, boolean hitCeiling,
            double clippedX, double clippedY, double clippedZ) {
        this.hitX = x;
        this.hitY = y;
        this.hitZ = z;
        this.wallHit = blockedHorizontal;
        this.blockedY = blockedY;
        this.groundHit = onGround;
        this.landing = steppedUp;
        this.headHit = hitCeiling;
        this.clippedX = clippedX;
        this.clippedY = clippedY;
        this.clippedZ = clippedZ;
    }
}
