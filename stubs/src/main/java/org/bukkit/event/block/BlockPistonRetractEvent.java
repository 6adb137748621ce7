// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPistonRetractEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A piston retracts, moving the listed blocks. */
public class BlockPistonRetractEvent extends BlockPistonEvent {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, direction);
        this.blocks = Collections.unmodifiableList(new ArrayList<>(blocks));
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
