// Stand-in for the Bukkit API (org.bukkit.event.block.BlockRedstoneEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** The redstone current of a block changes; handlers may change the new current. */
public class BlockRedstoneEvent extends BlockEvent {
    private int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }
}
