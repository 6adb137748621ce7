package com.alpha.novaac.movement;

/**
 * evaluateExemption itself constructs every reason here except NONE.
 */
public enum MovementExemptionManager$Reason {
    NONE,
    INVALID,
    GAME_MODE,
    TELEPORT,
    VEHICLE,
    SPECIAL_MOVEMENT,
    POTION,
    NETWORK,
    EXTERNAL_PLUGIN,
    EXPLOSION,
    ENVIRONMENT
}
