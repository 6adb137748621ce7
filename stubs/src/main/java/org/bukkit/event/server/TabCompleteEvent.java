// Stand-in for the Bukkit API (org.bukkit.event.server.TabCompleteEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Completions for a partly typed command line (buffer); handlers may replace them. */
public class TabCompleteEvent extends Event implements Cancellable {
    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;

    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        if (sender == null || buffer == null || completions == null) {
            throw new IllegalArgumentException("sender, buffer and completions cannot be null");
        }
        this.sender = sender;
        this.buffer = buffer;
        this.completions = new ArrayList<>(completions);
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        if (completions == null) {
            throw new IllegalArgumentException("Completions cannot be null");
        }
        this.completions = completions;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
