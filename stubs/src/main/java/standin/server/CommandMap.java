// Stand-in server (host side): the command map; the plug-in reads its private knownCommands field by reflection.
package standin.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;

public final class CommandMap {
    /** label (and "plugin:label") to command; synchronised on itself, as the plug-in copies it under its monitor. */
    private final Map<String, Command> knownCommands = Collections.synchronizedMap(new LinkedHashMap<>());

    void register(String fallbackPrefix, String label, Command command) {
        String l = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.putIfAbsent(l, command);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + l, command);
    }

    Command get(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    Map<String, Command> snapshot() {
        synchronized (knownCommands) {
            return new LinkedHashMap<>(knownCommands);
        }
    }
}
