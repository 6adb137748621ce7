// Stand-in for the Bukkit API (org.bukkit.event.block.BlockExpEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block event that may drop experience (the amount is not modelled here). */
public class BlockExpEvent extends BlockEvent {
    public BlockExpEvent(Block block) {
        super(block);
    }
}
