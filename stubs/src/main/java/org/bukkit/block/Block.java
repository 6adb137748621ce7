// Stand-in for the Bukkit API (org.bukkit.block.Block): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/**
 * Declares only the block reads, plus setType, that the plug-in calls.
 */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    Block getRelative(BlockFace face);

    byte getLightLevel();

    boolean isLiquid();

    boolean isPassable();

    BoundingBox getBoundingBox();

    VoxelShape getCollisionShape();
}
