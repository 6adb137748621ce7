/*
 * Listens to typed commands, tab completion and the command list sent to clients, and hides plugin
 * and anticheat command names from players who are not staff-exempt. Each handler rebuilds the
 * loaded plugin names and the keyword-matched command labels, then asks shouldHideCommand about
 * each name. A hidden command is cancelled and answered with a fake unknown-command message. It
 * may also alert staff, throttled per player, and it sets three strikes so that the player's next
 * three allowed commands are appended to that player's probe log. Alert times and strikes live in
 * concurrent maps keyed by player UUID.
 */
package com.alpha.novaac;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;

/**
 * Hides plugin commands from non-exempt players, alerts staff about probing
 * attempts and logs them together with the commands that follow.
 */
public final class PluginCommandHider implements Listener {

    /**
     * Matched exactly against a command's first word or its namespace; any match hides the
     * command.
     */
    private static final Set<String> hiddenVanillaCommands = new HashSet<>(Arrays.asList(
            "plugins", "pl", "bukkit:plugins", "bukkit:pl",
            "about", "bukkit:about",
            "version", "ver", "bukkit:version", "bukkit:ver",
            "?", "bukkit:?",
            "server", "cplugins", ".server",
            "help", "bukkit:help",
            "icanhasbukkit",
            "paper", "paper:paper",
            "spigot", "spigot:spigot"
    ));

    /**
     * A base or namespace found here is always hidden, and isAnticheatCommand also checks the part
     * after a colon to label the attempt as a honeypot hit.
     */
    private static final Set<String> anticheatCommands = new HashSet<>(Arrays.asList(
            "vulcan", "matrix", "ncp", "nocheatplus", "nocheat", "grim",
            "grimac", "spartan", "themis", "intave", "polar", "verus",
            "karhu", "negativity", "aac", "anticheatreloaded",
            "lightanticheat", "watchcat", "kauri", "wraith",
            "godseye", "horizon", "hawk", "reflex", "overflow"
    ));

    /**
     * These are substrings, not whole words, so a label such as 'xchecks' matches 'checks'.
     */
    private static final List<String> anticheatKeywords = Arrays.asList(
            "novaac", "nova", "anticheat", "checks", "spark"
    );

    private final Main plugin;
    /**
     * Formats the timestamp at the start of each probe log line.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Time in ms of the last staff alert per player, used to throttle alerts.
     */
    private final Map<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();
    /**
     * Follow-up commands still to log per player; each hidden command sets this to 3 and each
     * allowed command counts it down.
     */
    private final Map<UUID, Integer> strikes = new ConcurrentHashMap<>();

    public PluginCommandHider(Main plugin, SimpleDateFormat dateFormat) {
        this.plugin = plugin;
        this.dateFormat = dateFormat;
    }

    /**
     * LOWEST runs before other listeners, so the command is cancelled before they act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.anticheatEnabled || !plugin.isCheckEnabled("misc", "pluginhider")) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.isStaffExempt(player)) {
            return;
        }

        String rawCmd = event.getMessage().toLowerCase().trim();
        // Tested before the slash is stripped, so only a message that begins with '.server'
        // matches.
        boolean isServerProbe = rawCmd.startsWith(".server");
        // For '/Ver foo' this gives 'ver'; a message without a slash keeps its first word.
        String baseCmd = rawCmd.startsWith("/")
                ? rawCmd.substring(1).split(" ")[0]
                : rawCmd.split(" ")[0];

        boolean isAC = isAnticheatCommand(baseCmd);
        Set<String> loadedPlugins = loadPluginNames();
        Set<String> hiddenKnownCommands = collectHiddenCommands(loadedPlugins);
        boolean shouldHide = isAC || isServerProbe
                || shouldHideCommand(baseCmd, loadedPlugins, hiddenKnownCommands);

        // Only allowed commands use up strikes; a hidden command resets the count to 3 through
        // flagHoneypot instead.
        if (!shouldHide) {
            escalateStrike(player, event.getMessage());
        }

        if (shouldHide) {
            // The cancelled command gets a fake unknown-command reply, so the player cannot tell
            // that it exists.
            event.setCancelled(true);
            alertIfDue(player, event.getMessage(), isAC);
            // Logging does not depend on the alert throttle, so every hidden attempt is written to
            // the file.
            flagHoneypot(player, event.getMessage(), isAC);
            player.sendMessage(plugin.getPrefix()
                    + " \u00a78\u00bb \u00a7cUnknown command. Type \"/help\" for help.");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTabComplete(TabCompleteEvent event) {
        if (!plugin.anticheatEnabled || !plugin.isCheckEnabled("misc", "pluginhider")) {
            return;
        }
        if (!(event.getSender() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getSender();
        if (plugin.isStaffExempt(player)) {
            return;
        }

        // A null buffer is treated as empty.
        String buffer = event.getBuffer() == null ? "" : event.getBuffer().toLowerCase().trim();

        // A bare slash or an empty buffer gets no suggestions at all and raises no alert.
        if (buffer.equals("/") || buffer.isEmpty()) {
            event.setCompletions(new ArrayList<>());
            return;
        }

        List<String> completions = new ArrayList<>(event.getCompletions());
        Set<String> loadedPlugins = loadPluginNames();
        Set<String> hiddenKnownCommands = collectHiddenCommands(loadedPlugins);
        completions.removeIf(name -> shouldHideCommand(name, loadedPlugins, hiddenKnownCommands));

        // This is a prefix test, so '/ver' and '/version x' both count.
        boolean vanillaPluginAttempt = hiddenVanillaCommands.stream()
                .anyMatch(cmd -> buffer.startsWith("/" + cmd) || buffer.equals("/" + cmd));
        // This is stricter than the vanilla test: the buffer must be exactly '/name' or '/name '
        // followed by more, so a longer word that only starts with a listed name does not count.
        boolean knownAnticheatAttempt = anticheatCommands.stream()
                .anyMatch(cmd -> buffer.equals("/" + cmd) || buffer.startsWith("/" + cmd + " "));
        // Tested on the filtered list, so only suggestions that survived filtering can trigger it.
        boolean hasAnticheatKeyword = completions.stream()
                .anyMatch(name -> anticheatKeywords.stream()
                        .anyMatch(kw -> name.toLowerCase().contains(kw)));

        if (hasAnticheatKeyword || vanillaPluginAttempt || knownAnticheatAttempt) {
            // Passes the original buffer, not the lowercased one; the anticheat flag picks the
            // alert label.
            alertIfDue(player, event.getBuffer(), knownAnticheatAttempt);
        }

        event.setCompletions(completions);
    }

    /**
     * HIGHEST runs after other listeners have edited the list, so names they add are filtered too.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        if (!plugin.anticheatEnabled || !plugin.isCheckEnabled("misc", "pluginhider")) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.isStaffExempt(player)) {
            return;
        }

        Set<String> loadedPlugins = loadPluginNames();
        Set<String> hiddenKnownCommands = collectHiddenCommands(loadedPlugins);
        // Hidden names are removed from the command list sent to the client, so they never appear
        // in its suggestions.
        event.getCommands().removeIf(name -> shouldHideCommand(name, loadedPlugins, hiddenKnownCommands));
    }

    /**
     * Names are lowercased to match the lowercased command text, and the set is rebuilt on every
     * event.
     */
    private Set<String> loadPluginNames() {
        Set<String> pluginNames = new HashSet<>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            pluginNames.add(p.getName().toLowerCase());
        }
        return pluginNames;
    }

    /**
     * Collects a label if its command belongs to a loaded plugin whose name contains a keyword, or
     * if the label itself contains one. Other plugins' labels are left to the other rules in
     * shouldHideCommand.
     */
    private Set<String> collectHiddenCommands(Set<String> loadedPlugins) {
        Set<String> hidden = new HashSet<>();
        Map<String, Command> commandMap = getKnownCommands();
        for (Map.Entry<String, Command> entry : commandMap.entrySet()) {
            String label = entry.getKey().toLowerCase();
            Command command = entry.getValue();
            // Commands that do not belong to a plugin keep an empty name, which isPluginCommand
            // rejects.
            String pluginName = "";
            if (command instanceof PluginCommand) {
                pluginName = ((PluginCommand) command).getPlugin().getName().toLowerCase();
            }
            if (!isPluginCommand(pluginName, loadedPlugins) && !containsAnticheatKeyword(label)) {
                continue;
            }
            hidden.add(label);
        }
        return hidden;
    }

    private Map<String, Command> getKnownCommands() {
        try {
            // Looked up by reflection on the server's runtime class.
            Object commandMap = Bukkit.getServer().getClass()
                    .getMethod("getCommandMap")
                    .invoke(Bukkit.getServer());
            // A server's map subclasses SimpleCommandMap, which declares the field.
            Class<?> owner = commandMap instanceof SimpleCommandMap ? SimpleCommandMap.class : commandMap.getClass();
            // knownCommands is not public, so it is read by reflection with access forced on.
            Field knownCommandsField = owner.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            Object mapObj = knownCommandsField.get(commandMap);
            if (mapObj instanceof Map) {
                // Snapshot under the map's monitor so the copy can be iterated safely.
                Map<?, ?> live = (Map<?, ?>) mapObj;
                synchronized (live) {
                    return new LinkedHashMap<>((Map<String, Command>) live);
                }
            }
        } catch (ReflectiveOperationException | ConcurrentModificationException ignored) {
        }
        // On any reflective failure or concurrent change this returns an empty map, and only the
        // name-based rules apply.
        return Collections.emptyMap();
    }

    /**
     * Checks run in this order: empty means shown; a listed vanilla or anticheat name in the base
     * or namespace means hidden; any namespace other than 'minecraft' means hidden; a plugin name
     * or collected label means hidden; otherwise the name is hidden only if a keyword appears. For
     * example, 'foo:home' is hidden by its namespace, while 'minecraft:tp' goes on to the later
     * checks.
     */
    private boolean shouldHideCommand(String command, Set<String> loadedPlugins, Set<String> hiddenKnownCommands) {
        String normalized = command == null ? "" : command.toLowerCase().trim();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.isEmpty()) {
            return false;
        }

        String base = normalized.split(" ")[0];
        // The namespace stays empty when there is no colon.
        String namespace = base.contains(":") ? base.substring(0, base.indexOf(':')) : "";
        boolean bareAnticheatCommand = anticheatCommands.contains(base) || anticheatCommands.contains(namespace);

        if (hiddenVanillaCommands.contains(base) || hiddenVanillaCommands.contains(namespace) || bareAnticheatCommand) {
            return true;
        }

        // Any plugin-namespaced label such as 'foo:bar' is hidden outright.
        if (!namespace.isEmpty() && !"minecraft".equals(namespace)) {
            return true;
        }

        if (loadedPlugins.contains(base) || loadedPlugins.contains(namespace) || hiddenKnownCommands.contains(base)) {
            return true;
        }

        return containsAnticheatKeyword(base) || containsAnticheatKeyword(namespace);
    }

    /**
     * True only for a loaded plugin whose name also contains a keyword; being loaded alone is not
     * enough.
     */
    private boolean isPluginCommand(String pluginName, Set<String> loadedPlugins) {
        if (pluginName == null || pluginName.isEmpty()) {
            return false;
        }
        if (loadedPlugins.contains(pluginName) && containsAnticheatKeyword(pluginName)) {
            return true;
        }
        return false;
    }

    /**
     * A plain substring test; callers lowercase the text first, because the keywords are
     * lowercase.
     */
    private boolean containsAnticheatKeyword(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String keyword : anticheatKeywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAnticheatCommand(String rawCmd) {
        String normalized = rawCmd == null ? "" : rawCmd.toLowerCase().trim();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        String base = normalized.split(" ")[0];
        String namespace = base.contains(":") ? base.substring(0, base.indexOf(':')) : "";
        // For 'x:name' this gives 'name'; without a colon it is the whole base.
        String pluginOnly = base.contains(":") ? base.substring(base.indexOf(':') + 1) : base;
        return anticheatCommands.contains(base)
                || anticheatCommands.contains(namespace)
                || anticheatCommands.contains(pluginOnly);
    }

    /**
     * Resets the follow-up budget to 3 on every hidden command, then logs it as 'honeypot' for
     * anticheat names or 'probe' otherwise.
     */
    private void flagHoneypot(Player player, String command, boolean anticheat) {
        strikes.put(player.getUniqueId(), 3);
        logProbe(player, anticheat ? "honeypot" : "probe", command);
    }

    private void escalateStrike(Player player, String command) {
        UUID uuid = player.getUniqueId();
        Integer currentStrikes = strikes.get(uuid);
        if (currentStrikes == null || currentStrikes <= 0) {
            return;
        }

        // Labels follow-ups by position: 3 strikes give 'command-1', 2 give 'command-2' and 1
        // gives 'command-3'.
        logProbe(player, "command-" + (4 - currentStrikes), command);

        // The third follow-up clears the entry, so later commands are not logged.
        if (currentStrikes <= 1) {
            strikes.remove(uuid);
            return;
        }

        strikes.put(uuid, currentStrikes - 1);
    }

    private void alertIfDue(Player player, String rawCommand, boolean anticheat) {
        long now = System.currentTimeMillis();
        Long lastAlertTime = lastAlertTimes.get(player.getUniqueId());
        // The window is inclusive: an attempt 10 000 ms after the last alert is still suppressed,
        // and one at 10 001 ms alerts. Suppressed attempts do not move the window.
        if (lastAlertTime != null && now - lastAlertTime <= 10_000L) {
            return;
        }
        lastAlertTimes.put(player.getUniqueId(), now);
        broadcastAlert(player, rawCommand, anticheat);
    }

    private void logProbe(Player player, String probeType, String command) {
        // Each character outside the allowed set becomes an underscore, so 'a b/c' becomes
        // 'a_b_c'.
        String safeName = player.getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        File folder = new File(plugin.getDataFolder(), "plugin_probe_logs");
        // If the folder cannot be created, only a warning is logged and the entry is lost.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("[NovaAC] Failed to create plugin probe log folder.");
            return;
        }

        // One file per name and UUID pair, so a renamed player starts a new file.
        File logFile = new File(folder, safeName + "_" + player.getUniqueId() + ".txt");
        String timestamp = dateFormat.format(new Date());
        String entry = timestamp + " | " + player.getName() + " | "
                + player.getUniqueId() + " | " + probeType + " | " + command;

        // Opens the file in append mode for each entry and closes it at once.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(entry);
            writer.newLine();
        } catch (IOException e) {
            plugin.getLogger().warning("[NovaAC] Failed to write plugin probe log: " + e.getMessage());
        }
    }

    private void broadcastAlert(Player p, String rawCommand, boolean anticheat) {
        // A null command is shown as '(tab)'.
        String cmd = rawCommand != null ? rawCommand : "(tab)";
        String label = anticheat ? "ANTICHEAT HONEYPOT" : "PLUGIN HIDER";
        String msg = plugin.getPrefix() + " - [" + label + "] " + p.getName()
                + " tried to probe server plugins (" + cmd + ")!";

        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Ops and holders of either permission receive the alert.
            if (staff.isOp() || staff.hasPermission("novaac.alerts") || staff.hasPermission("novaac.admin")) {
                staff.sendMessage(msg);
            }
        }
        // The console gets a copy even when no staff is online.
        plugin.getLogger().warning("[NovaAC] [" + label + "] " + p.getName()
                + " tried to probe plugins: " + cmd);
    }
}
