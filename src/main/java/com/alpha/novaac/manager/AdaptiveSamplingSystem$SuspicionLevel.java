package com.alpha.novaac.manager;

/**
 * Ordered from least to most suspicious. assessSuspicion assigns levels at 1, 3, 5 and 10 recent
 * violations.
 */
public enum AdaptiveSamplingSystem$SuspicionLevel {
    CLEAN,
    LOW,
    MEDIUM,
    HIGH,
    CONFIRMED
}
