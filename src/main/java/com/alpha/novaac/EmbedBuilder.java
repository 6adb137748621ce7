/*
 * Builds a JSON object from optional title, description, thumbnail URL, footer text and a list of
 * EmbedField entries, with a color field that is always present. Setters return the builder for
 * chaining, and toJson assembles the string by hand.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

public final class EmbedBuilder {

    private String title;
    private String description;
    /**
     * Emitted as a decimal integer, so the default 0xFF5555 appears as 16733525.
     */
    private int color = 0xFF5555;
    private String thumbnailUrl;
    private String footerText;
    private final List<EmbedField> fields = new ArrayList<>();

    public EmbedBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public EmbedBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public EmbedBuilder setColor(final int color) {
        this.color = color;
        return this;
    }
    public EmbedBuilder setThumbnail(final String url) {
        this.thumbnailUrl = url;
        return this;
    }

   public EmbedBuilder setFooter(final String text) {
        this.footerText = text;
        return this;
    }

    public EmbedBuilder addField(final String name, final String value, final boolean inline) {
        this.fields.add(new EmbedField(name, value, inline));
        return this;
    }

    /**
     * Every part is appended with a trailing comma, and the last comma is cut before the closing
     * brace. The unconditional color entry keeps the object from ever being empty. Null parts are
     * omitted entirely, and fields keep the order they were added in.
     */
    final String toJson() {
        StringBuilder builder = new StringBuilder("{");
        if (title != null) 
            builder.append("\"title\":\"").append(escapeJson(title)).append("\",");
        if (description != null) 
            builder.append("\"description\":\"").append(escapeJson(description)).append("\",");
        builder.append("\"color\":").append(color).append(",");
        if (thumbnailUrl != null) 
            builder.append("\"thumbnail\":{\"url\":\"").append(escapeJson(thumbnailUrl)).append("\"},");
        if (!fields.isEmpty()) {
            builder.append("\"fields\":[");
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) 
                    builder.append(",");
                builder.append(fields.get(i).toJson());
            }
            builder.append("],");
        }
        if (footerText != null) 
            builder.append("\"footer\":{\"text\":\"").append(escapeJson(footerText)).append("\"},");
        if (builder.charAt(builder.length() - 1) == ',') 
            builder.deleteCharAt(builder.length() - 1);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and control characters are
     * not doubled again. Only backslash, double quote, newline, carriage return and tab are
     * escaped.
     */
    static String escapeJson(final String text) {
        return text.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
}
