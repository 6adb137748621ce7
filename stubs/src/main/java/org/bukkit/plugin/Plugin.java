// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
