package com.alpha.novaac;

/**
 * Outcome of PathPredictor.simulatePath: the best average cost per step, the number of steps
 * scored and the number of candidates evaluated.
 */
public final class PathResult {
    private static final PathResult EMPTY = new PathResult(0.0D, 0, 0);

    private final double deviation;
    private final int depth;
    private final int branches;

    public PathResult(double deviation, int depth, int branches) {
        this.deviation = deviation;
        this.depth = depth;
        this.branches = branches;
    }

    /**
     * No path was scored. The depth of 0 keeps callers from using the deviation.
     */
    public static PathResult empty() {
        return EMPTY;
    }

    public double getDeviation() {
        return deviation;
    }

    public int getDepth() {
        return depth;
    }

    public int getBranches() {
        return branches;
    }
}
