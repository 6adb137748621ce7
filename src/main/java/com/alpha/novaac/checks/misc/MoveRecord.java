/*
 * Holds the time, in milliseconds, of one move event.
 */
package com.alpha.novaac.checks.misc;

class MoveRecord {
    final long timestamp;

    MoveRecord(long timestamp) {
        this.timestamp = timestamp;
    }
}
