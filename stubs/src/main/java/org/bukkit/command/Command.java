// Stand-in for the Bukkit API (org.bukkit.command.Command): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

import java.util.List;

/** A named command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Command name cannot be empty");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command; returns whether it was handled successfully. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
