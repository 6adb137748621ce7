package com.alpha.novaac;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * What a player carried when they logged out, kept in Main.offlineRecords (lower-case name) so
 * staff can inspect them while offline.
 */
public class OfflineInspectRecord {
    public ItemStack[] contents;
    public ItemStack[] armor;
    public ItemStack[] enderChest;
    public List<PotionEffect> effects;
    // Play-time statistic (PLAY_ONE_MINUTE), not a wall-clock time
    public int playTime;
    public double health;
    public int foodLevel;
    public GameMode gameMode;
    public World world;
}
