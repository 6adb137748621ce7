// Stand-in for the Bukkit API (org.bukkit.command.CommandExecutor): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
