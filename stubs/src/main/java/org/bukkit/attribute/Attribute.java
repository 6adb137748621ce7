// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute): the names the plug-in looks up.
package org.bukkit.attribute;

/**
 * The plug-in looks names up with valueOf, trying the 1.21.3+ name first and the older
 * GENERIC_ name second; both spellings resolve here.
 */
public enum Attribute {
    MOVEMENT_SPEED,
    GENERIC_MOVEMENT_SPEED,
    GENERIC_ATTACK_SPEED,
    ENTITY_INTERACTION_RANGE
}
