// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
}
