// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml, run by its executor. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        if (owner == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Calls the executor; false when the plugin is disabled or there is no executor. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, label, args);
    }

    /**
     * Asks the tab completer (or the executor when it also completes); when it answers null,
     * completes online player names matching the last argument.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        TabCompleter tc = completer != null ? completer
                : (executor instanceof TabCompleter ? (TabCompleter) executor : null);
        if (tc != null && owningPlugin.isEnabled()) {
            result = tc.onTabComplete(sender, this, alias, args);
        }
        if (result != null) {
            return result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        if (Bukkit.getServer() != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }
}
