// Stand-in server (host side): the command map; the plug-in reads the knownCommands field it inherits by reflection.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;

/** As on a real server, a subclass of SimpleCommandMap, which holds the protected knownCommands. */
public final class CommandMap extends SimpleCommandMap {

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
