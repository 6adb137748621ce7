package com.alpha.novaac;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One Discord webhook message: optional username and avatar plus the embeds, posted as JSON to the
 * webhook URL by execute(). Blocking, so callers run it off the main thread.
 */
public final class DiscordWebhook {
    private static final int TIMEOUT_MS = 5000;

    private final String url;
    private String username;
    private String avatarUrl;
    private final List<EmbedBuilder> embeds = new ArrayList<>();

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void addEmbed(EmbedBuilder embed) {
        embeds.add(embed);
    }

    // Throws when the URL is bad, the host cannot be reached or Discord answers with an error code.
    public void execute() throws IOException {
        if (url == null || url.isBlank()) {
            throw new IOException("No webhook URL set");
        }
        byte[] body = toJson().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "NovaAC-Webhook");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Discord answers 204 (or 200 with ?wait=true) on success.
            if (code < 200 || code >= 300) {
                throw new IOException("Webhook returned HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    private String toJson() {
        StringBuilder json = new StringBuilder("{");
        if (username != null && !username.isEmpty()) {
            json.append("\"username\":\"").append(EmbedBuilder.escapeJson(username)).append("\",");
        }
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            json.append("\"avatar_url\":\"").append(EmbedBuilder.escapeJson(avatarUrl)).append("\",");
        }
        json.append("\"embeds\":[");
        for (int i = 0; i < embeds.size(); i++) {
            if (i > 0) {
                json.append(",");
            }
            json.append(embeds.get(i).toJson());
        }
        json.append("]}");
        return json.toString();
    }
}
