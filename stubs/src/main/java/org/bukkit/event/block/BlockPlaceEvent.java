// Stand-in for the Bukkit API (org.bukkit.event.block.BlockPlaceEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places a block against another; cancelling undoes the placement. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Block placedAgainst;
    private final Player player;

    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, Player player) {
        super(placedBlock);
        this.placedAgainst = placedAgainst;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public Block getBlockAgainst() {
        return placedAgainst;
    }

    public Player getPlayer() {
        return player;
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
