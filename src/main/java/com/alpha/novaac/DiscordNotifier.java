/*
 * Turns anticheat flags, command use and staff punishments into Discord webhook embeds. reload
 * copies config values into fields; each send method first filters on those switches, builds the
 * embed on the calling thread, and posts it from a Bukkit async task so the network call stays off
 * that thread. Alerts use the main webhook with a per-player cooldown; command and punishment logs
 * take the first non-blank URL from a chain, so unset channels fall back to broader ones.
 */
package com.alpha.novaac;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Sends embedded Discord webhook alerts for NovaAC flags.
 * Webhook URL and settings are stored in config.yml.
 */
public final class DiscordNotifier {

    private final Main plugin;
    /**
     * Epoch ms of the last alert sent for each player; an entry stays until clearCooldown removes
     * it.
     */
    private final ConcurrentHashMap<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();
    private static final long ALERT_COOLDOWN_MS = 3000;

    // Config-loaded fields
    private boolean enabled;
    private String webhookUrl;
    private String commandsWebhookUrl;
    private String staffWebhookUrl;
    private String staffBansWebhookUrl;
    private String botUsername;
    private String avatarUrl;
    private String footer;
    private int embedColor;
    private boolean showPlayerHead;
    private int minViolations;
    private boolean commandLogsEnabled;
    private boolean logPlayerCommands;
    private boolean logStaffCommands;
    private boolean staffBanLogsEnabled;

    public DiscordNotifier(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Loads (or reloads) Discord settings from the config.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("discord.enabled", false);
        this.webhookUrl = config.getString("discord.webhook_url", "");
        // Each channel defaults to the previous URL only when its key is missing; a key that is
        // present but blank stays blank, which is why the send methods also fall back through
        // firstNonBlank.
        this.commandsWebhookUrl = config.getString("discord.channels.commands_webhook_url", webhookUrl);
        this.staffWebhookUrl = config.getString("discord.channels.staff_webhook_url", commandsWebhookUrl);
        this.staffBansWebhookUrl = config.getString("discord.channels.staff_bans_webhook_url", staffWebhookUrl);
        this.botUsername = config.getString("discord.bot_username", "NovaAC");
        this.avatarUrl = config.getString("discord.avatar_url", "");
        this.footer = config.getString("discord.footer", "NovaAC Anticheat");
        // The replace chain turns "0x", "0X" and "#" prefixes all into "0x" for Integer.decode, so
        // "#FF5555" and "0xff5555" give the same color; text decode can't parse throws
        // NumberFormatException out of reload and the constructor.
        this.embedColor = Integer.decode(config.getString("discord.embed_color", "0xFF5555")
                .replace("0x", "#").replace("0X", "#").replace("#", "0x"));
        this.showPlayerHead = config.getBoolean("discord.show_player_head", true);
        this.minViolations = config.getInt("discord.min_vl", 5);
        this.commandLogsEnabled = config.getBoolean("discord.command_logs.enabled", false);
        this.logPlayerCommands = config.getBoolean("discord.command_logs.players", true);
        this.logStaffCommands = config.getBoolean("discord.command_logs.staff", true);
        this.staffBanLogsEnabled = config.getBoolean("discord.staff_ban_logs.enabled", true);
    }

    /**
     * Sends an async embedded Discord webhook alert.
     *
     * @param player     The flagged player.
     * @param checkName  Human-readable check name (e.g., "Speed").
     * @param info       Additional info.
     * @param violations Current violation count for this check.
     * @param confidence Confidence level.
     */
    public void sendAlert(Player player, String checkName, String info, int violations, double confidence) {
        if (!enabled) return;
        if (!hasValue(webhookUrl)) return;
        // Checked before the cooldown is touched, so an alert below the minimum doesn't delay a
        // later one that qualifies.
        if (violations < minViolations) return;

        // Cooldown check
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastAlert = lastAlertTimes.getOrDefault(uuid, 0L);
        // A first alert always passes against the 0 default; later ones within 3000 ms are
        // dropped, e.g. flags at t=1000 and t=3500 send only the first. The time is stored before
        // sending, so a failed send still starts the cooldown.
        if ((now - lastAlert) < ALERT_COOLDOWN_MS) return;
        lastAlertTimes.put(uuid, now);

        // Gather player data for the embed
        PlayerData pd = plugin.getPlayerData(player);
        // -1 marks missing data and shows as "N/A"; TPS falls back to 20.0 when there is no
        // updater.
        int ping = pd != null ? pd.getPingEstimate() : -1;
        double tps = plugin.getTpsUpdater() != null ? plugin.getTpsUpdater().getTps() : 20.0;
        String clientType = pd != null ? pd.getClientType() : "Unknown";
        String safeInfo = info != null && !info.isEmpty() ? info : "N/A";

        // Capture for async lambda
        final String fUrl = this.webhookUrl;
        // Locals keep a reload during the async send from changing this message's settings.
        final String fUsername = this.botUsername;
        final String fAvatarUrl = this.avatarUrl;
        final String fFooter = this.footer;
        final int fColor = this.embedColor;
        final boolean fShowHead = this.showPlayerHead;
        final String fInfo = safeInfo;

        // --- Async webhook send ---
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                DiscordWebhook webhook = new DiscordWebhook(fUrl);
                webhook.setUsername(fUsername);
                if (fAvatarUrl != null && !fAvatarUrl.isEmpty()) {
                    webhook.setAvatarUrl(fAvatarUrl);
                }

                // Build the embed
                EmbedBuilder embed = new EmbedBuilder();
                // The player's name is read inside the async task; the other values were fixed
                // before it was scheduled.
                embed.setTitle(" " + player.getName() + " flagged for " + checkName);
                embed.setDescription("**Info:** `" + fInfo + "`");
                embed.setColor(fColor);
                embed.setFooter(fFooter);

                // Inline fields
                embed.addField("Check", checkName, true);
                embed.addField("Violations", String.valueOf(violations), true);
                // Two decimals in the default locale, e.g. 0.8765 as 0.88.
                embed.addField("Confidence", String.format("%.2f", confidence), true);
                embed.addField("Ping", ping >= 0 ? ping + "ms" : "N/A", true);
                embed.addField("TPS", String.format("%.1f", tps), true);
                embed.addField("Client", clientType, true);

                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                plugin.getLogger().warning("[NovaAC] Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    public void sendCommandLog(Player player, String command, boolean staffLog) {
        if (!enabled || !commandLogsEnabled) return;
        if (staffLog && !logStaffCommands) return;
        if (!staffLog && !logPlayerCommands) return;

        // Staff commands try the staff, commands, then main URL; player commands skip the staff
        // URL.
        String targetWebhook = staffLog
                ? firstNonBlank(staffWebhookUrl, commandsWebhookUrl, webhookUrl)
                : firstNonBlank(commandsWebhookUrl, webhookUrl);
        if (!hasValue(targetWebhook)) return;

        PlayerData pd = plugin.getPlayerData(player);
        EmbedBuilder embed = createEmbed(staffLog ? "Staff Command" : "Player Command", staffLog ? 0x3498DB : 0x95A5A6);
        embed.addField("Player", player.getName(), true);
        embed.addField("UUID", player.getUniqueId().toString(), false);
        // Cut to 900 characters: a 1000-character command keeps its first 897 plus "...".
        embed.addField("Command", "`" + truncate(command, 900) + "`", false);
        embed.addField("World", player.getWorld().getName(), true);
        embed.addField("Ping", pd != null ? pd.getPingEstimate() + "ms" : "N/A", true);
        sendWebhook(targetWebhook, embed);
    }

    public void sendPunishmentLog(Player staff, String target, String action, String reason, int durationHours) {
        if (!enabled || !staffBanLogsEnabled) return;
        // Punishments prefer the staff-bans URL, then the staff URL, then the main one.
        String targetWebhook = firstNonBlank(staffBansWebhookUrl, staffWebhookUrl, webhookUrl);
        if (!hasValue(targetWebhook)) return;

        EmbedBuilder embed = createEmbed("Staff Punishment", 0xe67e22);
        embed.addField("Staff", staff != null ? staff.getName() : "Console/Nova", true);
        embed.addField("Target", target, true);
        embed.addField("Action", action, true);
        embed.addField("Reason", reason != null && !reason.isEmpty() ? reason : "N/A", false);
        // Zero or negative hours show as "Permanent/Instant".
        embed.addField("Duration", durationHours > 0 ? durationHours + "h" : "Permanent/Instant", true);
        sendWebhook(targetWebhook, embed);
    }

    /**
     * Clears the alert cooldown for a specific player.
     *
     * @param uuid The player's UUID.
     */
    public void clearCooldown(UUID uuid) {
        lastAlertTimes.remove(uuid);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Server and Time are added here, so they come before any field the caller adds; Time is the
     * ISO-8601 text of the local date-time.
     */
    private EmbedBuilder createEmbed(String title, int color) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        embed.setFooter(footer);
        embed.addField("Server", Bukkit.getServer().getName(), true);
        embed.addField("Time", LocalDateTime.now().toString(), true);
        return embed;
    }

    /**
     * The caller builds the embed; username and avatar are copied now so a reload during the send
     * doesn't change them.
     */
    private void sendWebhook(String targetWebhook, EmbedBuilder embed) {
        final String url = targetWebhook;
        final String username = botUsername;
        final String avatar = avatarUrl;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                DiscordWebhook webhook = new DiscordWebhook(url);
                webhook.setUsername(username);
                if (avatar != null && !avatar.isEmpty()) webhook.setAvatarUrl(avatar);
                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                plugin.getLogger().warning("[NovaAC] Failed to send Discord log webhook: " + e.getMessage());
            }
        });
    }

    private boolean hasValue(String value) {
        return value != null && !value.isBlank();
    }

    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (hasValue(value)) return value;
        }
        // Empty when nothing is set; hasValue then rejects it, so the caller sends nothing.
        return "";
    }

    private String truncate(String value, int limit) {
        if (value == null) return "";
        if (value.length() <= limit) return value;
        // The result is exactly limit characters long; limit must be at least 3 for the cut to
        // work.
        return value.substring(0, limit - 3) + "...";
    }
}
