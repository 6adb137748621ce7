// Stand-in for the Bukkit API (org.bukkit.event.Event): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event;

/** Base of all events. The stand-in server dispatches by the handler method's parameter type. */
public abstract class Event {
    protected Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
