/*
 * Holds an immutable pair of a score and a reliability flag. Double.MAX_VALUE serves as the
 * invalid marker, so isValid is false for invalid() and for any score equal to that value.
 */
package com.alpha.novaac;

final class ScoreResult {
    final double score;
    final boolean reliable;

    ScoreResult(double score, boolean reliable) {
        this.score = score;
        this.reliable = reliable;
    }

    boolean isValid() {
        return score != Double.MAX_VALUE;
    }

    static ScoreResult invalid() {
        return new ScoreResult(Double.MAX_VALUE, false);
    }
}
