package com.alpha.novaac.predict;

/**
 * predictNextMotion handles NORMAL, ELYTRA and VEHICLE through the same default branch.
 */
public enum MovementPredictor$PredictionMode {
    NORMAL,
    WATER,
    LAVA,
    ELYTRA,
    VEHICLE
}
