// Stand-in for the Bukkit API (org.bukkit.ChatColor): only the members the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Only GOLD, GRAY and WHITE exist here, unlike Bukkit's full set of colors and formats, but
 * stripping and alternate-code translation work as in Bukkit.
 */
public enum ChatColor {
    GOLD('6'),
    GRAY('7'),
    WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return text;
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) >= 0) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
