// Stand-in for the Bukkit API (org.bukkit.util.VoxelShape): only the members the plug-in calls.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {

    /** The boxes making up the shape, relative to the block's position. */
    Collection<BoundingBox> getBoundingBoxes();

    default boolean overlaps(BoundingBox other) {
        for (BoundingBox box : getBoundingBoxes()) {
            if (box.overlaps(other)) return true;
        }
        return false;
    }
}
