/*
 * Brings the loaded config.yml and checks.yml up to date with the defaults bundled in the plugin
 * jar, copying in keys that are missing and leaving existing values alone. It then adds missing
 * per-check sections through ConfigManager, deletes known leftover files from the data folder, and
 * stamps both files with schema version 2. It works on the configurations ConfigManager already
 * holds and saves through it, so ConfigManager must have loaded them first.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigMigrator {
    private static final int CONFIG_SCHEMA_VERSION = 2;
    private static final Set<String> KNOWN_CATEGORIES =
            new HashSet<>(Arrays.asList("buffer-decay", "movement", "combat", "bedrock", "misc", "exploit", "block", "damage", "planned-features"));
    /**
     * Compared against lowercased file names; deleteLegacyFiles also removes any file ending in
     * ".yml.bak" or ".yml.old".
     */
    private static final Set<String> LEGACY_FILE_NAMES =
            new HashSet<>(Arrays.asList("config_old.yml", "checks_old.yml", "config.bak", "checks.bak",
                    "novaac.yml", "settings.yml", "checks_legacy.yml", "config_legacy.yml"));

    private final Main plugin;
    private final ConfigManager configManager;

    public ConfigMigrator(Main plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public final MigrationResult migrateConfigs() {
        // values counts every key or section added from bundled defaults plus the check sections
        // added, and removed counts files actually deleted.
        int values = 0;

        values += migrateFile("config.yml", "config");
        values += migrateFile("checks.yml", "checks");

        int addedCheckDefaults = configManager.addMissingCheckDefaults();
        values += addedCheckDefaults;

        int removed = 0;
        removed += deleteLegacyFiles();

        // Version stamping runs last, after the merges and deletions above.
        updateSchemaVersions();
        return new MigrationResult(values, removed, addedCheckDefaults);
    }

    private int migrateFile(String resourceName, String configName) {
        // Returns 0 when the named configuration is not loaded or the jar has no matching
        // resource.
        FileConfiguration target = configManager.getConfiguration(configName);
        if (target == null) {
            return 0;
        }

        YamlConfiguration defaults = loadDefaultResource(resourceName);
        if (defaults == null) {
            return 0;
        }

        int added = mergeSection(defaults, target, "");
        // Saves and clears the enabled cache only when the merge added something, so up-to-date
        // files are not rewritten.
        if (added > 0) {
            configManager.saveConfig(configName);
            configManager.clearCache();
        }
        return added;
    }

    private YamlConfiguration loadDefaultResource(String path) {
        // getResource returns null when the jar has no such entry. The stream is closed by
        // try-with-resources, and any failure is logged and reported as null.
        try (InputStream stream = plugin.getResource(path)) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load resource defaults for " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Walks the defaults recursively. Each section created counts 1 and each leaf copied counts 1.
     * For example, defaults alerts.sound.{enabled, pitch} against a file without "alerts" gives 1
     * + 1 + 2 = 4.
     */
    private int mergeSection(ConfigurationSection defaults, ConfigurationSection current, String path) {
        int changes = 0;
        for (String key : defaults.getKeys(false)) {
            String currentPath = path.isEmpty() ? key : path + "." + key;
            Object value = defaults.get(key);
            if (value instanceof ConfigurationSection) {
                ConfigurationSection source = (ConfigurationSection) value;
                if (!current.contains(key)) {
                    current.createSection(key);
                    changes++;
                }
                ConfigurationSection target = current.getConfigurationSection(key);
                // When current holds a plain value where defaults has a section, contains is true
                // but getConfigurationSection is null, so the value is replaced by an empty
                // section without being counted.
                if (target == null) {
                    target = current.createSection(key);
                }
                changes += mergeSection(source, target, currentPath);
                continue;
            }
            // An existing leaf is kept whatever its type or value.
            if (!current.contains(key)) {
                current.set(key, value);
                changes++;
            }
        }
        return changes;
    }

    private int deleteLegacyFiles() {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder == null || !dataFolder.isDirectory()) {
            return 0;
        }
        int removed = 0;
        File[] files = dataFolder.listFiles();
        if (files == null) {
            return 0;
        }
        // Only regular files directly inside the data folder are considered; subfolders are not
        // searched, and a failed delete is not counted.
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!LEGACY_FILE_NAMES.contains(name) && !name.endsWith(".yml.bak") && !name.endsWith(".yml.old")) {
                continue;
            }
            if (file.delete()) {
                removed++;
                plugin.getLogger().info("Removed legacy config file: " + file.getName());
            }
        }
        return removed;
    }

    private void updateSchemaVersions() {
        FileConfiguration root = plugin.getConfig();
        int configVersion = root.getInt("config-schema-version", 0);
        // The stored version is only raised, never lowered, so a file already at 3 keeps 3.
        if (configVersion < CONFIG_SCHEMA_VERSION) {
            root.set("config-schema-version", CONFIG_SCHEMA_VERSION);
            plugin.saveConfig();
        }

        FileConfiguration checks = configManager.getConfiguration("checks");
        if (checks != null) {
            int checksVersion = checks.getInt("config-schema-version", 0);
            if (checksVersion < CONFIG_SCHEMA_VERSION) {
                checks.set("config-schema-version", CONFIG_SCHEMA_VERSION);
                configManager.saveConfig("checks");
            }
        }
    }

}
