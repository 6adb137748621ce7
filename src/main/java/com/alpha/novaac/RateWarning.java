package com.alpha.novaac;

/**
 * What AttackRateLimiter reports when it raises the damage reduction: hits in the last second,
 * the smoothed attack rate and the new reduction share.
 */
final class RateWarning {
    final int tps;
    final double averageTps;
    final double reduction;

    RateWarning(int tps, double averageTps, double reduction) {
        this.tps = tps;
        this.averageTps = averageTps;
        this.reduction = reduction;
    }
}
