/*
 * Loads four YAML files from the plugin's data folder into a map keyed by file name without the
 * .yml extension, copying each from the bundled resources when absent, and exposes typed lookups
 * with defaults over them. Check, message and GUI lookups go through getConfig by key, while
 * global and alert settings read the plugin's own config object. Setters change the in-memory
 * configuration and then save the whole file straight away. Reload rereads every stored file and
 * then the plugin's own config.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final Main plugin;
    /**
     * Both maps share the same keys; configFiles keeps the on-disk location so reload and save can
     * find the file for a key.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private final Map<String, File> configFiles = new HashMap<>();
    
    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        setupConfigs();
    }
    
    private void setupConfigs() {
        loadConfig("config.yml");
        loadConfig("checks.yml");
        loadConfig("messages.yml");
        loadConfig("gui.yml");
    }
    
    private void loadConfig(String fileName) {
        File configFile = new File(plugin.getDataFolder(), fileName);
        
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten; the bundled copy is
            // written only when the file is missing.
            plugin.saveResource(fileName, false);
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // "checks.yml" becomes the key "checks"; every ".yml" occurrence in the name is removed.
        String key = fileName.replace(".yml", "");
        configs.put(key, config);
        configFiles.put(key, configFile);
    }
    
    public FileConfiguration getConfig(String name) {
        // An unknown name returns null; the getters below rely on the fixed keys registered in
        // setupConfigs.
        return configs.get(name);
    }
    
    public void reloadConfig(String name) {
        File file = configFiles.get(name);
        if (file != null) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            configs.put(name, config);
        }
    }
    
    public void reloadAllConfigs() {
        for (String name : configs.keySet()) {
            // Each reload only replaces the value for a key already present, so the key set is not
            // structurally changed while being iterated.
            reloadConfig(name);
        }
        // The plugin's own config is reloaded separately because settings such as enabled and
        // debug are read through plugin.getConfig(), not the "config" entry in the map.
        plugin.reloadConfig();
    }
    
    public void saveConfig(String name) {
        File file = configFiles.get(name);
        FileConfiguration config = configs.get(name);
        
        if (file != null && config != null) {
            try {
                config.save(file);
            } catch (IOException e) {
                // A failed save is only logged; the in-memory change stays in place.
                plugin.getLogger().warning("Failed to save config " + name + ": " + e.getMessage());
            }
        }
    }
    
    public boolean isCheckEnabled(String checkName, String type) {
        FileConfiguration checksConfig = getConfig("checks");
        // The path is checkName.type.enabled, so name "fly" with type "A" reads "fly.A.enabled"; a
        // missing entry counts as enabled.
        return checksConfig.getBoolean(checkName + "." + type + ".enabled", true);
    }
    
    public boolean isAnticheatEnabled() {
        return plugin.getConfig().getBoolean("enabled", true);
    }
    
    public String getMessage(String key) {
        FileConfiguration messages = getConfig("messages");
        // A missing key returns a visible red placeholder naming the key instead of null.
        return messages.getString(key, "\u00a7cMessage not found: " + key);
    }
    
    public String getColoredMessage(String key) {
        // Every ampersand is converted, not only those that start a color code.
        return getMessage(key).replace("&", "\u00a7");
    }
    
    public boolean isGuiEnabled(String guiName) {
        FileConfiguration guiConfig = getConfig("gui");
        return guiConfig.getBoolean("enabled." + guiName, true);
    }
    
    public int getViolationThreshold(String checkName, String type) {
        FileConfiguration checksConfig = getConfig("checks");
        return checksConfig.getInt(checkName + "." + type + ".threshold", 5);
    }
    
    public long getPunishmentDuration(String checkName, String type) {
        FileConfiguration checksConfig = getConfig("checks");
        return checksConfig.getLong(checkName + "." + type + ".duration", 3600000L);
    }
    
    public String getPunishmentType(String checkName, String type) {
        FileConfiguration checksConfig = getConfig("checks");
        return checksConfig.getString(checkName + "." + type + ".punishment", "KICK");
    }
    
    public void setCheckEnabled(String checkName, String type, boolean enabled) {
        FileConfiguration checksConfig = getConfig("checks");
        checksConfig.set(checkName + "." + type + ".enabled", enabled);
        // Each setter writes the whole checks file immediately after the change.
        saveConfig("checks");
    }
    
    public void setViolationThreshold(String checkName, String type, int threshold) {
        FileConfiguration checksConfig = getConfig("checks");
        checksConfig.set(checkName + "." + type + ".threshold", threshold);
        saveConfig("checks");
    }
    
    public void setPunishmentType(String checkName, String type, String punishment) {
        FileConfiguration checksConfig = getConfig("checks");
        checksConfig.set(checkName + "." + type + ".punishment", punishment);
        saveConfig("checks");
    }
    
    public boolean isDebugMode() {
        return plugin.getConfig().getBoolean("debug", false);
    }
    
    public int getMaxAlertsPerSecond() {
        return plugin.getConfig().getInt("alerts.max_per_second", 5);
    }
    
    public boolean isSoundEnabled() {
        return plugin.getConfig().getBoolean("alerts.sound.enabled", true);
    }
    
    public String getAlertSound() {
        return plugin.getConfig().getString("alerts.sound.type", "BLOCK_NOTE_BLOCK_PLING");
    }
    
    public float getAlertVolume() {
        return (float) plugin.getConfig().getDouble("alerts.sound.volume", 1.0);
    }
    
    public float getAlertPitch() {
        return (float) plugin.getConfig().getDouble("alerts.sound.pitch", 1.0);
    }
}
