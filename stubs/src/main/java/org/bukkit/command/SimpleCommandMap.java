// Stand-in for the Bukkit API (org.bukkit.command.SimpleCommandMap): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The base of a server's command map; the server's own map is a subclass, as on a real server. */
public class SimpleCommandMap {
    /** label (and "plugin:label") to command; kept in registration order and synchronised on itself. */
    protected final Map<String, Command> knownCommands = Collections.synchronizedMap(new LinkedHashMap<>());
}
