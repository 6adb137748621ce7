package com.alpha.novaac;

/**
 * One cached block lookup of MovementCheckListener: the boolean result and when it was stored.
 */
record CacheEntry(boolean value, long timestamp) {

    boolean getResult() {
        return value;
    }

    long getTimestamp() {
        return timestamp;
    }
}
