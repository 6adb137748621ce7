package com.alpha.novaac.ensemble;

/**
 * GENERIC is the fallback for unmatched names and for calls without player data.
 */
public enum HybridEnsembleGate$Domain {
    MOVEMENT,
    COMBAT,
    WORLD,
    PACKET,
    BEDROCK,
    GENERIC
}
