// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFromToEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A liquid flows (or a dragon egg teleports) from the block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.to = toBlock;
    }

    public Block getToBlock() {
        return to;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
