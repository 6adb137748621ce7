// Stand-in for the Bukkit API (org.bukkit.event.block.BlockFadeEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block fades, melts or disappears into the new state. */
public class BlockFadeEvent extends BlockEvent implements Cancellable {
    private final BlockState newState;

    public BlockFadeEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    public BlockState getNewState() {
        return newState;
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
