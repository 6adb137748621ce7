/*
 * Holds one name/value/inline entry and renders it as a JSON object. Text goes through
 * EmbedBuilder.escapeJson, and inline is written as a bare true or false.
 */
package com.alpha.novaac;

final class EmbedField {

    final String name;
    final String value;
    final boolean inline;

    EmbedField(final String name, final String value, final boolean inline) {
        this.name = name;
        this.value = value;
        this.inline = inline;
    }

    final String toJson() {
        return "{\"name\":\"" + EmbedBuilder.escapeJson(name) + "\"," +
               "\"value\":\"" + EmbedBuilder.escapeJson(value) + "\"," +
               "\"inline\":" + inline + "}";
    }
}
