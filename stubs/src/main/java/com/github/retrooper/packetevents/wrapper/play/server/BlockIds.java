// Stand-in helper for the PacketEvents API wrappers (com.github.retrooper.packetevents.wrapper.play.server): block names to stand-in global ids.
package com.github.retrooper.packetevents.wrapper.play.server;

import org.bukkit.Material;

import java.util.Locale;

/**
 * Turns a block given by the host into a global state id, numbered as WrappedBlockState reads
 * them: a number is taken as is, a name ("stone", "minecraft:stone") is 0 for air and otherwise
 * the Material constant's ordinal + 1.
 */
final class BlockIds {
    private BlockIds() {
    }

    static int idOf(String token) {
        String s = token.trim();
        if (!s.isEmpty() && (Character.isDigit(s.charAt(0)) || s.charAt(0) == '-')) {
            return Integer.parseInt(s);
        }
        if (s.startsWith("minecraft:")) s = s.substring("minecraft:".length());
        Material material = Material.valueOf(s.toUpperCase(Locale.ROOT));
        return material == Material.AIR ? 0 : material.ordinal() + 1;
    }
}
