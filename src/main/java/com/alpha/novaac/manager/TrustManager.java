/*
 * Keeps a trust score per player UUID in memory. Scores are loaded from trust.yml in the plugin's
 * data folder at construction and written back only when save is called. addTrust and removeTrust
 * go through setTrust, which clamps to 0.1..2.0, and getMultiplier maps a score to a factor that
 * rises as trust falls. Players without an entry read as 1.0.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tracks per-player trust scores, persisted in trust.yml.
 */
public class TrustManager {

    private final Main plugin;
    private final Map<UUID, Double> trustLevels = new ConcurrentHashMap<>();

    public TrustManager(Main plugin) {
        this.plugin = plugin;
        load();
    }

    public double getTrust(Player player) {
        return trustLevels.getOrDefault(player.getUniqueId(), 1.0);
    }

    public void setTrust(Player player, double value) {
        // Example: 1.9 plus 0.3 gives 2.2, stored as 2.0. Values read by load or seeded by
        // handleJoin do not pass through this clamp.
        double clamped = Math.max(0.1, Math.min(2.0, value));
        trustLevels.put(player.getUniqueId(), clamped);
    }

    public void addTrust(Player player, double delta) {
        setTrust(player, getTrust(player) + delta);
    }

    public void removeTrust(Player player, double delta) {
        setTrust(player, getTrust(player) - delta);
    }

    /**
     * Lower trust yields a higher multiplier.
     */
    public double getMultiplier(Player player) {
        // Upper bands are tested first: 1.5 and above gives 0.5, and 1.2 up to 1.5 gives 0.8. At
        // the low end, 0.2 or less gives 2.0 and up to 0.5 gives 1.5; anything strictly between
        // 0.5 and 1.2 stays neutral at 1.0.
        double trust = getTrust(player);
        if (trust >= 1.5) return 0.5;
        if (trust >= 1.2) return 0.8;
        if (trust <= 0.2) return 2.0;
        if (trust <= 0.5) return 1.5;
        return 1.0;
    }

    public void handleJoin(Player player) {
        // Seeds 1.0 only for unseen players, so a score loaded from trust.yml or set earlier
        // survives a rejoin.
        if (!trustLevels.containsKey(player.getUniqueId())) {
            trustLevels.put(player.getUniqueId(), 1.0);
        }
    }

    public void save() {
        // A fresh configuration is built from the map, so the saved file holds exactly the
        // in-memory entries, one top-level key per UUID string. A write failure is only logged.
        FileConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, Double> entry : trustLevels.entrySet()) {
            cfg.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            cfg.save(new File(plugin.getDataFolder(), "trust.yml"));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save trust.yml: " + e.getMessage());
        }
    }

    private void load() {
        File file = new File(plugin.getDataFolder(), "trust.yml");
        // With no file, every player starts from the default. Keys that are not valid UUIDs are
        // skipped, and non-numeric values read as 0.0 through getDouble's default.
        if (!file.exists()) return;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String key : cfg.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                trustLevels.put(uuid, cfg.getDouble(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
