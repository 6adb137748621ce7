/*
 * Applies anticheat punishments and keeps a per-UUID record of them in bans.yml under the plugin's
 * data folder. executePunishment writes and saves the record and logs it to several sinks. On the
 * main thread it then plays lightning effects and kicks, bans through executeBanCommand or runs a
 * configured console command, and finally resets the player's data. loadAndCleanBans must run
 * before any punishment because it creates bansConfig; at that point it drops records older than
 * seven days, pardons operators and re-adds name bans missing from the server list. Rollback
 * helpers teleport flagged players to a saved or ground-snapped location, and event handlers lock
 * down players whose UUID is in frozenForBan.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class PunishmentManager implements Listener {

    private final Main plugin;
    /**
     * Both stay null until loadAndCleanBans runs; saveBansConfig, executePunishment and
     * getBansConfig use them without a null check.
     */
    private File bansFile;
    private FileConfiguration bansConfig;
    /**
     * Set only by checkAdvancedBans and never reset to false; it decides which command form
     * executeBanCommand builds.
     */
    private boolean advancedBansDetected = false;
    /**
     * Concurrent set that this class only reads; other code adds and removes UUIDs through
     * getFrozenForBan, and that membership drives the four lock-down handlers below.
     */
    private final Set<UUID> frozenForBan = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Exposed through getBanHammerCooldowns only; nothing in this class reads or writes it.
     */
    private final Map<UUID, Long> banHammerCooldowns = new ConcurrentHashMap<>();
    /**
     * Keys are lowercase because they are matched against a lowercased reason; HashMap order is
     * unspecified, so if a reason contains several keys, which preset wins is not fixed.
     */
    private static final Map<String, String> PRESET_REASONS = new HashMap<>();

    public PunishmentManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates the data folder and bans.yml if absent, loads the YAML, then makes one pass over the
     * bans section to expire, pardon or restore entries; the file is written back only if an entry
     * was removed.
     */
    public void loadAndCleanBans() {
        if (!this.plugin.getDataFolder().exists()) {
            this.plugin.getDataFolder().mkdirs();
        }

        this.bansFile = new File(this.plugin.getDataFolder(), "bans.yml");
        if (!this.bansFile.exists()) {
            try {
                if (this.bansFile.createNewFile()) {
                    this.plugin.getLogger().info("Created bans.yml file.");
                }
            } catch (Exception e) {
                this.plugin.getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }

        this.bansConfig = YamlConfiguration.loadConfiguration(this.bansFile);
        boolean changed = false;
        // One timestamp for the whole pass, so every entry is judged against the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        ConfigurationSection configurationSection;
        if ((configurationSection = this.bansConfig.getConfigurationSection("bans")) != null) {
            Iterator<String> iterator = configurationSection.getKeys(false).iterator();

            while (iterator.hasNext()) {
                String uuid;
                String path = "bans." + (uuid = iterator.next());
                long lastBanTime;
                // Entries with no time value read as 0 and are skipped entirely: neither removed
                // nor restored.
                if ((lastBanTime = this.bansConfig.getLong(path + ".time", 0L)) != 0L) {
                    // Entries older than 7 days are dropped
                    if (currentTimeMillis - lastBanTime > 604800000L) {
                        this.bansConfig.set(path, null);
                        changed = true;
                        this.plugin.getLogger().info("Cleaned up expired ban for UUID: " + uuid);
                    } else {
                        // UUID.fromString throws on a malformed key; the empty catch then skips
                        // the operator check and the entry falls through to the restore step.
                        try {
                            if (Bukkit.getOfflinePlayer(UUID.fromString(uuid)).isOp()) {
                                String name = this.bansConfig.getString(path + ".name");
                                this.bansConfig.set(path, null);
                                changed = true;
                                if (name != null) {
                                    Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                                    this.plugin.getLogger().info("Automatically unbanned staff member: " + name);
                                }
                                continue;
                            }
                        } catch (Exception e) {
                        }

                        String name;
                        // Restores only when a name is stored and that name is not already on the
                        // server's name ban list.
                        if ((name = this.bansConfig.getString(path + ".name")) != null && !Bukkit.getBanList(BanList.Type.NAME).isBanned(name)) {
                            // Expiry works out to lastBanTime plus seven days: banned two days ago
                            // gives now + (7d - 2d) = now + 5 days.
                            Calendar calendar;
                            (calendar = Calendar.getInstance()).setTimeInMillis(currentTimeMillis + (604800000L - (currentTimeMillis - lastBanTime)));

                            try {
                                // A failing addBan is swallowed, and the "Restored" log line below
                                // is still written.
                                Bukkit.getBanList(BanList.Type.NAME).addBan(name, "§cCheats (Restored)", calendar.getTime(), "Nova");
                            } catch (Exception e) {
                            }

                            this.plugin.getLogger().info("Restored missing ban for: " + name);
                        }
                    }
                }
            }
        }

        // Restored bans only touch the server ban list, not the YAML, so only removals count as a
        // change.
        if (changed) {
            this.saveBansConfig();
        }

    }

    /**
     * Errors are logged, not thrown, so callers continue with the in-memory config even when the
     * write fails.
     */
    public void saveBansConfig() {
        try {
            this.bansConfig.save(this.bansFile);
        } catch (Exception e) {
            this.plugin.getLogger().severe("Could not save bans.yml: " + e.getMessage());
        }

    }

    /**
     * Enables the plain ban/tempban command form when a plugin registered under that name is
     * loaded.
     */
    public void checkAdvancedBans() {
        if (Bukkit.getPluginManager().getPlugin("AdvancedBan") != null) {
            this.advancedBansDetected = true;
            this.plugin.getLogger().info("AdvancedBan detected - Using AdvancedBan commands for bans.");
        }

    }

    /**
     * Players with the bypass permission return here with nothing recorded or counted. The type
     * comes from the per-check key, else punishment.type, else KICK, and is uppercased; a type
     * other than KICK, BAN or COMMAND is still recorded with effects and reset, but no action is
     * taken.
     */
    public void executePunishment(Player player, String reason, String category, String checkName, PlayerData data) {
        if (!player.hasPermission("novaac.bypass")) {
            String defaultType = this.plugin.getConfig().getString("punishment.type", "KICK");
            String type = this.plugin.getConfig().getString("checks." + category + "." + checkName + ".punishment_type", defaultType).toUpperCase();
            // Incremented before it is read, so the first punishment is attempt 1; a BAN lasts
            // punishmentCount << 1 hours, e.g. attempt 3 gives 6h.
            data.incrementPunishmentCount();
            int punishmentCount = data.getPunishmentCount();
            String alertMessage = this.plugin.getGradientPrefix() + " §8» §fSuspicious activity: §c" + reason;
            String kickMessage = ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString("messages.kick", "&8----------------------------------------------\n\n&cYou got kicked from the anticheat\n\n&7Reason: &c%check%").replace("%check%", reason));
            String uuid = player.getUniqueId().toString();
            long currentTimeMillis = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();
            // Top three checks by violation count, highest first; e.g. {reach=5, fly=2} becomes
            // "reach(5) fly(2)".
            data.getCheckViolationCounts().entrySet().stream().sorted((first, second) -> second.getValue() - first.getValue()).limit(3L).forEach((entry) -> {
                builder.append(entry.getKey()).append("(").append(entry.getValue()).append(") ");
            });
            // One entry per UUID, overwritten on every punishment, so only the latest attempt's
            // details survive.
            this.bansConfig.set("bans." + uuid + ".name", player.getName());
            this.bansConfig.set("bans." + uuid + ".time", currentTimeMillis);
            this.bansConfig.set("bans." + uuid + ".date", (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(currentTimeMillis)));
            this.bansConfig.set("bans." + uuid + ".hour_minute", (new SimpleDateFormat("HH:mm")).format(new Date(currentTimeMillis)));
            this.bansConfig.set("bans." + uuid + ".banned_by", "NOVA (Auto)");
            this.bansConfig.set("bans." + uuid + ".duration", type.equals("BAN") ? (punishmentCount << 1) + "h" : (type.equals("KICK") ? "KICK" : "CMD"));
            this.bansConfig.set("bans." + uuid + ".checks", builder.toString().trim());
            this.bansConfig.set("bans." + uuid + ".punishments", punishmentCount);
            this.bansConfig.set("bans." + uuid + ".type", type);
            // Saved synchronously on the calling thread, before the scheduled action runs.
            this.saveBansConfig();
            String logLine = this.plugin.getLogManager().formatLogDate(new Date()) + " | PUNISHED | " + player.getName() + " | Reason=" + reason + " | Attempt=" + punishmentCount + " | TopChecks=" + builder.toString().trim();
            this.plugin.getLogManager().appendBanLog(logLine);
            this.plugin.getAuditLogger().logBan(player.getName(), type, reason, this.bansConfig.getString("bans." + uuid + ".duration"));
            // Hours are 0 for non-BAN types.
            this.plugin.getDiscordNotifier().sendPunishmentLog(null, player.getName(), type, reason, type.equals("BAN") ? punishmentCount << 1 : 0);
            // World effects, the kick and command dispatch run in a scheduler task on the main
            // thread; the player's location is read when that task runs, not when this method is
            // called.
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                Location location = player.getLocation();

                // Three visual-only strikes: strikeLightningEffect does no damage.
                for(int i = 0; i < 3; ++i) {
                    location.getWorld().strikeLightningEffect(location);
                }

                // Sound.valueOf throws if the constant does not exist on this server version;
                // swallowing it lets the punishment continue.
                try {
                    location.getWorld().playSound(location, Sound.valueOf("UI_TOAST_CHALLENGE_COMPLETE"), 1.5F, 0.8F);
                    location.getWorld().playSound(location, Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.2F, 0.6F);
                } catch (Exception e) {
                }

                (new BukkitRunnable() {
                    // Runs every 5 ticks: eight strikes at the fixed location, cancelling itself
                    // on the ninth run, so it keeps going after the player is kicked.
                    int ticks = 0;

                    public void run() {
                        if (this.ticks >= 8) {
                            this.cancel();
                        } else {
                            location.getWorld().strikeLightningEffect(location);

                            try {
                                location.getWorld().playSound(location, Sound.valueOf("ENTITY_LIGHTNING_BOLT_THUNDER"), 1.0F, 1.0F);
                            } catch (Exception e) {
                            }

                            ++this.ticks;
                        }
                    }
                }).runTaskTimer(this.plugin, 0L, 5L);
                // The type is compared after uppercasing, so config values are case-insensitive.
                if (type.equals("KICK")) {
                    player.kickPlayer(kickMessage);
                    if (this.plugin.getStatsManager() != null) {
                        this.plugin.getStatsManager().recordKick();
                        this.plugin.getStatsManager().recordPunishment();
                    }
                } else if (type.equals("BAN")) {
                    // The ban uses the alert text as its reason, which executeBanCommand may swap
                    // for a preset.
                    this.executeBanCommand(player.getName(), punishmentCount << 1, alertMessage, false);
                    if (this.plugin.getStatsManager() != null) {
                        this.plugin.getStatsManager().recordBan();
                        this.plugin.getStatsManager().recordPunishment();
                    }
                } else if (type.equals("COMMAND")) {
                    // Only %player% is substituted; the command runs as the console.
                    String command = this.plugin.getConfig().getString("punishment.command", "kick %player%").replace("%player%", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    if (this.plugin.getStatsManager() != null) {
                        this.plugin.getStatsManager().recordPunishment();
                    }
                }

                // Runs after whichever branch ran, including an unrecognised type.
                data.fullReset();
                this.plugin.getLogger().info("Punished " + player.getName() + " for " + reason + " (Attempt #" + punishmentCount + ")");
            });
        }
    }

    /**
     * Kicks the named player if online, then bans by name with days turned into hours; days <= 0
     * gives a permanent ban through executeBanCommand. It writes no bans.yml record.
     */
    public void executeOfflineBan(String playerName, String checkName, int days) {
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            String banReason = ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString("messages.ban_reason", "&b&lNova §8» Suspicious activity: %check%").replace("%check%", checkName));
            Player player;
            if ((player = Bukkit.getPlayer(playerName)) != null && player.isOnline()) {
                // %check% is replaced after the ban reason is inserted, so a %check% inside that
                // reason text is replaced too.
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', this.plugin.getConfig().getString("messages.offline_ban_kick", "&cYou are banned from this server!\n\nReason: %reason%").replace("%reason%", banReason).replace("%check%", checkName)));
            }

            this.executeBanCommand(playerName, days * 24, banReason, true);
            this.plugin.getLogger().info("Offline-Banned " + playerName + " for " + days + " days.");
        });
    }

    /**
     * The reason is replaced by the first preset whose key occurs in its lowercased text:
     * "Suspicious activity: Reach" becomes "Reach / Hitbox Modification". Both callers in this
     * class invoke it from a main-thread task, which command dispatch needs.
     */
    public void executeBanCommand(String playerName, int hours, String reason, boolean offline) {
        String resolvedReason = reason;
        Iterator<Map.Entry<String, String>> iterator = PRESET_REASONS.entrySet().iterator();

        Map.Entry<String, String> reasonEntry;
        while (iterator.hasNext()) {
            reasonEntry = iterator.next();
            if (reason.toLowerCase().contains(reasonEntry.getKey())) {
                resolvedReason = reasonEntry.getValue();
                break;
            }
        }

        String command;
        // In this branch the duration is always given in hours and the config templates are
        // ignored.
        if (this.advancedBansDetected) {
            // Zero or negative hours mean a permanent ban in both branches.
            if (hours <= 0) {
                command = "ban " + playerName + " " + resolvedReason;
            } else {
                String duration = hours + "h";
                command = "tempban " + playerName + " " + duration + " " + resolvedReason;
            }

            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } else {
            if (hours <= 0) {
                command = "ban " + playerName + " " + resolvedReason;
            } else if (offline) {
                // Integer division: 72 hours gives 3 days, but 36 hours gives 1.
                command = this.plugin.getConfig().getString("messages.offline_ban", "tempban %player% %days%d %reason%").replace("%player%", playerName).replace("%days%", String.valueOf(hours / 24)).replace("%reason%", resolvedReason);
            } else {
                command = this.plugin.getConfig().getString("messages.ban", "tempban %player% %hours%h %reason%").replace("%player%", playerName).replace("%hours%", String.valueOf(hours)).replace("%reason%", resolvedReason);
            }

            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }

    }

    /**
     * The arrays let the lambda update the timestamp and cancel its own task; tasks[0] is assigned
     * when runTaskTimer returns, before the first scheduled run. The caller is expected to have
     * set the active flag, which this only clears.
     */
    public void startConstantTpback(Player player, PlayerData data) {
        BukkitTask[] tasks = new BukkitTask[1];
        long[] lastActive;
        (lastActive = new long[1])[0] = System.currentTimeMillis();
        // Runs every 2 ticks. It stops and clears the active flag once the player leaves or recent
        // violations stay below 3 for 2 seconds.
        tasks[0] = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            if (player.isOnline()) {
                // Each run with at least 3 recent violations pushes back the 2-second stop window.
                if (data.getRecentViolationCount() >= 3) {
                    lastActive[0] = System.currentTimeMillis();
                }

                // On stopping, the rollback location is cleared and the frozen anchor released so
                // later rollbacks start fresh.
                if (System.currentTimeMillis() - lastActive[0] > 2000L) {
                    data.setRollbackLocation(null);
                    data.tryReleaseFrozenAnchor();
                    data.setConstantTpbackActive(false);
                    tasks[0].cancel();
                } else {
                    Location location = player.getLocation();
                    Location target = this.resolveSafeRollback(player, data, location);
                    Location ground;
                    // Snaps the chosen rollback target to safe ground when one is found.
                    if ((ground = this.plugin.getMovementProcessor().findSafeGroundLocation(target)) != null) {
                        target = ground;
                    }

                    // Skips players already within half a block of the target so they are not
                    // teleported every 2 ticks; the player's current facing is kept.
                    if (location.distance(target) >= 0.5D) {
                        target.setYaw(location.getYaw());
                        target.setPitch(location.getPitch());
                        // The exemption is set before the teleport so the resulting teleport and
                        // movement are not flagged as violations.
                        data.setTeleportExemption();
                        player.teleport(target, TeleportCause.PLUGIN);
                        data.updateLastConstantTpback();
                    }
                }
            } else {
                data.setConstantTpbackActive(false);
                tasks[0].cancel();
            }
        }, 0L, 2L);
    }

    /**
     * Computes the target now and teleports on the next main-thread tick. The small downward
     * velocity afterwards makes the player start falling rather than hover.
     */
    public void doForcedTeleport(Player player, PlayerData data, Location location) {
        Location target = this.resolveSafeRollback(player, data, location);
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(player.getLocation().getPitch());
        Location ground;
        // Only when the target block is solid; the ground search starts from the passed location,
        // not from the rollback target.
        if (target.getBlock().getType().isSolid() && (ground = this.plugin.getMovementProcessor().findSafeGroundLocation(location)) != null) {
            target = ground;
            ground.setYaw(player.getLocation().getYaw());
            target.setPitch(player.getLocation().getPitch());
        }

        Location finalTarget = target;
        // Set now rather than inside the task, so the exemption already holds when the deferred
        // teleport fires.
        data.setTeleportExemption();
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (player.isOnline()) {
                player.teleport(finalTarget, TeleportCause.PLUGIN);
                player.setVelocity(new Vector(0.0D, -0.08D, 0.0D));
            }

        });
    }

    /**
     * Priority: short-term rollback, then persistent rollback, then safe ground near the given
     * location, then that location itself. Stored locations are cloned because callers change yaw
     * and pitch on the result; the ground result is returned as is.
     */
    public Location resolveSafeRollback(Player player, PlayerData data, Location location) {
        Location rollbackLocation;
        if ((rollbackLocation = data.getRollbackLocation()) != null) {
            return rollbackLocation.clone();
        } else {
            Location persistentRollbackLocation;
            if ((persistentRollbackLocation = data.getPersistentRollbackLocation()) != null) {
                return persistentRollbackLocation.clone();
            } else {
                Location groundLocation;
                return (groundLocation = this.plugin.getMovementProcessor().findSafeGroundLocation(location)) != null ? groundLocation : location.clone();
            }
        }
    }

    public FileConfiguration getBansConfig() {
        return this.bansConfig;
    }

    /**
     * Returns the live set, so callers freeze and unfreeze players by adding or removing UUIDs.
     */
    public Set<UUID> getFrozenForBan() {
        return this.frozenForBan;
    }

    public Map<UUID, Long> getBanHammerCooldowns() {
        return this.banHammerCooldowns;
    }

    /**
     * Any position change sends the player back to the old position while keeping the new yaw and
     * pitch, so a frozen player can still look around.
     */
    @EventHandler
    public void onBanFrozenMove(PlayerMoveEvent event) {
        UUID uniqueId = event.getPlayer().getUniqueId();
        if (this.frozenForBan.contains(uniqueId)) {
            Location from = event.getFrom();
            Location to;
            // getTo can be null, in which case the event is left alone.
            if ((to = event.getTo()) != null && (from.getX() != to.getX() || from.getZ() != to.getZ() || from.getY() != to.getY())) {
                Location location;
                (location = from.clone()).setPitch(to.getPitch());
                location.setYaw(to.getYaw());
                event.setTo(location);
            }

        }
    }

    /**
     * Cancels every teleport of a frozen player, including ones started by this class.
     */
    @EventHandler
    public void onBanFrozenTeleport(PlayerTeleportEvent event) {
        if (this.frozenForBan.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }

    }

    /**
     * Blocks every command, not just some, for frozen players.
     */
    @EventHandler
    public void onBanFrozenCommand(PlayerCommandPreprocessEvent event) {
        if (this.frozenForBan.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(this.plugin.getGradientPrefix() + " §8» §cYou cannot run commands while frozen!");
        }

    }

    /**
     * Frozen players take no damage from any cause.
     */
    @EventHandler
    public void onBanFrozenDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player && this.frozenForBan.contains(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }

    }

    /**
     * Matches only when the player is the direct damager; a projectile is a different entity, so
     * its hits are not cancelled here.
     */
    @EventHandler
    public void onBanFrozenDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player && this.frozenForBan.contains(event.getDamager().getUniqueId())) {
            event.setCancelled(true);
        }

    }

    static {
        // Keys must stay lowercase, since executeBanCommand matches them against the lowercased
        // reason.
        PRESET_REASONS.put("killaura", "KillAura / Combat Hacks");
        PRESET_REASONS.put("cheats", "General Cheating / Unfair Advantage");
        PRESET_REASONS.put("autoclicker", "AutoClicker / Macro");
        PRESET_REASONS.put("reach", "Reach / Hitbox Modification");
    }
}
