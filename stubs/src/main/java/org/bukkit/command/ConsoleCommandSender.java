// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
