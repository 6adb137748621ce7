// Stand-in for the Bukkit API (org.bukkit.util.RayTraceResult): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Where a ray hit, and the block it hit when it was traced through a world. */
public class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition) {
        this(hitPosition, null, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        if (hitPosition == null) {
            throw new IllegalArgumentException("Hit position is null!");
        }
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    @Override
    public String toString() {
        return "RayTraceResult{hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", face=" + hitBlockFace + "}";
    }
}
