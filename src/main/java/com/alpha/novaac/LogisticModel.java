package com.alpha.novaac;

/**
 * Logistic-regression model with default weights for the 10-dimensional
 * feature vector produced by {@link MlClassifier#extractFeatures}.
 */
public final class LogisticModel {
    final double bias;
    final double[] weights;

    public LogisticModel(double bias, double[] weights) {
        this.bias = bias;
        // The clone keeps later caller changes out of the model. Null becomes an empty array,
        // which isValid rejects.
        this.weights = weights == null ? new double[0] : weights.clone();
    }

    public boolean isValid() {
        // Requires a finite bias and exactly 10 finite weights, each within ±16.
        if (!Double.isFinite(bias) || Math.abs(bias) > 16.0 || weights.length != 10) return false;
        for (double weight : weights) {
            if (!Double.isFinite(weight) || Math.abs(weight) > 16.0) return false;
        }
        return true;
    }

    /**
     * With all features 0 the probability is sigmoid(−3.1) ≈ 0.043. With all features 1 the sum is
     * 12.2 − 3.1 = 9.1.
     */
    public static LogisticModel defaultModel() {
        return new LogisticModel(
            -3.10,   // bias
            new double[] {
                 1.65,   //  0  yawStd
                 0.75,   //  1  pitStd
                 1.15,   //  2  yawIqr
                 1.60,   //  3  jerk
                 1.45,   //  4  period
                 0.90,   //  5  skew
                 0.70,   //  6  kurt
                 1.10,   //  7  secDiff
                 1.40,   //  8  auto1
                 1.50    //  9  autoPeak
            }
        );
    }
}
