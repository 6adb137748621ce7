// Stand-in for the Bukkit API (org.bukkit.block.data.BlockData): only the members the plug-in calls.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {

    /** E.g. "minecraft:stone_slab[type=top]". */
    String getAsString();
}
