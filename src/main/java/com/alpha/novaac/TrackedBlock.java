package com.alpha.novaac;

import org.bukkit.Material;

/**
 * A material together with the time it was recorded.
 */
class TrackedBlock {

    final Material material;
    final long createdAt;

    TrackedBlock(Material material) {
        this.material  = material;
        // Wall-clock time, so changing the system clock shifts when the block expires.
        this.createdAt = System.currentTimeMillis();
    }

    boolean isExpired() {
        // Expires after 35 seconds
        long ageMs = System.currentTimeMillis() - createdAt;
        // Strictly greater, so a block exactly 35,000 ms old is not yet expired.
        return ageMs > 35_000L;
    }
}
