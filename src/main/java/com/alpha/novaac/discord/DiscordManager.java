/*
 * Posts violation alerts to a Discord webhook using settings that reload reads from the plugin
 * config; the constructor calls reload once. sendAlert filters on the enabled flag, a usable URL,
 * a minimum violation level and a per-player 3-second cooldown. It then gathers ping, TPS and
 * client info on the calling thread and builds and posts the embed in an asynchronous task.
 * removePlayer drops a player's cooldown entry.
 */
package com.alpha.novaac.discord;

import com.alpha.novaac.DiscordWebhook;
import com.alpha.novaac.EmbedBuilder;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class DiscordManager {

    private final Main plugin;
    /**
     * Holds the last sent-alert time per player in epoch milliseconds. A missing entry counts as
     * 0, so a player's first alert always passes the cooldown.
     */
    private final ConcurrentHashMap<java.util.UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 3000L;

    private boolean enabled;
    private String webhookUrl;
    private String botUsername;
    private String avatarUrl;
    private String footer;
    private int embedColor;
    private boolean showPlayerHead;
    private int minVl;

    public DiscordManager(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        this.enabled = cfg.getBoolean("discord.enabled", false);
        this.webhookUrl = cfg.getString("discord.webhook_url", "");
        this.botUsername = cfg.getString("discord.bot_username", "NovaAC");
        this.avatarUrl = cfg.getString("discord.avatar_url", "");
        this.footer = cfg.getString("discord.footer", "NovaAC Anticheat");
        String colorStr = cfg.getString("discord.embed_color", "0xFF5555");
        // Accepts "0x", "0X" or "#" prefixes and normalizes them to "0x"
        this.embedColor = Integer.decode(colorStr.replace("0x", "#").replace("0X", "#").replace("#", "0x"));
        this.showPlayerHead = cfg.getBoolean("discord.show_player_head", true);
        this.minVl = cfg.getInt("discord.min_vl", 5);
    }

    public void sendAlert(Player player, String check, String info, int vl, double confidence) {
        if (!enabled) return;
        // The config placeholder value is treated the same as an empty URL.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.equals("YOUR_WEBHOOK_URL_HERE")) return;
        if (vl < minVl) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(uuid, 0L);
        // Example: after an alert at 1000 ms, one at 3500 ms is dropped because only 2500 ms have
        // passed, while one at 4000 ms goes through. The timestamp is stored before the post, so a
        // failed send still starts the cooldown.
        if (now - last < COOLDOWN_MS) return;
        cooldowns.put(uuid, now);

        PlayerData data = plugin.getData(player);
        // A missing PlayerData gives ping -1, shown as N/A, and client "Unknown"; a missing TPS
        // monitor reports 20.0.
        int ping = data != null ? data.getPing() : -1;
        double tps = (plugin.getTpsMonitor() != null) ? plugin.getTpsMonitor().getTPS() : 20.0;
        String clientVer = data != null ? data.getClientType() : "Unknown";

        String safeInfo = info != null && !info.isEmpty() ? info : "N/A";
        // Settings are copied to locals, so a reload while the task is queued does not change this
        // alert's target or styling.
        String url = this.webhookUrl;
        String us = this.botUsername;
        String au = this.avatarUrl;
        String f = this.footer;
        int color = this.embedColor;
        boolean head = this.showPlayerHead;

        // The network call runs off the calling thread, and failures are only logged as warnings.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                DiscordWebhook webhook = new DiscordWebhook(url);
                webhook.setUsername(us);
                if (au != null && !au.isEmpty()) {
                    webhook.setAvatarUrl(au);
                }

                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("⚠️ " + player.getName() + " flagged for " + check);
                embed.setDescription("**Info:** `" + safeInfo + "`");
                embed.setColor(color);
                embed.setFooter(f);

                embed.addField("Check", check, true);
                embed.addField("Violations", String.valueOf(vl), true);
                embed.addField("Confidence", String.format("%.2f", confidence), true);
                embed.addField("Ping", ping >= 0 ? ping + "ms" : "N/A", true);
                embed.addField("TPS", String.format("%.1f", tps), true);
                embed.addField("Client", clientVer, true);

                if (head) {
                    // The thumbnail is a player-head image URL built from the UUID.
                    String headUrl = "https://crafatar.com/avatars/" + uuid + "?overlay";
                    embed.setThumbnail(headUrl);
                }

                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                plugin.getLogger().warning("[NovaAC] Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    public void removePlayer(java.util.UUID uuid) {
        cooldowns.remove(uuid);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
