package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;

/**
 * Handles /plugins, /pl, /? and other plugin probing attempts.
 * Only plugin admins see plugin lists.
 */
public class PluginHiderManager implements Listener {

    private final Main plugin;

    // Throttle alert spam to once per 10 seconds per player
    private final Map<UUID, Long> lastPluginProbeAlert = new ConcurrentHashMap<>();

    // Commands that can reveal server plugins
    private static final Set<String> PLUGIN_PROBE_CMDS = new HashSet<>(Arrays.asList(
        "plugins", "pl", "bukkit:plugins", "bukkit:pl",
        "about", "bukkit:about",
        "version", "ver", "bukkit:version", "bukkit:ver",
        "?", "bukkit:?",
        "server", "cplugins",
        ".server",
        "help", "bukkit:help"
    ));

    // Keywords hidden from command lists and tab completion
    private static final List<String> AC_KEYWORDS = Arrays.asList(
        "vulcan", "polar", "ncp", "matrix", "grim", "watchdog",
        "aac", "novaac", "spark", "essentials"
    );

    public PluginHiderManager(Main plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────────────────────────────────────
    // PLUGINS / PL / ? / SERVER / CPLUGINS / HELP
    // ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPluginsCommandBlock(PlayerCommandPreprocessEvent event) {
        // This handler does nothing while the anticheat is off. onNovaCommandHide has no such
        // guard.
        if (!plugin.anticheatEnabled) return;

        Player player = event.getPlayer();

        // Plugin admins can use /plugins normally
        if (plugin.isPluginAdmin(player)) return;

        // The message is lower-cased and trimmed, so all matching below is case-insensitive.
        String msg = event.getMessage().toLowerCase().trim();

        // Block .server unconditionally
        if (msg.startsWith(".server")) {
            // This is a prefix test on the whole message, so anything starting with ".server" is
            // blocked.
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            // One alert timestamp per player is shared by all handlers here, giving at most one
            // alert per 10,000 ms.
            if (!lastPluginProbeAlert.containsKey(player.getUniqueId())
                    || now - lastPluginProbeAlert.get(player.getUniqueId()) > 10_000) {
                lastPluginProbeAlert.put(player.getUniqueId(), now);
                alertStaffPluginSpoof(player, event.getMessage());
            }
            player.sendMessage("§cUnknown command. Type \"/help\" for help.");
            return;
        }

        // "/bukkit:pl foo" gives "bukkit:pl". Without a leading slash, the first word is used
        // as-is.
        String base = msg.startsWith("/") ? msg.substring(1).split(" ")[0] : msg.split(" ")[0];

        // Exact match only, so "/plugin" or "/plugins2" passes through.
        if (PLUGIN_PROBE_CMDS.contains(base)) {
            // Block the command for non-admins — they never see this
            event.setCancelled(true);

            // Only alert staff once per 10s per player
            long now = System.currentTimeMillis();
            if (!lastPluginProbeAlert.containsKey(player.getUniqueId())
                    || now - lastPluginProbeAlert.get(player.getUniqueId()) > 10_000) {
                lastPluginProbeAlert.put(player.getUniqueId(), now);
                alertStaffPluginSpoof(player, event.getMessage());
            }

            // Give a fake "unknown command" message back — as if plugins don't exist
            player.sendMessage("§cUnknown command. Type \"/help\" for help.");
        }
    }

    // ─────────────────────────────────────────────────────────
    // NOVA COMMANDS HIDE — /novaac, /banhammer etc
    // ─────────────────────────────────────────────────────────

    @EventHandler
    public void onNovaCommandHide(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Gated by isAuthorized rather than isPluginAdmin, and it runs at normal priority even
        // while the anticheat is off.
        if (plugin.isAuthorized(player)) return; // authorized players can see these

        String msg = event.getMessage().toLowerCase();
        // "/novaac" is blocked with or without arguments. The other three are matched only with no
        // arguments.
        if (msg.equals("/novaac") || msg.startsWith("/novaac ")
                || msg.equals("/banhammer") || msg.equals("/revokeac")
                || msg.equals("/unrevokeac")) {
            event.setCancelled(true);
            player.sendMessage("§cUnknown command. Type \"/help\" for help.");
        }
    }

    // ─────────────────────────────────────────────────────────
    // TAB COMPLETE — prevent AC plugin name leaking via tab
    // ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTabCompleteHider(TabCompleteEvent event) {
        if (!plugin.anticheatEnabled) return;
        if (!(event.getSender() instanceof Player)) return;

        Player sender = (Player) event.getSender();
        if (plugin.isPluginAdmin(sender)) return;

        // A null buffer counts as empty and falls into step 1.
        String buffer = event.getBuffer() == null ? "" : event.getBuffer().toLowerCase().trim();

        // Collect all plugin names from the server
        List<String> acPluginNames = new ArrayList<>();
        // Names of every installed plugin are collected, not only anticheats.
        for (Plugin p : new ArrayList<>(Arrays.asList(Bukkit.getPluginManager().getPlugins()))) {
            acPluginNames.add(p.getName().toLowerCase());
        }

        // ── 1. If the buffer is empty or just "/" show nothing ──
        boolean justSlash = buffer.equals("/") || buffer.isEmpty();
        // A bare "/" or an empty buffer gets no completions at all.
        if (justSlash) {
            // Return empty to avoid leaking any command info
            event.setCompletions(new ArrayList<>());
            return;
        }

        // ── 2. Remove any completion that is a plugin name ──
        List<String> completions = new ArrayList<>(event.getCompletions());
        // Matching against plugin names is exact and case-insensitive.
        completions.removeIf(c -> acPluginNames.contains(c.toLowerCase()));

        // ── 3. Remove commands that reveal plugin info ──
        // These are completions for namespaced plugin commands like "spark:" or "worldedit:"
        completions.removeIf(c -> {
            String lower = c.toLowerCase();
            // Namespaced entries are removed except vanilla "minecraft:" ones.
            return lower.contains(":") && !lower.startsWith("minecraft:");
        });

        // ── 4. Check if buffer indicates they're trying plugin probing ──
        boolean isProbingAttempt = PLUGIN_PROBE_CMDS.stream().anyMatch(
            cmd -> buffer.startsWith("/" + cmd) || buffer.equals("/" + cmd));

        // ── 5. Alert staff if completions contain AC keywords ──
        boolean showedAcName = completions.stream().anyMatch(c ->
            AC_KEYWORDS.stream().anyMatch(kw -> c.toLowerCase().contains(kw)));

        // Keyword matches are counted before step 6 strips them. Moving that strip earlier would
        // stop keyword alerts. Probing is a prefix test, so any buffer starting with "/pl" counts.
        if (showedAcName || isProbingAttempt) {
            long now = System.currentTimeMillis();
            if (!lastPluginProbeAlert.containsKey(sender.getUniqueId())
                    || now - lastPluginProbeAlert.get(sender.getUniqueId()) > 10_000) {
                lastPluginProbeAlert.put(sender.getUniqueId(), now);
                // The raw buffer is reported, and a null buffer is reported as "(tab)".
                alertStaffPluginSpoof(sender, event.getBuffer());
            }
        }

        // ── 6. Strip any AC-related entries from final completions ──
        completions.removeIf(c -> AC_KEYWORDS.stream().anyMatch(kw -> c.toLowerCase().contains(kw)));

        // ── 7. Strip PLUGIN_PROBE_CMDS from completions ──
        completions.removeIf(c -> PLUGIN_PROBE_CMDS.contains(c.toLowerCase()));

        // Replaces the completions with the filtered copy.
        event.setCompletions(completions);
    }

    // ─────────────────────────────────────────────────────────
    // COMMAND SEND EVENT — hide commands from the client's command list
    // ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandSendHider(PlayerCommandSendEvent event) {
        if (!plugin.anticheatEnabled) return;
        Player player = event.getPlayer();

        // Admins see everything normally
        if (plugin.isPluginAdmin(player)) return;

        // The list is edited in place. Removals are gathered first because removing while
        // iterating would throw ConcurrentModificationException.
        Collection<String> commands = event.getCommands();
        List<String> toRemove = new ArrayList<>();

        // Any exception is swallowed, leaving the command list as far as the call got.
        try {
            for (String cmd : commands) {
                String lower = cmd.toLowerCase();

                // Remove any namespaced command (plugin:command syntax) except minecraft: vanilla ones
                if (lower.contains(":") && !lower.startsWith("minecraft:")) {
                    toRemove.add(cmd);
                    continue;
                }

                // Remove AC-keyword commands
                if (AC_KEYWORDS.stream().anyMatch(lower::contains)) {
                    toRemove.add(cmd);
                    continue;
                }

                // Remove plugin-probe commands for non-admins
                if (PLUGIN_PROBE_CMDS.contains(lower)) {
                    toRemove.add(cmd);
                }
            }
            if (!toRemove.isEmpty()) {
                commands.removeAll(toRemove);
            }
        } catch (Exception e) {
            // Ignore failures to modify the command list
        }
    }

    // ─────────────────────────────────────────────────────────
    // STAFF ALERT
    // ─────────────────────────────────────────────────────────

    private void alertStaffPluginSpoof(Player player, String command) {
        String cmd = command != null ? command : "(tab)";
        String prefix = plugin.getGradientPrefix();
        String alert = prefix + " §8» §8[§d§lPLUGIN HIDER§8] §f" + player.getName()
                + " §7tried to probe server plugins §8(§e" + cmd + "§8)!";

        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Ops and holders of either permission receive the alert.
            if (staff.isOp() || staff.hasPermission("novaac.alerts") || staff.hasPermission("novaac.admin")) {
                staff.sendMessage(alert);
            }
        }
        plugin.getLogger().warning("[NovaAC] [PluginHider] " + player.getName()
                + " tried to probe plugins: " + cmd);
    }
}
