package com.alpha.novaac;

/**
 * One beam-search candidate in PathPredictor: the horizontal velocity reached, the accumulated
 * error, and the sprint and sneak flags that produced it.
 */
public final class PathNode {
    public final double x;
    public final double z;
    public final double cost;
    public final boolean sprinting;
    public final boolean sneaking;

    public PathNode(double x, double z, double cost, boolean sprinting, boolean sneaking) {
        this.x = x;
        this.z = z;
        this.cost = cost;
        this.sprinting = sprinting;
        this.sneaking = sneaking;
    }
}
