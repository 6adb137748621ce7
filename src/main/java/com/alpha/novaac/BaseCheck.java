package com.alpha.novaac;

import org.bukkit.entity.Player;

/**
 * Contract for a check. Name and category identify it; a check may do its work in listeners
 * instead.
 */
public interface BaseCheck {
    /**
     * Special check logic handling.
     * 
     * @param player    The player being checked
     * @param data      The player data
     * @param eventData Extra data about the event
     */
    void handleCheck(Player player, PlayerData data, Object eventData);
    
    /**
     * Get the check name.
     */
    String getCheckName();
    
    /**
     * Get the check category.
     */
    String getCategory();
}
