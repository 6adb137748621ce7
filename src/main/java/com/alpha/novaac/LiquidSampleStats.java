/*
 * Counts and liquid fraction from one 30-point liquid sample.
 */
package com.alpha.novaac;

final class LiquidSampleStats {
    int liquidSamples;
    int lavaSamples;
    int bubbleSamples;
    int totalSamples;
    double liquidRatio;
}
