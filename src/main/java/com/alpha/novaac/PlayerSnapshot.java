/*
 * Holds one sampled player state: time, location, both item arrays, health, food level and game
 * mode name. ReplayManager builds these each sample and writes their fields into a replay file.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class PlayerSnapshot {
    private final long timestamp;
    private final Location location;
    private final ItemStack[] inventory;
    private final ItemStack[] armorContents;
    private final double health;
    private final int foodLevel;
    private final String gameMode;

    /**
     * Stores the references as given; ReplayManager clones the location and item arrays first, so
     * later player changes do not alter a stored frame.
     */
    public PlayerSnapshot(long timestamp, Location location, ItemStack[] inventory, ItemStack[] armorContents, double health, int foodLevel, String gameMode) {
        this.timestamp = timestamp;
        this.location = location;
        this.inventory = inventory;
        this.armorContents = armorContents;
        this.health = health;
        this.foodLevel = foodLevel;
        this.gameMode = gameMode;
    }

    public long getTimestamp() { return timestamp; }
    public Location getLocation() { return location; }
    public ItemStack[] getInventory() { return inventory; }
    public ItemStack[] getArmorContents() { return armorContents; }
    public double getHealth() { return health; }
    public int getFoodLevel() { return foodLevel; }
    public String getGameMode() { return gameMode; }
}
