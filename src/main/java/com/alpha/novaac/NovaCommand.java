/*
 * Handles the /nova admin command and its tab completion for players who pass the plugin's
 * admin-exempt check; console senders are ignored. onCommand matches the first argument without
 * regard to case and either acts inline (reload, reset, info, prob, suspicious listing) or hands
 * off to private helpers for CPS monitoring, replay audits, CSV exports and spectating. Spectating
 * keeps per-player state in PlayerData: the first start saves game mode, location and inventory,
 * later target switches reuse that snapshot, and stop restores it. Messages come from the plugin
 * config with placeholder substitution and built-in fallbacks, and an unknown subcommand prints
 * the help list.
 */
package com.alpha.novaac;

import com.alpha.novaac.core.CheckRegistry;
import com.alpha.novaac.manager.ReplayAuditRunner;
import com.alpha.novaac.manager.ReplayAuditRunner.ReplayLabel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class NovaCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared plugin instance; every config lookup, player data access, staff panel and monitor
     * call in this class goes through it.
     */
    private final Main plugin;

    public NovaCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply, but returning true still stops Bukkit from printing the
        // command's usage text.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;

        // Permission gate for every subcommand, including the bare command; the message uses the
        // config text with %prefix% replaced and falls back to a fixed string.
        if (!plugin.isAdminExempt(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no_permission", "No permission.")
                .replace("%prefix%", plugin.getPrefix())));
            return true;
        }

        // With no arguments, or with "gui", this branch only calls resetPlayerChecks on the sender
        // and returns before any other subcommand is tried.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.resetPlayerChecks(player);
            return true;
        }

        // Reload order: the Bukkit config first, then the config manager's files, then migration
        // of those freshly loaded files, then validation of the check settings, and only after
        // that the plugin-wide reload and the monitor refreshes. The migration and validation
        // steps are skipped when there is no config manager.
        if (args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            if (plugin.getConfigManager() != null) {
                plugin.getConfigManager().reloadAll();
                MigrationResult result = new ConfigMigrator(plugin, plugin.getConfigManager()).migrateConfigs();
                // The log line is written only when the migration reports a change, so a reload
                // with nothing to migrate stays silent.
                if (result.isChanged()) {
                    plugin.getLogger().info("Config migration on reload: +" + result.getKeysAdded()
                        + " keys, seeded " + result.getChecksSeeded() + " checks, removed " + result.getLegacyFilesRemoved() + " legacy files");
                }
                CheckRegistry.validateConfig(plugin);
            }
            PluginReloader.reload(plugin);
            // The TPS monitor's run is called directly here, so its reading is taken right away
            // instead of waiting for its next scheduled run.
            if (plugin.getTpsMonitor() != null) plugin.getTpsMonitor().run();
            if (plugin.getPacketHandler() != null) plugin.getPacketHandler().refresh();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.reload", "%prefix% - Configuration reloaded.")
                .replace("%prefix%", plugin.getPrefix())));
        } else if (args[0].equalsIgnoreCase("alerts")) {
            plugin.getStaffPanel().openAlertManagement(player);
        } else if (args[0].equalsIgnoreCase("reset") && args.length > 1) {
            // Bukkit.getPlayer does a lookup among online players only; an offline name gives null
            // and the not-found message.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                plugin.getPlayerData(target).resetFlags();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.reset_flags", "%prefix% - Reset flags for %player%")
                    .replace("%prefix%", plugin.getPrefix()).replace("%player%", target.getName())));
            } else {
                 player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% - Player not found.")
                    .replace("%prefix%", plugin.getPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getPlayerData(target);
                // When the target has no PlayerData, the header still goes out with "Vanilla" as
                // the client, and the method returns before the VL, ping and punishment lines.
                String client = data != null ? data.getClientBrand() : "Vanilla";
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.info_header", "NovaAC Info - %player% (%client%)")
                    .replace("%player%", target.getName())
                    .replace("%client%", client)));
                if (data == null) return true;
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.info_vl", "VL: %violations%")
                    .replace("%violations%", String.valueOf(data.getViolationCount()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.info_ping", "Ping: %ping%ms")
                    .replace("%ping%", String.valueOf(data.getPingEstimate()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.info_punishments", "Punishments: %punishments%")
                    .replace("%punishments%", String.valueOf(data.getPunishmentCount()))));
                // The CPS line is built directly from colour constants, not from a config message,
                // so it cannot be reworded through the config.
                player.sendMessage(ChatColor.GRAY + "CPS: " + ChatColor.WHITE + data.getCps()
                    + ChatColor.GRAY + "  Peak: " + ChatColor.WHITE + data.getPeakCps());
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% - Player not found.")
                    .replace("%prefix%", plugin.getPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("prob") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                // Each category score is a fraction multiplied by 100 and formatted to one
                // decimal, so an overall value of 0.437 shows as "43.7%". This uses the default
                // locale, so the decimal mark can differ between servers.
                CombatProbability prob = MitigationCalculator.assess(target, plugin.getPlayerData(target));
                player.sendMessage(plugin.getPrefix() + " - Probability for " + target.getName());
                player.sendMessage(ChatColor.GRAY + "Overall: " + ChatColor.WHITE
                    + String.format("%.1f%%", prob.getOverall() * 100.0) + ChatColor.GRAY
                    + " tier=" + ChatColor.AQUA + prob.getTier());
                player.sendMessage(ChatColor.GRAY + "Combat: " + String.format("%.1f%%", prob.getCombat() * 100.0)
                    + "  Movement: " + String.format("%.1f%%", prob.getMovement() * 100.0));
                player.sendMessage(ChatColor.GRAY + "Packet: " + String.format("%.1f%%", prob.getPacket() * 100.0)
                    + "  World: " + String.format("%.1f%%", prob.getWorld() * 100.0));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% - Player not found.")
                    .replace("%prefix%", plugin.getPrefix())));
            }
        } else if (args[0].equalsIgnoreCase("suspicious") || args[0].equalsIgnoreCase("suspects")) {
            // The suspect tracker may be absent, so it is null-checked before use; "suspects" is
            // an alias of "suspicious".
            if (plugin.getSuspectTracker() == null) {
                player.sendMessage(plugin.getPrefix() + " - Tracker unavailable.");
            } else {
                // Asks the tracker for at most 10 entries; an empty list gets the "None above
                // watch threshold" line.
                List<SuspectEntry> suspects = plugin.getSuspectTracker().getTopSuspects(10);
                player.sendMessage(plugin.getPrefix() + " - Suspicious online players:");
                if (suspects.isEmpty()) {
                    player.sendMessage(ChatColor.GRAY + "None above watch threshold.");
                } else {
                    for (SuspectEntry entry : suspects) {
                        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + entry.getName()
                            + ChatColor.GRAY + " score=" + ChatColor.YELLOW
                            + String.format("%.1f%%", entry.getScore() * 100.0));
                    }
                }
            }
        } else if (args[0].equalsIgnoreCase("cps")) {
            handleCps(player, args);
        } else if (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect")) {
            stopSpectating(player);
        } else if (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec")) {
            startSpectating(player, args);
        } else if (args[0].equalsIgnoreCase("banhammer")) {
            plugin.giveBanHammer(player);
            player.sendMessage(plugin.getPrefix() + " - You received a generic Ban Hammer!");
        } else if (args[0].equalsIgnoreCase("replayaudit")) {
            handleReplayAudit(player, args);
        } else if (args[0].equalsIgnoreCase("mlexport")) {
            exportMlData(player);
        } else if (args[0].equalsIgnoreCase("spy")) {
            plugin.getStaffPanel().toggleSpy(player);
        } else {
            // Fallback for any unmatched subcommand and for reset, info or prob given without a
            // player name.
            player.sendMessage("---------------- NovaAC Commands ----------------");
            player.sendMessage("/nova gui - Open control panel");
            player.sendMessage("/nova alerts - Configure alert sounds");
            player.sendMessage("/nova reload - Reload config");
            player.sendMessage("/nova spectate <player> - Spectate a suspect");
            player.sendMessage("/nova unspectate - Exit spectator mode");
            player.sendMessage("/nova reset <player> - Reset player flags");
            player.sendMessage("/nova info <player> - View player info");
            player.sendMessage("/nova prob <player> - Cheat probability breakdown");
            player.sendMessage("/nova suspicious - List suspicious online players");
            player.sendMessage("/nova cps <player|off> - Live CPS action bar");
            player.sendMessage("/nova banhammer - Get a generic ban hammer");
            player.sendMessage("/nova replayaudit [latest|file|suite|export] - Analyze recorded replays");
            player.sendMessage("/nova spy - Toggle command spy for staff");
            player.sendMessage("----------------------------------------------------");
        }
        // Always true, so Bukkit never shows the plugin.yml usage message for this command.
        return true;
    }

    /**
     * Toggles the live CPS display: "off", "stop" or "disable" end the sender's monitoring, and
     * any other second argument must name an online player, whose monitoring is then toggled with
     * the sender as viewer.
     */
    private void handleCps(Player player, String[] args) {
        if (plugin.getCpsMonitor() == null) {
            player.sendMessage(plugin.getPrefix() + " \u00a78\u00bb \u00a7cCPS monitor unavailable.");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPrefix() + " \u00a78\u00bb \u00a77Usage: /nova cps <player|off>");
            return;
        }
        if (args[1].equalsIgnoreCase("off") || args[1].equalsIgnoreCase("stop") || args[1].equalsIgnoreCase("disable")) {
            plugin.getCpsMonitor().stopMonitoring(player);
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("messages.player_not_found", "%prefix% - Player not found.")
                .replace("%prefix%", plugin.getPrefix())));
            return;
        }
        plugin.getCpsMonitor().toggleMonitor(player, target);
    }

    /**
     * Runs replay analysis on the plugin's replays folder. "suite" builds a report over all
     * replays, "export" writes replay_dataset.csv into the same folder, and any other argument is
     * a replay file name, with no argument or "latest" picking the newest .replay file. Each mode
     * catches IOException and reports its message to the sender.
     */
    private void handleReplayAudit(Player player, String[] args) {
        File replayFolder = new File(plugin.getDataFolder(), "replays");
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.getPrefix() + " - Replay folder not found.");
            return;
        }
        // A fresh runner is created per call, so nothing is kept between audits.
        ReplayAuditRunner auditor = new ReplayAuditRunner();
        // The suite and export branches each return on their own, so the single-file audit below
        // runs only when neither keyword was given.
        if (args.length > 1 && args[1].equalsIgnoreCase("suite")) {
            try {
                ReplayConfusionMatrix result = auditor.buildReport(replayFolder);
                player.sendMessage("---------------- Replay Suite ----------------");
                player.sendMessage("Files: " + result.trueNegatives + " | Labeled: " + result.suspiciousCount + " | Unlabeled: " + result.legitCount);
                player.sendMessage("Expected clean: " + result.unlabeledCount + " | Expected suspicious: " + result.ignoredCount);
                player.sendMessage("TP: " + result.truePositives + " | FP: " + result.falsePositives + " | FN: " + result.falseNegatives + " | TN: " + result.totalCount);
                // Locale.US fixes the decimal point; a precision of 0.875 prints as "87.50%".
                player.sendMessage("Precision: " + String.format(Locale.US, "%.2f", result.precision() * 100.0)
                    + "% | Recall: " + String.format(Locale.US, "%.2f", result.recall() * 100.0) + "%");
                // The tuning list is printed only when the report has candidate thresholds; each
                // line shows a metric, its threshold and the F1, precision, recall and error
                // counts at that value.
                if (!result.negativeSamples.isEmpty()) {
                    player.sendMessage("Tuning:");
                    for (ThresholdResult candidate : result.negativeSamples) {
                        player.sendMessage("- " + candidate.metric + " >= " + candidate.threshold
                            + " F1=" + String.format(Locale.US, "%.2f", candidate.f1)
                            + " P=" + String.format(Locale.US, "%.2f", candidate.precision)
                            + " R=" + String.format(Locale.US, "%.2f", candidate.recall)
                            + " FP=" + candidate.falsePositives + " FN=" + candidate.falseNegatives);
                    }
                }
                // List at most five mispredicted labeled replays
                int failures = 0;
                // Replays labelled UNKNOWN are skipped because they have no expected outcome to
                // compare against; the loop stops after the fifth false positive or false
                // negative.
                for (ReplayVerdict summary : result.positiveSamples) {
                    if (summary.label == ReplayLabel.UNKNOWN) continue;
                    if (summary.outcome().equals("false-positive") || summary.outcome().equals("false-negative")) {
                        player.sendMessage("- " + summary.profile.name + " " + summary.outcome());
                        failures++;
                        if (failures >= 5) break;
                    }
                }
                player.sendMessage("----------------------------------------------------");
            } catch (IOException ex) {
                player.sendMessage(plugin.getPrefix() + " - Could not analyze replay suite: " + ex.getMessage());
            }
            return;
        }
        if (args.length > 1 && args[1].equalsIgnoreCase("export")) {
            try {
                File csv = auditor.writeSummaryCsv(replayFolder, new File(replayFolder, "replay_dataset.csv"));
                player.sendMessage(plugin.getPrefix() + " - Replay dataset exported: " + csv.getName());
            } catch (IOException ex) {
                player.sendMessage(plugin.getPrefix() + " - Could not export replay dataset: " + ex.getMessage());
            }
            return;
        }

        // A named replay goes through findReplayFile, which gives null for names that leave the
        // folder; the null and isFile checks below then cover both a rejected path and a missing
        // file.
        File replay = args.length > 1 && !args[1].equalsIgnoreCase("latest")
            ? findReplayFile(replayFolder, args[1])
            : findLatestReplay(replayFolder);
        if (replay == null || !replay.isFile()) {
            player.sendMessage(plugin.getPrefix() + " - Replay file not found.");
            return;
        }
        try {
            SuspicionProfile summary = auditor.summarizeReplay(replay);
            player.sendMessage("---------------- Replay Audit ----------------");
            player.sendMessage("File: " + summary.name);
            // A null or empty player note shows as "unknown".
            player.sendMessage("Player: " + (summary.note != null && !summary.note.isEmpty() ? summary.note : "unknown"));
            player.sendMessage("Frames: " + summary.hitCount + " | Actions: " + summary.blockCount + " | Alerts: " + summary.violationCount);
            player.sendMessage("Max horizontal: " + String.format(Locale.US, "%.3f", summary.ratioA)
                + " | Max vertical: " + String.format(Locale.US, "%.3f", summary.ratioB));
            player.sendMessage("Sharp turns: " + summary.lineHits + " | Airlike frames: " + summary.angleHits
                + " | Reach context: " + summary.rapidHits);
            // String.join lists the entries comma-separated, and an empty list prints "none"
            // instead of a blank.
            player.sendMessage("Reasons: " + (summary.intervals.isEmpty() ? "none" : String.join(", ", summary.intervals)));
            player.sendMessage("Findings: " + (summary.samples.isEmpty() ? "none" : String.join(", ", summary.samples)));
            player.sendMessage("Prediction: " + (summary.isSuspicious() ? "suspicious" : "clean"));
            player.sendMessage("----------------------------------------------------");
        } catch (IOException ex) {
            player.sendMessage(plugin.getPrefix() + " - Could not read replay: " + ex.getMessage());
        }
    }

    /**
     * Writes per-replay feature rows to ml_training_data.csv in the replays folder through the
     * runner and reports the written file's name, or the IOException message if writing fails.
     */
    private void exportMlData(Player player) {
        File replayFolder = new File(plugin.getDataFolder(), "replays");
        if (!replayFolder.isDirectory()) {
            player.sendMessage(plugin.getPrefix() + " - Replay folder not found.");
            return;
        }
        try {
            ReplayAuditRunner runner = new ReplayAuditRunner();
            File output = new File(replayFolder, "ml_training_data.csv");
            File exported = runner.writeFeatureCsv(replayFolder, output);
            player.sendMessage(plugin.getPrefix() + " - ML training data exported: " + exported.getName());
        } catch (IOException ex) {
            player.sendMessage(plugin.getPrefix() + " - Could not export ML training data: " + ex.getMessage());
        }
    }

    // Resolves a replay name inside the folder, rejecting paths that escape it
    private File findReplayFile(File folder, String replayName) {
        // Both paths are made canonical so "..", "." and symbolic links are resolved before
        // comparing. For example "../config.yml" resolves to the plugin data folder and fails the
        // prefix test. Appending the separator also rejects the folder itself and sibling folders
        // whose names start with the same text, such as "replays2".
        try {
            File root = folder.getCanonicalFile();
            File replay = new File(folder, replayName).getCanonicalFile();
            return replay.getPath().startsWith(root.getPath() + File.separator) ? replay : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Picks the .replay file (extension matched without regard to case) with the greatest
     * modification time; on equal times the file listed first is kept, and listing order is not
     * defined by File.listFiles.
     */
    private File findLatestReplay(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".replay"));
        // listFiles returns null when the folder cannot be read, and that case is handled the same
        // as an empty folder.
        if (files == null || files.length == 0) return null;
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() > newest.lastModified()) newest = file;
        }
        return newest;
    }

    /**
     * Ends spectating by undoing what startSpectating saved. A sender with no PlayerData is
     * ignored without any message, and a sender with neither a target nor a saved location gets
     * the not-spectating message.
     */
    private void stopSpectating(Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        Player current = data.getSpectatedTarget();
        if (current == null && data.getSpectateLocation() == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.not_spectating", "%prefix% - You are not spectating anyone.")
                    .replace("%prefix%", plugin.getPrefix())));
            return;
        }
        // Falls back to survival when no game mode was saved.
        player.setGameMode(data.getSpectateGameMode() != null ? data.getSpectateGameMode() : GameMode.SURVIVAL);
        Location loc = data.getSpectateLocation();
        if (loc != null) {
            player.teleport(loc);
        }
        // Spectate items are removed before the saved inventory is restored, and target and
        // location are cleared afterwards so a second stop finds nothing to undo.
        plugin.removeSpectateItems(player);
        plugin.restoreInventory(player);
        data.setSpectateTarget(null);
        data.setSpectateLocation(null);
        // Shows the player to everyone again, undoing hideFromNonOps from startSpectating.
        plugin.showToAll(player);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.spectate_stop", "%prefix% - Stopped spectating and removed from vanish.")
                .replace("%prefix%", plugin.getPrefix())));
        // Staff are ops or holders of novaac.alerts; the spectator is left out of the notice.
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if ((staff.isOp() || staff.hasPermission("novaac.alerts")) && !staff.equals(player)) {
                staff.sendMessage(plugin.getPrefix() + " - [Staff] " + player.getName() + " is no longer spectating.");
            }
        }
    }

    /**
     * Starts or switches spectating. Called with no target name it behaves like unspectate. An
     * online target is followed in creative mode, and a name that is offline is looked up in the
     * offline records instead.
     */
    private void startSpectating(Player player, String[] args) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (args.length == 1) {
            stopSpectating(player);
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target != null) {
            if (target.equals(player)) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.spectate_self", "%prefix% - You cannot spectate yourself.")
                        .replace("%prefix%", plugin.getPrefix())));
                return;
            }
            Player current = data.getSpectatedTarget();
            // Matching by UUID means choosing the current target again only re-teleports to them
            // and leaves the saved state and items alone.
            if (current != null && current.getUniqueId().equals(target.getUniqueId())) {
                player.teleport(target.getLocation());
                player.sendMessage(plugin.getPrefix() + " - Teleported to " + target.getName() + ".");
                return;
            }
            // Game mode, location and inventory are saved only when not already spectating; when
            // switching targets the first snapshot is kept so stopping restores the state from
            // before spectating began, and only the old spectate items are removed.
            if (data.getSpectatedTarget() == null) {
                data.setSpectateGameMode(player.getGameMode());
                data.setSpectateLocation(player.getLocation());
                plugin.saveInventory(player);
                // Clearing the main inventory does not touch armour or the off hand here, so those
                // are emptied separately with four empty armour slots and air in the off hand.
                player.getInventory().clear();
                player.getInventory().setArmorContents(new ItemStack[4]);
                player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                plugin.removeSpectateItems(player);
            }
            data.setSpectateTarget(target);
            player.setGameMode(GameMode.CREATIVE);
            player.teleport(target.getLocation());
            // Vanish and the spectate items depend on the admin-exempt check a second time;
            // otherwise the player is only moved and put in creative.
            if (plugin.isAdminExempt(player)) {
                plugin.hideFromNonOps(player);
                plugin.giveSpectateItems(player, target);
            }
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.spectate_start", "%prefix% - Now spectating %player% (Vanished & Hammer given)")
                    .replace("%prefix%", plugin.getPrefix()).replace("%player%", target.getName())));
            
            Collection<PotionEffect> effects = target.getActivePotionEffects();
            if (!effects.isEmpty()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% - Active effects on %player%:")
                        .replace("%prefix%", plugin.getPrefix()).replace("%player%", target.getName())));
                for (PotionEffect effect : effects) {
                    // The amplifier starts at 0, so level is amplifier + 1; duration is in ticks
                    // at 20 per second with integer division, so 610 ticks shows as 30s.
                    int level = effect.getAmplifier() + 1;
                    int duration = effect.getDuration() / 20;
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getConfig().getString("messages.spectate_effect_item", "  - %effect% %amplifier% (%duration%s)")
                            .replace("%effect%", effect.getType().getName())
                            .replace("%amplifier%", String.valueOf(level))
                            .replace("%duration%", String.valueOf(duration))));
                }
            }

            // One timestamp is shared by every staff member in this loop, so all cooldowns are
            // measured against the same instant.
            long now = System.currentTimeMillis();
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if ((staff.isOp() || staff.hasPermission("novaac.alerts")) && !staff.equals(player)) {
                    staff.sendMessage(plugin.getPrefix() + " - [Staff] " + player.getName() + " is now spectating " + target.getName());
                    // Play the notification sound at most once per minute per staff member
                    if (now - plugin.playerDataMap.getOrDefault(staff.getUniqueId(), 0L) > 60000) {
                        staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                        plugin.playerDataMap.put(staff.getUniqueId(), now);
                    }
                }
            }
        } else {
            // Offline records are keyed by the lowercased name, so the lookup lowercases the
            // argument; the original casing is still passed on to the GUI.
            OfflineInspectRecord offline = plugin.offlineRecords.get(args[1].toLowerCase());
            if (offline != null) {
                plugin.openOfflineInspectData(player, args[1], offline);
                player.sendMessage(plugin.getPrefix() + " - Player is offline. Opened offline inspect GUI.");
                return;
            }
            player.sendMessage(plugin.getPrefix() + " - Player not found online or in offline records.");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Senders who fail the same admin check as onCommand get an empty list, so the subcommands
        // are not revealed to them.
        if (!(sender instanceof Player) || !plugin.isAdminExempt((Player) sender)) return completions;

        if (args.length == 1) {
            String[] subcommands = {"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer", "replayaudit", "spy", "prob", "suspicious", "cps"};
            for (String sub : subcommands) {
                // Only the typed text is lowercased, which works because every listed subcommand
                // is already lowercase.
                if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info") || sub.equals("prob") || sub.equals("cps")) {
                // For cps, "off" is offered next to player names when it matches the typed prefix,
                // so an empty argument lists it first.
                if (sub.equals("cps") && "off".startsWith(args[1].toLowerCase())) completions.add("off");
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Names are compared lowercased but added with their real casing.
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            } else if (sub.equals("replayaudit")) {
                String[] options = {"latest", "suite", "export"};
                for (String option : options) {
                    if (option.startsWith(args[1].toLowerCase())) completions.add(option);
                }
                // Replay file names are offered after the fixed options; a folder that is missing
                // or cannot be read makes listFiles return null, which is skipped.
                File replayFolder = new File(plugin.getDataFolder(), "replays");
                File[] files = replayFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".replay"));
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(file.getName());
                    }
                }
            }
        }
        return completions;
    }
}
