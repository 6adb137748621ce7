/*
 * Turns each failed anticheat check into scoring, violation counting, rollback, logging, staff
 * alerts and possible punishment. sendAlert first drops calls when the anticheat is off or the
 * player bypasses checks, and records the flag on the calling thread. It then moves everything
 * else into a server-thread task, which reads the per-player PlayerData and the plugin config.
 * That task first derives a short check name and a combat or movement category, then passes
 * through confidence scoring, the false-positive filter and the ensemble vote before any alert or
 * punishment. Staff delivery goes through sendStaffAlert, which picks a message form from each
 * staff member's display mode.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.ensemble.EnsembleDetectionEngine;

import java.util.Date;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class AlertManager {
    private final Main plugin;

    public AlertManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a score from 1.0 up to a cap of 5.0 out of buffers and risk figures in the player's
     * data plus keyword bonuses. Example: full buffer 5 and short buffer 5 with other terms at
     * zero give 1 + 1.0 + 0.9 = 2.9, and the combat bonus raises it to 3.25. Negative buffers are
     * clamped to zero so they cannot pull the score down.
     */
    private double estimateAlertConfidence(PlayerData data, String category, String shortCheckName, String checkName, String details) {
        double shortBuffer = Math.max(0.0, data.getBuffer(shortCheckName));
        double fullBuffer = Math.max(0.0, data.getBuffer(checkName));
        double score = 1.0 + (fullBuffer * 0.20) + (shortBuffer * 0.18) + (data.getCombatCorrelationScore() * 0.12) + (data.getBehavioralRiskScore() * 0.07);
        score += data.getCrossCheckCorrelationBonus() * 0.30;

        if ("combat".equals(category)) {
            score += 0.35;
        }
        if (details != null) {
            String lowerDetails = details.toLowerCase(Locale.ROOT);
            if (lowerDetails.contains("strict")
                    || lowerDetails.contains("blatant")
                    || lowerDetails.contains("spoof")
                    || lowerDetails.contains("correlated")
                    || lowerDetails.contains("rapid-switch")) {
                score += 0.55;
            }
        }

        // While the server lags, movement scores lose 0.50 but never drop below the 1.0 base.
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().isServerLagging() && "movement".equals(category)) {
            score = Math.max(1.0, score - 0.50);
        }

        return Math.min(5.0, score);
    }

    public void sendAlert(Player p, String checkName, String details, Cancellable event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (plugin.hasBypass(p)) return;

        // 增加总标记计数
        if (plugin.getStatsManager() != null) {
            plugin.getStatsManager().recordFlag(checkName);
        }

        // Everything after the flag count runs later on the server thread, so the player may have
        // logged off in between, which the next line checks.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;

            GameMode gm = p.getGameMode();
            if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

            String rawCheckName = checkName.toLowerCase();
            // Strips a suffix so per-check config keys match: "Reach (A)" becomes "reach" and
            // "Speed-B" becomes "speed". A " (" suffix is tested first, so "fly-x (b)" becomes
            // "fly-x".
            String shortCheckName = rawCheckName;
            if (shortCheckName.contains(" (")) {
                shortCheckName = shortCheckName.split(" \\(")[0].toLowerCase();
            } else if (shortCheckName.contains("-")) {
                shortCheckName = shortCheckName.split("-")[0].toLowerCase();
            }

            // Any short name containing one of these fragments counts as combat; every other check
            // falls into the movement category for config paths, scaling and rollback.
            boolean isCombat = shortCheckName.contains("killaura") || shortCheckName.contains("reach") || shortCheckName.contains("criticals") || shortCheckName.contains("fastbow") || shortCheckName.contains("autoclick") || shortCheckName.contains("multiaura") || shortCheckName.contains("velocity") || shortCheckName.contains("aimassist") || shortCheckName.contains("fastbreak") || shortCheckName.contains("fastplace") || shortCheckName.contains("autoarmor") || shortCheckName.contains("autototem") || shortCheckName.contains("crystalaura") || shortCheckName.contains("inventorycombat") || shortCheckName.contains("hitbox");
            String checkCategory = isCombat ? "combat" : "movement";

            if (!plugin.isCheckEnabled(checkCategory, shortCheckName)) {
                return;
            }

            boolean globalPunEnabled = plugin.getConfig().getBoolean("punishment.enabled", false);
            boolean punishEnabled = plugin.getConfig().getBoolean("checks." + checkCategory + "." + shortCheckName + ".punishment_enabled", globalPunEnabled);
            // True only when the per-check key exists and is set to true, which forces punishment
            // below regardless of the active preset.
            boolean punSpecifiedInConfig = plugin.getConfig().contains("checks." + checkCategory + "." + shortCheckName + ".punishment_enabled")
                    && plugin.getConfig().getBoolean("checks." + checkCategory + "." + shortCheckName + ".punishment_enabled");

            int defaultVl = plugin.getConfig().getInt("punishment.vl_trigger", 5);
            int punVl = plugin.getConfig().getInt("checks." + checkCategory + "." + shortCheckName + ".punishment_vl", defaultVl);

            double finalTpsScale = plugin.getTpsMonitor() != null && "movement".equals(checkCategory) ? plugin.getTpsMonitor().getScaleFactor() : 1.0;
            // Example: punishment_vl 5 with multiplier 1.5 and TPS scale 1.0 gives 7.5, and the
            // int cast truncates the threshold to 7.
            double finalVl = punVl * plugin.getThresholdMultiplier(checkCategory, shortCheckName) * finalTpsScale;
            int punishmentThreshold = (int) finalVl;

            boolean performPunish = (punishEnabled && plugin.getActivePreset() > 1) || punSpecifiedInConfig;

            // Only survival and adventure reach this point, so this skips fastbreak for
            // adventure-mode players.
            if (shortCheckName.contains("fastbreak") && p.getGameMode() != GameMode.SURVIVAL) {
                return;
            }

            PlayerData data = plugin.getData(p);
            if (data == null) return;

            // The per-player disable list is keyed by the full check name, not the short one.
            if (data.isCheckDisabledForPlayer(checkName)) return;

            final long now = System.currentTimeMillis();
            data.updateAdaptiveProfile();
            double confidence = estimateAlertConfidence(data, checkCategory, shortCheckName, checkName, details);
            // The candidate signal is registered before filtering, so even alerts the filter
            // rejects still feed the player's signal history.
            data.registerSignal("alert-candidate-" + shortCheckName, Math.min(2.2, confidence * 0.45), now);
            if (!data.allowAlertByFalsePositiveFilter(shortCheckName, now, confidence, checkCategory)) {
                data.decayBehavioralRisk(0.10);
                return;
            }

            // Counters rise before the ensemble vote, so a check's VL still grows when the
            // ensemble later stops the alert.
            data.recordViolation();
            data.incrementViolationCount();
            data.recordCheckFlag(checkName);
            int vl = data.incrementCheckViolation(checkName);
            EnsembleDetectionEngine.EnsembleResult ensembleResult = plugin.getEnsembleDetectionEngine().evaluate(p, shortCheckName, confidence, details);
            // Only the "consensus not reached" outcome stops processing; a non-flag result with
            // any other reason continues.
            if (!ensembleResult.shouldFlag() && ensembleResult.getReason().equals("consensus not reached")) {
                return;
            }
            String rawCheckNameLower = checkName.toLowerCase();
            // Adds one history entry at every 20th VL (20, 40, ...) for checks outside the
            // excluded names.
            if (!rawCheckNameLower.contains("timer") && !rawCheckNameLower.contains("noslow") && !rawCheckNameLower.contains("scaffold") && !rawCheckNameLower.contains("autoclick") && vl > 0 && vl % 20 == 0) {
                data.incrementCheckHistory(checkName);
            }

            if (checkCategory.equals("movement")) {
                data.incrementMovementFailedChecks();
                // For move events the destination is swapped for the stored rollback point, or the
                // move is cancelled if none exists; without an event the player is teleported
                // there instead.
                if (plugin.isRollbackEnabled() && vl > 0) {
                    if (event instanceof PlayerMoveEvent) {
                        Location loc = data.getPersistentRollbackLocation();
                        if (loc != null) ((PlayerMoveEvent) event).setTo(loc);
                        else event.setCancelled(true);
                    } else if (event == null) {
                        Location loc = data.getPersistentRollbackLocation();
                        if (loc != null) p.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    }
                }
            }

            boolean shouldAlert = false;
            // High-confidence alerts start one VL earlier; spider always starts at 2.
            int startVl = confidence >= 2.9 ? 2 : 3;
            if (shortCheckName.equals("spider")) startVl = 2;

            int alertsFreq = plugin.getConfig().getInt("alerts_frequency", 1);
            // A zero or negative frequency would break the modulo below, so it is forced to 1.
            if (alertsFreq <= 0) alertsFreq = 1;

            // Combat alerts fire on every flag below VL 20 when violations are recent or
            // confidence is at least 3.0. Otherwise, as for movement, they fire at startVl and
            // every alertsFreq flags after it: with startVl 3 and frequency 2 that is 3, 5, 7.
            if (checkCategory.equals("combat")) {
                if (vl < 20 && (data.getRecentViolationCount() >= 2 || confidence >= 3.0)) {
                    shouldAlert = true;
                } else if (vl == startVl || (vl > startVl && (vl - startVl) % alertsFreq == 0)) {
                    shouldAlert = true;
                }
            } else {
                if (vl == startVl || (vl > startVl && (vl - startVl) % alertsFreq == 0)) {
                    shouldAlert = true;
                }
            }

            // The flag keeps constant teleport-back from being started again while it is already
            // running.
            if (plugin.isRollbackEnabled() && data.getRecentViolationCount() >= 3 && !data.isConstantTpbackActive()) {
                data.setConstantTpbackActive(true);
                plugin.getPunishmentManager().startConstantTpback(p, data);
            }

            String formatNow = plugin.getLogManager().formatLogDate(new Date());
            String fullLog = formatNow + " | [Warn] | " + p.getName() + " | " + checkName + " | VL=" + vl + " | " + details;
            plugin.getLogManager().appendViolationLog(fullLog);
            String sep = "------------------------------";
            plugin.getLogger().warning(sep);
            plugin.getLogger().warning("[Warn] " + p.getName() + " | " + checkName + " | VL=" + vl);
            plugin.getLogger().warning(sep);

            // Also record to in-memory warn history
            int totalVl = data.getCheckViolationCounts().values().stream().mapToInt(Integer::intValue).sum();
            // History entries begin only once the sum of VLs over all checks reaches 10.
            if (totalVl >= 10) {
                data.addWarnEntry(new PlayerData.WarnEntry(now, checkName, vl, details != null ? details : "", p.getName()));
            }

            int consoleWarns = data.getConsoleWarnCount(checkName);
            // The counter is set to 1 at VL 5 and raised at 15, 25 and so on until it reaches 3.
            if (vl == 5) {
                data.setConsoleWarnCount(checkName, 1);
            } else if (vl > 5 && (vl - 5) % 10 == 0 && consoleWarns < 3) {
                data.setConsoleWarnCount(checkName, consoleWarns + 1);
            }

            // Each check has its own cooldown, so two alerts less than 500 ms apart are dropped,
            // or less than 5 s apart once VL passes 40; the timestamp is stored only when an alert
            // is actually sent.
            long alertCooldown = vl > 40 ? 5000L : 500L;
            if (now - data.getLastAlertTime(checkName) < alertCooldown) {
                shouldAlert = false;
            }

            if (shouldAlert) {
                data.setLastAlertTime(checkName, now);
                data.setLastAlertTime(now);

                boolean playSound = false;
                // The sound is allowed at most once per player data, on the first alert at VL 10
                // or more.
                if (!data.hasPlayedAlertSound() && vl >= 10) {
                    playSound = true;
                    data.setHasPlayedAlertSound(true);
                }

                final String verb = (vl >= 10) ? "is probably using" : "suspected of using";

                String detailsSuffix = "";
                if (checkName.toLowerCase().contains("reach") && details != null && !details.isEmpty()) {
                    detailsSuffix = " §8[§f" + details + "§8]";
                }

                String vlStr = performPunish ? "x" + vl + "/" + punishmentThreshold : "x" + vl;
                // The %vl% placeholder already sits after an x, so the VL shows as x followed by
                // the number.
                String formatPre = "%prefix% §8» §e%player% §7" + verb + " §c§l%check% §7HACK §8[§fx%vl%§8]" + detailsSuffix;

                String finalMsg = formatPre
                        .replace("%prefix%", plugin.getGradientPrefix())
                        .replace("%player%", p.getName())
                        .replace("%check%", checkName.toUpperCase())
                        .replace("%vl%", String.valueOf(vl));
                String alertMsg = ChatColor.translateAlternateColorCodes('&', finalMsg);
                // The staff member's display mode picks one of these: COMPACT one short line, DEBUG the values behind it.
                String compactMsg = plugin.getGradientPrefix() + " §8» §e" + p.getName() + " §7failed §c" + checkName + " §8[§fx" + vl + "§8]";
                double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
                // Locale.ROOT keeps the decimal point a dot whatever the server's default locale.
                String debugMsg = alertMsg + String.format(Locale.ROOT, " §8[§7conf §f%.2f §7trust §f%.2f §7ping §f%dms §7TPS §f%.1f §7VL §f%d§8]",
                        confidence, data.getTrustScore(), data.getPing(), tps, vl);

                // The lambdas below need an effectively final copy of playSound.
                final boolean shouldPlaySound = playSound;
                // Players are gathered in a later server-thread task, and each message and sound is
                // sent in a server-thread task after that.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (staff.isOp() || staff.hasPermission("novaac.verbose") || staff.hasPermission("novaac.alerts")) {
                            Bukkit.getScheduler().runTask(plugin, () -> sendStaffAlert(staff, alertMsg, compactMsg, debugMsg, data, shouldPlaySound));
                        }
                    }
                });
            }

            // With rollback on, every passed event is cancelled, and move events also get a
            // resolved safe destination that replaces any target set earlier.
            if (plugin.isRollbackEnabled() && event != null) {
                event.setCancelled(true);
                
                // [Scaffold Rollback] 回溯添加的方块
                if (checkName.equalsIgnoreCase("Scaffold")) {
                    Location blockToRemove = data.getLastBlockLocation();
                    if (blockToRemove != null) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The solidity check runs in a later tick, so only a block still solid
                            // then is cleared.
                            if (blockToRemove.getBlock().getType().isSolid()) {
                                blockToRemove.getBlock().setType(Material.AIR);
                            }
                        });
                    }
                }

                if (event instanceof PlayerMoveEvent) {
                    PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;
                    Location finalRollback = plugin.getPunishmentManager().resolveSafeRollback(p, data, moveEvent.getFrom());
                    moveEvent.setTo(finalRollback);
                }
            }

            if (performPunish) {
                // Punishment runs on every flag at or above the threshold, not only once when it
                // is first reached.
                if (vl >= punishmentThreshold) {
                    plugin.getPunishmentManager().executePunishment(p, checkName, checkCategory, shortCheckName, data);
                }
            } 
        });
    }

    /**
     * Picks the message form from the staff member's display mode, falling back to STANDARD when
     * the staff member has no data, and stops early if the target has no player object.
     */
    public void sendStaffAlert(Player staff, String message, String compactMessage, String debugMessage, PlayerData targetData, boolean playSound) {
        Player target = targetData.getPlayer();
        if (target == null) return;
        PlayerData staffData = plugin.getData(staff);
        PlayerData.AlertDisplayMode mode = staffData != null ? staffData.getAlertDisplayMode() : PlayerData.AlertDisplayMode.STANDARD;
        if (mode == PlayerData.AlertDisplayMode.COMPACT) message = compactMessage;
        else if (mode == PlayerData.AlertDisplayMode.DEBUG) message = debugMessage;

        net.md_5.bungee.api.chat.TextComponent comp = new net.md_5.bungee.api.chat.TextComponent("");
        // Legacy § codes are turned into components so that a single click and hover can be
        // attached to the whole line.
        for (net.md_5.bungee.api.chat.BaseComponent part : net.md_5.bungee.api.chat.TextComponent.fromLegacyText(message)) {
            comp.addExtra(part);
        }

        comp.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/novaac spectate " + target.getName()));
        
        String hoverText =
                "§eClick to spectate §f" + target.getName() + " §8(§b" + targetData.getClientType() + "§8)";
        comp.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(hoverText)));

        String topLine = "§8§m------------------------------------------------";
        // Compact mode skips both separator lines so the alert fits on one line.
        if (mode != PlayerData.AlertDisplayMode.COMPACT) staff.sendMessage(topLine);
        staff.spigot().sendMessage(comp);
        if (mode != PlayerData.AlertDisplayMode.COMPACT) staff.sendMessage(topLine);

        // Sound needs the staff member's sound setting, the once-per-target flag and a resolvable
        // key; any exception while playing is swallowed so the text alert still goes through.
        if (staffData != null && staffData.isSoundAlertsEnabled() && playSound) {
            try {
                Sound s = getSafeSound(staffData.getAlertSound());
                if (s != null) staff.playSound(staff.getLocation(), s, 1.0f, 1.0f);
            } catch (Exception ignored) {}
        }
    }

    /**
     * A missing or empty key falls back to the experience-orb sound; other keys are lowercased and
     * looked up as minecraft-namespaced registry keys, and the registry returns null for an
     * unregistered key, which the caller checks.
     */
    private Sound getSafeSound(String key) {
        if (key == null || key.isEmpty()) return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        try {
            return org.bukkit.Registry.SOUNDS.get(org.bukkit.NamespacedKey.minecraft(key.toLowerCase()));
        } catch (Exception e) {
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
    }
}
