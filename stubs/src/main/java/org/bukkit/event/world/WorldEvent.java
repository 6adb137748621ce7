// Stand-in for the Bukkit API (org.bukkit.event.world.WorldEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.world;

import org.bukkit.event.Event;

/** An event about a world. */
public abstract class WorldEvent extends Event {
    protected WorldEvent() {
    }
}
