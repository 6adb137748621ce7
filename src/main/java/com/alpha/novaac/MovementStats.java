/*
 * Provides static range tests and small statistics over the first count entries of a sample array.
 * These are used to judge whether a series of values sits inside fixed bounds or stays nearly
 * constant.
 */
package com.alpha.novaac;

public final class MovementStats
{
    public static final double MIN_RANGE_LOW = 0.22;
    public static final double MIN_RANGE_MID = 0.3;
    public static final double MIN_RANGE_HIGH = 0.55;
    public static final double MAX_RANGE = 1.5;
    public static final double STABLE_RANGE = 0.07;
    public static final double MIN_MEAN = 0.28;

    private MovementStats() {}

    public static boolean isInLowRange(double value)
    {
        return (value >= MIN_RANGE_LOW && value <= MAX_RANGE);
    }

    public static boolean isInMidRange(double value)
    {
        return (value >= MIN_RANGE_MID && value <= MAX_RANGE);
    }

    public static boolean isInHighRange(double value)
    {
        return (value >= MIN_RANGE_HIGH && value <= MAX_RANGE);
    }

    /**
     * Returns positive infinity for null input or fewer than two samples, so the stability tests
     * fail rather than pass on too little data; {0.30, 0.35, 0.32} with count 3 gives 0.05.
     */
    public static double rangeOf(double[] values, int count)
    {
        if(values == null || count < 2) return Double.POSITIVE_INFINITY;
        double min = values[0], max = values[0];
        for(int i = 1; i < count; i++)
        {
            double v = values[i];
            if(v < min) min = v;
            if(v > max) max = v;
        }
        return max - min;
    }

    public static boolean isStable(double[] values, int count)
    {
        // Needs three samples; the example range of 0.05 is within 0.07, so that series counts as
        // stable.
        return count >= 3 && rangeOf(values, count) <= STABLE_RANGE;
    }

    public static double mean(double[] values, int count)
    {
        // Null or a non-positive count gives 0.0 instead of dividing by zero.
        if(values == null || count <= 0) return 0.0;
        double sum = 0.0;
        for(int i = 0; i < count; i++) sum += values[i];
        return sum / count;
    }

    public static boolean isStableHigh(double[] values, int count)
    {
        // Adds a fourth-sample minimum and a mean floor: {0.30, 0.31, 0.32, 0.33} has range 0.03
        // and mean 0.315, so it passes, while the same spread around 0.1 fails.
        return count >= 4 && rangeOf(values, count) <= STABLE_RANGE && mean(values, count) >= MIN_MEAN;
    }
}
