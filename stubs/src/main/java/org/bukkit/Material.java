// Stand-in for the Bukkit API (org.bukkit.Material): the constants the plug-in uses, with real properties.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Block and item types. Properties come from a few name rules and small explicit sets, close to
 * vanilla: ores hardness 3 (deepslate 4.5), stone 1.5, obsidian 50, dirt 0.5, glass 0.3, ...
 */
public enum Material implements Keyed {
    /**
     * Every property is derived at class load from name rules and small name sets, whereas Bukkit
     * takes these values from the game's own block data. A name ending in _ORE or
     * _STAINED_GLASS_PANE, ANCIENT_DEBRIS, or a name in OTHER_BLOCKS counts as a block. Solid,
     * occluding and transparent then follow from whether it is a block, air, a liquid or passable.
     * Any constant outside these rules is an item, with every flag false unless it is listed as
     * edible.
     */
    AIR, ANCIENT_DEBRIS, ANVIL, APPLE, ARROW, BAKED_POTATO, BARRIER, BEACON, BEDROCK, BEEF, BEETROOT,
    BEETROOT_SOUP, BELL, BLAZE_POWDER, BLAZE_ROD, BLUE_ICE, BLUE_STAINED_GLASS_PANE, BOOK, BOW, BREAD,
    BRICKS, BUBBLE_COLUMN, CAKE, CARROT, CAVE_AIR, CAVE_VINES, CAVE_VINES_PLANT, CHEST, CHICKEN,
    CHORUS_FRUIT, CLOCK, COAL_BLOCK, COAL_ORE, COBWEB, COD, COMMAND_BLOCK, COMPARATOR, COMPASS,
    COOKED_BEEF, COOKED_CHICKEN, COOKED_COD, COOKED_MUTTON, COOKED_PORKCHOP, COOKED_RABBIT,
    COOKED_SALMON, COOKIE, COPPER_ORE, CYAN_STAINED_GLASS_PANE, DEEPSLATE_COAL_ORE,
    DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_GOLD_ORE,
    DEEPSLATE_IRON_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE, DIAMOND_BOOTS, DIAMOND_CHESTPLATE,
    DIAMOND_ORE, DIAMOND_PICKAXE, DIAMOND_SWORD, DIRT, DRIED_KELP, EGG, ELYTRA, EMERALD, EMERALD_ORE,
    ENCHANTED_GOLDEN_APPLE, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, END_CRYSTAL, END_PORTAL_FRAME,
    EXPERIENCE_BOTTLE, FEATHER, FERN, FILLED_MAP, FIREWORK_ROCKET, FIRE_CHARGE, FROSTED_ICE, GHAST_TEAR,
    GLASS, GLOWSTONE, GLOWSTONE_DUST, GLOW_BERRIES, GOLDEN_APPLE, GOLDEN_AXE, GOLDEN_BOOTS,
    GOLDEN_CARROT, GOLDEN_SWORD, GOLD_INGOT, GOLD_NUGGET, GOLD_ORE, GRASS_BLOCK, GRAY_DYE,
    GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, HAY_BLOCK, HONEY_BLOCK, HONEY_BOTTLE, HOPPER,
    ICE, IRON_AXE, IRON_BARS, IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_INGOT, IRON_ORE,
    IRON_PICKAXE, IRON_SWORD, ITEM_FRAME, KELP, KNOWLEDGE_BOOK, LADDER, LAPIS_ORE, LARGE_FERN, LAVA,
    LAVA_BUCKET, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HORSE_ARMOR, LEATHER_LEGGINGS, LEVER,
    LIGHT_BLUE_DYE, LILY_PAD, LIME_CONCRETE, LIME_DYE, MACE, MAGENTA_STAINED_GLASS_PANE, MAGMA_BLOCK,
    MAGMA_CREAM, MAP, MELON_SLICE, MILK_BUCKET, MINECART, MUSHROOM_STEW, MUTTON, NAME_TAG,
    NETHERITE_PICKAXE, NETHERITE_SWORD, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, NETHER_STAR, NOTE_BLOCK,
    OAK_BOAT, OAK_DOOR, OAK_SIGN, OBSERVER, OBSIDIAN, OMINOUS_BOTTLE, ORANGE_STAINED_GLASS_PANE, PACKED_ICE,
    PAPER, PHANTOM_MEMBRANE, PLAYER_HEAD, POISONOUS_POTATO, PORKCHOP, POTATO, POTION, POWDER_SNOW,
    PUFFERFISH, PUMPKIN_PIE, PURPLE_STAINED_GLASS_PANE, RABBIT, RABBIT_FOOT, RABBIT_STEW, REDSTONE,
    REDSTONE_BLOCK, REDSTONE_ORE, REDSTONE_TORCH, RED_BED, RED_STAINED_GLASS_PANE, REPEATER,
    RESPAWN_ANCHOR, ROTTEN_FLESH, SADDLE, SALMON, SAND, SANDSTONE, SCAFFOLDING, SEAGRASS, SHIELD,
    SHULKER_SHELL, SKELETON_SKULL, SLIME_BALL, SLIME_BLOCK, SNOW, SOUL_SAND, SOUL_SOIL, SPIDER_EYE,
    SPRUCE_BOAT, SPYGLASS, STICK, STONE, STONE_SLAB, SUGAR, SUSPICIOUS_STEW, SWEET_BERRIES,
    TALL_SEAGRASS, TNT, TOTEM_OF_UNDYING, TROPICAL_FISH, TWISTING_VINES, TWISTING_VINES_PLANT, VINE,
    VOID_AIR, WATER, WATER_BUCKET, WEEPING_VINES, WEEPING_VINES_PLANT, WRITABLE_BOOK;

    private static final Set<String> OTHER_BLOCKS = Set.of("AIR", "ANVIL", "BARRIER", "BEACON", "BEDROCK",
            "BELL", "BLUE_ICE", "BRICKS", "BUBBLE_COLUMN", "CAKE", "CAVE_AIR", "CAVE_VINES", "CAVE_VINES_PLANT",
            "CHEST", "COAL_BLOCK", "COBWEB", "COMMAND_BLOCK", "COMPARATOR", "DIRT", "ENDER_CHEST",
            "END_PORTAL_FRAME", "FERN", "FROSTED_ICE", "GLASS", "GLOWSTONE", "GRASS_BLOCK", "HAY_BLOCK",
            "HONEY_BLOCK", "HOPPER", "ICE", "IRON_BARS", "KELP", "LADDER", "LARGE_FERN", "LAVA", "LEVER",
            "LILY_PAD", "LIME_CONCRETE", "MAGMA_BLOCK", "NOTE_BLOCK", "OAK_DOOR", "OAK_SIGN", "OBSERVER", "OBSIDIAN",
            "PACKED_ICE", "PLAYER_HEAD", "POWDER_SNOW", "REDSTONE_BLOCK", "REDSTONE_TORCH", "RED_BED", "REPEATER",
            "RESPAWN_ANCHOR", "SAND", "SANDSTONE", "SCAFFOLDING", "SEAGRASS", "SKELETON_SKULL", "SLIME_BLOCK",
            "SNOW", "SOUL_SAND", "SOUL_SOIL", "STONE", "STONE_SLAB", "TALL_SEAGRASS", "TNT", "TWISTING_VINES",
            "TWISTING_VINES_PLANT", "VINE", "VOID_AIR", "WATER", "WEEPING_VINES", "WEEPING_VINES_PLANT");
    private static final Set<String> AIRS = Set.of("AIR", "CAVE_AIR", "VOID_AIR");
    private static final Set<String> LIQUIDS = Set.of("WATER", "LAVA", "BUBBLE_COLUMN");
    /** Blocks with no collision box (besides air and liquids). */
    private static final Set<String> PASSABLE = Set.of("CAVE_VINES", "CAVE_VINES_PLANT", "COBWEB", "FERN",
            "KELP", "LADDER", "LARGE_FERN", "LEVER", "OAK_SIGN", "POWDER_SNOW", "REDSTONE_TORCH", "SCAFFOLDING", "SEAGRASS",
            "TALL_SEAGRASS", "TWISTING_VINES", "TWISTING_VINES_PLANT", "VINE", "WEEPING_VINES",
            "WEEPING_VINES_PLANT");
    /** Solid blocks that are not full opaque cubes. */
    private static final Set<String> NOT_OCCLUDING = Set.of("ANVIL", "BARRIER", "BEACON", "BELL", "CAKE",
            "CHEST", "COMPARATOR", "ENDER_CHEST", "END_PORTAL_FRAME", "FROSTED_ICE", "GLASS", "HONEY_BLOCK",
            "HOPPER", "ICE", "IRON_BARS", "LILY_PAD", "OAK_DOOR", "PLAYER_HEAD", "RED_BED", "REPEATER",
            "SKELETON_SKULL", "SLIME_BLOCK", "SNOW", "STONE_SLAB");
    private static final Set<String> EDIBLE = Set.of("APPLE", "BAKED_POTATO", "BEEF", "BEETROOT",
            "BEETROOT_SOUP", "BREAD", "CARROT", "CHICKEN", "CHORUS_FRUIT", "COD", "COOKED_BEEF", "COOKED_CHICKEN",
            "COOKED_COD", "COOKED_MUTTON", "COOKED_PORKCHOP", "COOKED_RABBIT", "COOKED_SALMON", "COOKIE",
            "DRIED_KELP", "ENCHANTED_GOLDEN_APPLE", "GLOW_BERRIES", "GOLDEN_APPLE", "GOLDEN_CARROT",
            "HONEY_BOTTLE", "MELON_SLICE", "MUSHROOM_STEW", "MUTTON", "POISONOUS_POTATO", "PORKCHOP", "POTATO",
            "PUFFERFISH", "PUMPKIN_PIE", "RABBIT", "RABBIT_STEW", "ROTTEN_FLESH", "SALMON", "SPIDER_EYE",
            "SUSPICIOUS_STEW", "SWEET_BERRIES", "TROPICAL_FISH");
    private static final Map<String, Float> HARDNESS = new HashMap<>();

    static {
        Object[] h = {"ANCIENT_DEBRIS", 30f, "ANVIL", 5f, "BARRIER", -1f, "BEACON", 3f, "BEDROCK", -1f,
            "BELL", 5f, "BLUE_ICE", 2.8f, "BRICKS", 2f, "CAKE", 0.5f, "CHEST", 2.5f, "COAL_BLOCK", 5f,
            "COBWEB", 4f, "COMMAND_BLOCK", -1f, "DIRT", 0.5f, "ENDER_CHEST", 22.5f, "END_PORTAL_FRAME", -1f,
            "FROSTED_ICE", 0.5f, "GLASS", 0.3f, "GLOWSTONE", 0.3f, "GRASS_BLOCK", 0.6f, "HAY_BLOCK", 0.5f,
            "HOPPER", 3f, "ICE", 0.5f, "IRON_BARS", 5f, "LADDER", 0.4f, "LAVA", 100f, "LEVER", 0.5f,
            "LIME_CONCRETE", 1.8f, "MAGMA_BLOCK", 0.5f, "NOTE_BLOCK", 0.8f, "OAK_DOOR", 3f, "OAK_SIGN", 1f, "OBSERVER", 3f,
            "OBSIDIAN", 50f, "PACKED_ICE", 0.5f, "PLAYER_HEAD", 1f, "POWDER_SNOW", 0.25f, "REDSTONE_BLOCK", 5f,
            "RED_BED", 0.2f, "RESPAWN_ANCHOR", 50f, "SAND", 0.5f, "SANDSTONE", 0.8f, "SKELETON_SKULL", 1f,
            "SNOW", 0.1f, "SOUL_SAND", 0.5f, "SOUL_SOIL", 0.5f, "STONE", 1.5f, "STONE_SLAB", 2f, "VINE", 0.2f,
            "WATER", 100f, "BUBBLE_COLUMN", 0f};
        for (int i = 0; i < h.length; i += 2) {
            HARDNESS.put((String) h[i], (Float) h[i + 1]);
        }
        // For example, DEEPSLATE_IRON_ORE ends in _ORE, so it is a block. It is not air, a liquid
        // or passable, so it is solid, and it is not in NOT_OCCLUDING, so it is occluding and not
        // transparent. The deepslate check runs before the plain-ore check, so it gets hardness
        // 4.5 rather than 3.
        for (Material m : values()) {
            String n = m.name();
            m.air = AIRS.contains(n);
            m.block = n.endsWith("_ORE") || n.endsWith("_STAINED_GLASS_PANE") || n.equals("ANCIENT_DEBRIS")
                    || OTHER_BLOCKS.contains(n);
            boolean liquid = LIQUIDS.contains(n);
            m.solid = m.block && !m.air && !liquid && !PASSABLE.contains(n);
            m.occluding = m.solid && !NOT_OCCLUDING.contains(n) && !n.endsWith("_STAINED_GLASS_PANE");
            m.transparent = m.air || (m.block && !m.solid && !liquid);
            m.edible = EDIBLE.contains(n);
            if (n.startsWith("DEEPSLATE_") && n.endsWith("_ORE")) {
                m.hardness = 4.5f;
            } else if (n.endsWith("_ORE")) {
                m.hardness = 3f;
            } else if (n.endsWith("_STAINED_GLASS_PANE")) {
                m.hardness = 0.3f;
            } else {
                m.hardness = HARDNESS.getOrDefault(n, 0f);
            }
        }
    }

    private boolean block;
    private boolean air;
    private boolean solid;
    private boolean occluding;
    private boolean transparent;
    private boolean edible;
    private float hardness;

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return air;
    }

    /** True when entities collide with the block. */
    public boolean isSolid() {
        return solid;
    }

    /** True for full opaque cubes. */
    public boolean isOccluding() {
        return occluding;
    }

    /** True for air and blocks with no collision that are not liquids. */
    @Deprecated
    public boolean isTransparent() {
        return transparent;
    }

    public boolean isEdible() {
        return edible;
    }

    public float getHardness() {
        if (!block) {
            throw new IllegalArgumentException("The Material is not a block!");
        }
        return hardness;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The constant with exactly this name, or null. */
    public static Material getMaterial(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
