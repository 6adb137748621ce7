/*
 * Keeps two separate violation counters for one player's interactions, one for ghost hits and one
 * for reach. Each counter is raised by its record method and lowered by one by its decay method.
 * Decay never takes a counter below zero.
 */
package com.alpha.novaac.checks.block;

class InteractTracker {
    private int ghostViolations = 0;
    private int reachViolations = 0;

    void recordGhostViolation() {
        ghostViolations++;
    }

    int getGhostViolations() {
        return ghostViolations;
    }

    void decayGhost() {
        if (ghostViolations > 0) {
            ghostViolations--;
        }
    }

    void recordReachViolation() {
        reachViolations++;
    }

    int getReachViolations() {
        return reachViolations;
    }

    void decayReach() {
        if (reachViolations > 0) {
            reachViolations--;
        }
    }
}
