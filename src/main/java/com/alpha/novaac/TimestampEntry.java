/*
 * Immutable holder for one click time in milliseconds, kept by InteractionHistory.
 */
package com.alpha.novaac;

class TimestampEntry {
    final long timestamp;
    TimestampEntry(long timestamp) { this.timestamp = timestamp; }
}
