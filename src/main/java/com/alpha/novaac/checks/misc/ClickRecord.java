/*
 * Holds the time, in milliseconds, of one inventory click.
 */
package com.alpha.novaac.checks.misc;

class ClickRecord {
    final long timestamp;

    ClickRecord(long timestamp) {
        this.timestamp = timestamp;
    }
}
