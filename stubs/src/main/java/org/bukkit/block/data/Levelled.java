// Stand-in for the Bukkit API (org.bukkit.block.data.Levelled): only the members the plug-in calls.
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    int getLevel();
}
