package com.alpha.novaac;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Recognises Bedrock players joined through Geyser/Floodgate and gives the Bedrock checks their
 * allowances for blocks whose collision differs on Bedrock and for Bedrock hit registration.
 */
public final class BedrockDetector {

    // Floodgate's default username prefix; '*' is the other common choice. Java names cannot
    // contain either.
    private static final String NAME_PREFIXES = ".*";

    // Name parts of blocks whose shape or collision differs between Bedrock and Java
    private static final Set<String> SPECIAL_PARTS = Set.of(
            "STAIRS", "SLAB", "FENCE", "WALL", "CARPET", "SNOW", "_BED", "CHEST", "DOOR", "GATE",
            "SCAFFOLDING", "HONEY_BLOCK", "SLIME_BLOCK", "SOUL_SAND", "POWDER_SNOW", "LADDER", "VINE",
            "COBWEB", "BAMBOO", "CAULDRON", "HOPPER", "ANVIL", "CHAIN", "LANTERN", "BELL", "LECTERN",
            "CAMPFIRE", "DRIPLEAF", "DRIPSTONE", "LILY_PAD", "PANE", "IRON_BARS", "HEAD", "SKULL",
            "CAKE", "FLOWER_POT", "END_ROD", "PISTON", "SEA_PICKLE", "CACTUS");

    // Items that slow the player while in use
    private static final Set<String> USABLE_ITEMS = Set.of(
            "BOW", "CROSSBOW", "SHIELD", "TRIDENT", "POTION", "MILK_BUCKET", "HONEY_BOTTLE",
            "SPYGLASS", "GOAT_HORN");

    private BedrockDetector() {
    }

    /**
     * The flag stored on join wins; otherwise the player is looked at directly.
     */
    public static boolean isBedrockPlayerWithData(Player player, PlayerData data) {
        if (data != null && data.isBedrockPlayer()) return true;
        return isBedrockPlayer(player);
    }

    /**
     * Floodgate builds a Bedrock player's UUID from the XUID with the upper 64 bits zero
     * (00000000-0000-0000-0009-...) and prefixes the name. A linked account keeps its Java UUID,
     * so the Floodgate API is asked too when that plug-in runs.
     */
    public static boolean isBedrockPlayer(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        if (uuid != null && uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() != 0L) return true;
        if (isBedrockName(player.getName())) return true;
        return uuid != null && askFloodgate(uuid);
    }

    /**
     * A Floodgate-prefixed player name, or a client/brand name that names the Bedrock bridge.
     */
    public static boolean isBedrockName(String name) {
        if (name == null || name.isEmpty()) return false;
        if (NAME_PREFIXES.indexOf(name.charAt(0)) >= 0) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("geyser") || lower.contains("floodgate") || lower.contains("bedrock");
    }

    private static boolean askFloodgate(UUID uuid) {
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("floodgate")) return false;
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object result = api.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, uuid);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isSpecialBlock(Material material) {
        if (material == null) return false;
        String name = material.name();
        // A full block whose name contains a part above
        if (name.equals("SNOW_BLOCK")) return false;
        for (String part : SPECIAL_PARTS) {
            if (name.contains(part)) return true;
        }
        return false;
    }

    /**
     * Any special block in the 3x3 columns around the feet, from one below the feet to head
     * height.
     */
    public static boolean isNearSpecialBlock(Location location) {
        if (location == null || location.getWorld() == null) return false;
        World world = location.getWorld();
        BlockMaterialCache cache = BlockMaterialCache.getInstance();
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (isSpecialBlock(cache.getMaterialAt(world, bx + dx, by + dy, bz + dz))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Extra horizontal speed per move: 0.15 when the feet touch a special block (at or below
     * them), 0.08 when one is only nearby, else 0.
     */
    public static double blockLeniency(Location from, Location to) {
        if (touchesSpecialBlock(from) || touchesSpecialBlock(to)) return 0.15;
        if (isNearSpecialBlock(from) || isNearSpecialBlock(to)) return 0.08;
        return 0.0;
    }

    private static boolean touchesSpecialBlock(Location location) {
        if (location == null || location.getWorld() == null) return false;
        BlockMaterialCache cache = BlockMaterialCache.getInstance();
        World world = location.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return isSpecialBlock(cache.getMaterialAt(world, x, y, z))
                || isSpecialBlock(cache.getMaterialAt(world, x, y - 1, z));
    }

    /**
     * Food, bows, shields and the like, which slow the player while used.
     */
    public static boolean isUsableItem(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        if (type == null || type.isAir()) return false;
        return type.isEdible() || USABLE_ITEMS.contains(type.name());
    }

    /**
     * How far the target's box is grown for Bedrock reach and hitbox checks: Java's 0.1 margin,
     * 0.05 for Bedrock aim, up to 0.20 for latency (0.0008 per ms of ping), up to 0.10 for a combo
     * (0.001 per recent hit) and 0.05 at a high speed level. Capped at 0.45.
     */
    public static double calculateTolerance(Player player, PlayerData data, int updateId, double speedLevel) {
        double tolerance = 0.15;
        int ping = data == null ? 0 : Math.max(0, data.getPingEstimate());
        tolerance += Math.min(0.20, ping * 0.0008);
        tolerance += Math.min(0.10, Math.max(0, updateId) * 0.001);
        if (speedLevel > 30.0) tolerance += 0.05;
        return Math.min(0.45, tolerance);
    }
}
