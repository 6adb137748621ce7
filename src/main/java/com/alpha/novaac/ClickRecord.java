/*
 * Holds the time of one inventory click in milliseconds, stored by ClickHistory.
 */
package com.alpha.novaac;

class ClickRecord {
    final long timestamp;

    ClickRecord(long timestamp) {
        this.timestamp = timestamp;
    }
}
