// Stand-in for the Bukkit API (org.bukkit.util.VoxelShape): only the members the plug-in calls.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {

    /** The boxes making up the shape, in world coordinates. */
    Collection<BoundingBox> getBoundingBoxes();
}
