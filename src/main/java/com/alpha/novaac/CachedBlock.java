package com.alpha.novaac;

import org.bukkit.Material;

/**
 * Stores cached block with material and timestamp.
 * Used for fast O(1) block lookups with TTL expiration.
 */
class CachedBlock {
    final Material material;
    final long timestamp;

    CachedBlock(Material material) {
        this.material = material;
        // The age is measured from construction. Replacing the entry with updateBlock restarts it.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Check if this cached block has expired (older than 15 seconds).
     * @return true if entry is expired
     */
    boolean isExpired() {
        // This uses the same 15 s limit as BlockCache.cleanup().
        return System.currentTimeMillis() - timestamp > 15000L;
    }

    /**
     * Check if this cached block is stale (older than 35 seconds).
     * @return true if entry is stale
     */
    boolean isStale() {
        return System.currentTimeMillis() - timestamp > 35000L;
    }
}
