// Stand-in for the Bukkit API (org.bukkit.event.EventHandler): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Listener method (one Event parameter) as an event handler. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true the handler is skipped for events already cancelled. */
    boolean ignoreCancelled() default false;
}
