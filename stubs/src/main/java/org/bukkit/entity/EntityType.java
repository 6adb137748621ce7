// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the constants the plug-in uses, plus LIGHTNING_BOLT, BOAT and HORSE for the host's lightning and vehicles.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND,
    BEE,
    BOAT,
    CAVE_SPIDER,
    CREEPER,
    ELDER_GUARDIAN,
    ENDERMAN,
    ENDER_DRAGON,
    END_CRYSTAL,
    GHAST,
    HORSE,
    IRON_GOLEM,
    LIGHTNING_BOLT,
    MAGMA_CUBE,
    PHANTOM,
    PLAYER,
    SHULKER,
    SILVERFISH,
    SKELETON,
    SLIME,
    SPIDER,
    VEX,
    WARDEN,
    WITHER,
    ZOMBIE
}
