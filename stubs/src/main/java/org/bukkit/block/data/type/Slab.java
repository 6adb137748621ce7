// Stand-in for the Bukkit API (org.bukkit.block.data.type.Slab): only the members the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {

    Type getType();

    /** BOTTOM is not named by the plug-in but is the state of an ordinary placed slab. */
    enum Type {
        TOP,
        BOTTOM,
        DOUBLE
    }
}
