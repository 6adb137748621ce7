/*
 * Holds the time of one move event in milliseconds, stored by MoveHistory.
 */
package com.alpha.novaac;

class MoveRecord {
    final long timestamp;

    MoveRecord(long timestamp) {
        this.timestamp = timestamp;
    }
}
