// Stand-in for the Bukkit API (org.bukkit.event.block.Action): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.block;

/** What a PlayerInteractEvent was. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR
}
