// Stand-in for the Bukkit API (org.bukkit.Tag): only the members the plug-in calls.
package org.bukkit;

import java.util.Set;

/**
 * Tags here are fixed name rules over this stub's materials, so LEAVES and WOOL are empty and
 * MINEABLE_HOE holds only HAY_BLOCK.
 */
public interface Tag<T extends Keyed> {

    Tag<Material> LEAVES = new MaterialTag(m -> m.name().endsWith("_LEAVES"));
    Tag<Material> WOOL = new MaterialTag(m -> m.name().endsWith("_WOOL"));
    Tag<Material> MINEABLE_PICKAXE = new MaterialTag(m -> m.name().endsWith("_ORE")
            || Set.of("ANCIENT_DEBRIS", "ANVIL", "BELL", "BLUE_ICE", "BRICKS", "COAL_BLOCK", "ENDER_CHEST",
                    "FROSTED_ICE", "HOPPER", "ICE", "IRON_BARS", "LIME_CONCRETE", "MAGMA_BLOCK", "OBSERVER",
                    "OBSIDIAN", "PACKED_ICE", "REDSTONE_BLOCK", "RESPAWN_ANCHOR", "SANDSTONE", "STONE",
                    "STONE_SLAB").contains(m.name()));
    Tag<Material> MINEABLE_AXE = new MaterialTag(m -> Set.of("CHEST", "LADDER", "NOTE_BLOCK", "OAK_DOOR",
            "VINE", "CAVE_VINES", "CAVE_VINES_PLANT", "TWISTING_VINES", "TWISTING_VINES_PLANT", "WEEPING_VINES",
            "WEEPING_VINES_PLANT").contains(m.name()));
    Tag<Material> MINEABLE_SHOVEL = new MaterialTag(m -> Set.of("DIRT", "GRASS_BLOCK", "POWDER_SNOW", "SAND",
            "SNOW", "SOUL_SAND", "SOUL_SOIL").contains(m.name()));
    Tag<Material> MINEABLE_HOE = new MaterialTag(m -> m.name().endsWith("_LEAVES") || m == Material.HAY_BLOCK);

    boolean isTagged(T item);
}
