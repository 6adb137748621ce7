/*
 * Carries a reach sample's best distance and whether a clear ray hit the sampled box;
 * Double.MAX_VALUE marks no usable distance, which invalid() builds and valid() tests.
 */
package com.alpha.novaac.bedrock;

/**
 * Best-effort combat sample used by Bedrock reach compensation.
 */
final class BedrockCombatResult {
    final double bestDistance;
    final boolean raycastHit;

    BedrockCombatResult(double bestDistance, boolean raycastHit) {
        this.bestDistance = bestDistance;
        this.raycastHit = raycastHit;
    }

    final boolean valid() {
        return bestDistance != Double.MAX_VALUE;
    }

    static BedrockCombatResult invalid() {
        return new BedrockCombatResult(Double.MAX_VALUE, false);
    }
}
