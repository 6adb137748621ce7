// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPhysicsEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block is updated by physics. */
public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    public BlockPhysicsEvent(Block block) {
        super(block);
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
