// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPistonEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston (the event's block) moves in a direction. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public BlockFace getDirection() {
        return direction;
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
