/*
 * Immutable pair binding a packed chunk key to its cached column, so both are read together.
 */
package com.alpha.novaac;

final class ChunkCacheEntry {
    final long key;
    final ChunkColumn chunk;

    ChunkCacheEntry(long key, ChunkColumn chunk) {
        this.key = key;
        this.chunk = chunk;
    }
}
