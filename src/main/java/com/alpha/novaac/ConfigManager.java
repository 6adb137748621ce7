/*
 * Loads config.yml and checks.yml from the plugin data folder into YAML configurations keyed by
 * file name without ".yml", and answers per-check questions such as enabled state, threshold,
 * punishment and lagback. Most getters look in checks.yml under "category.check" first and then
 * fall back to legacy "checks.category.check" paths in the plugin's main config; getThreshold
 * reverses that order. Setters write to both places and save. Enabled lookups are memoized in a
 * cache keyed by lowercased "category.check". Reloads and bulk default writes clear that cache,
 * and setCheckEnabled writes the new value straight into it.
 */
package com.alpha.novaac;

import com.alpha.novaac.core.CheckRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final Main plugin;
    /**
     * Loaded configurations keyed by the id built in loadConfig, so "checks.yml" is stored as
     * "checks".
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    /**
     * Backing files under the same ids as configs; reload and saveConfig find their file here and
     * ignore names that are not present.
     */
    private final Map<String, File> configFiles = new HashMap<>();
    /**
     * Memoized readCheckEnabled results keyed by lowercased "category.check"; the values are boxed
     * primitives, so none is null as ConcurrentHashMap requires.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        // Both files are read during construction, so getConfiguration("config") and
        // getConfiguration("checks") are populated before any other method runs.
        loadDefaults();
    }

    private void loadDefaults() {
        loadConfig("config.yml");
        loadConfig("checks.yml");
    }

    private void loadConfig(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // A missing file is first copied from the bundled resource; saveResource throws
        // IllegalArgumentException when the jar has no such resource, and an empty file is created
        // instead so loading still has something to read.
        if (!file.exists()) {
            try {
                plugin.saveResource(name, false);
            } catch (IllegalArgumentException e) {
                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                } catch (IOException ignored) {}
            }
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        // For example, "checks.yml" becomes the id "checks", which every other method uses to look
        // up the file.
        String id = name.replace(".yml", "");
        configs.put(id, config);
        configFiles.put(id, file);
    }

    public FileConfiguration getConfiguration(String name) {
        return configs.get(name);
    }

    /**
     * Unknown ids are ignored; a successful reload clears the whole enabled cache, not just
     * entries from this file.
     */
    public void reload(String name) {
        File file = configFiles.get(name);
        if (file == null) {
            return;
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        configs.put(name, config);
        cache.clear();
    }

    public void reloadAll() {
        // reload only replaces values for keys already in configs, which does not structurally
        // modify the HashMap, so iterating its keySet here does not fail.
        for (String name : configs.keySet()) {
            reload(name);
        }
        // The plugin's own main config is a separate object from configs.get("config"), and the
        // legacy lookups read it, so it is reloaded as well.
        plugin.reloadConfig();
        cache.clear();
    }

    public void saveConfig(String name) {
        File file = configFiles.get(name);
        FileConfiguration config = configs.get(name);
        if (file == null || config == null) {
            return;
        }
        // Save failures are logged and not thrown, so callers carry on with the in-memory values.
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save config " + name + ": " + e.getMessage());
        }
    }

    /**
     * Adds missing per-check defaults into checks.yml.
     * Only checks without an existing section are written.
     */
    public int addMissingCheckDefaults() {
        FileConfiguration checks = getConfiguration("checks");
        if (checks == null) {
            return 0;
        }
        int added = 0;
        // Each registered definition maps to the path "category.name" with the case returned by
        // the definition, for example "movement.Speed".
        for (CheckDefinition def : CheckRegistry.getDefinitions().values()) {
            String base = def.getCategory() + "." + def.getName();
            // Any existing section counts, even a partial one, so sub-keys missing from an
            // existing section are not filled in here.
            if (!checks.contains(base)) {
                checks.set(base + ".enabled", true);
                checks.set(base + ".threshold", "NORMAL");
                checks.set(base + ".lagback.enabled", false);
                checks.set(base + ".lagback.vl", 4);
                checks.set(base + ".lagback.cancel-event", false);
                checks.set(base + ".punishment.enabled", false);
                checks.set(base + ".punishment.type", "NONE");
                checks.set(base + ".punishment.vl", 8);
                checks.set(base + ".punishment.duration", "0h");
                checks.set(base + ".punishment.command", "kick %player% [NovaAC] %check%");
                checks.set(base + ".punishment.message", "Unfair advantage detected: %check%");
                added++;
            }
        }
        // Saves only when something was written; the returned count is added to the migration
        // totals.
        if (added > 0) {
            saveConfig("checks");
            cache.clear();
        }
        return added;
    }

    public boolean isCheckEnabled(String category, String check) {
        // While checking is inactive this returns false without touching the cache, so cached
        // answers are only computed while active.
        if (!isReady()) {
            return false;
        }
        String key = category.toLowerCase(Locale.ROOT) + "." + check.toLowerCase(Locale.ROOT);
        // The cache key is lowercased but readCheckEnabled gets the caller's original case, so the
        // first caller's casing decides which YAML path is read for that key.
        return cache.computeIfAbsent(key, k -> readCheckEnabled(category, check));
    }

    /**
     * Resolves the canonical category for a check name by scanning known
     * categories in order: the declared category first, then all others.
     * Returns the first category that contains the check, or the provided
     * category (lowercased) if none match.
     */
    public String resolveCategory(String category, String check) {
        // A null category falls back to "movement" and a null check to "unknown"; both are
        // lowercased, so only lowercase YAML paths match.
        String lowerCat = category == null ? "movement" : category.toLowerCase(Locale.ROOT);
        String lowerCheck = check == null ? "unknown" : check.toLowerCase(Locale.ROOT);
        // Declared category first, then all known categories
        String[] categories = {lowerCat, "movement", "combat", "block", "exploit", "misc", "bedrock", "damage"};
        // The declared category may appear twice in the list, which only repeats a lookup. For
        // example, with only "combat.reach" set, resolveCategory("movement", "Reach") tries
        // "movement.reach" twice and returns "combat".
        for (String cat : categories) {
            if (hasCheckSetting(cat, lowerCheck)) {
                return cat;
            }
        }
        return lowerCat;
    }

    /**
     * True if this check has any settings in checks.yml or config.yml.
     */
    private boolean hasCheckSetting(String category, String check) {
        // A section in checks.yml at "category.check" or one in the main config at
        // "checks.category.check" both count.
        FileConfiguration checks = getConfiguration("checks");
        if (checks != null && checks.contains(category + "." + check)) {
            return true;
        }
        return plugin.getConfig().contains("checks." + category + "." + check);
    }

    private boolean readCheckEnabled(String category, String check) {
        // Prefer overrides file, fall back to legacy config.yml settings.
        FileConfiguration checks = getConfiguration("checks");
        // Lookup order is checks.yml, then the legacy main config path, then a default of true for
        // every check except movement/hopbias.
        String key = category + "." + check + ".enabled";
        if (checks != null && checks.contains(key)) {
            return checks.getBoolean(key, true);
        }

        FileConfiguration root = plugin.getConfig();
        String legacy = "checks." + category + "." + check + ".enabled";
        if (root.contains(legacy)) {
            return root.getBoolean(legacy, true);
        }

        // HopBias defaults to off until explicitly enabled.
        if (category.equalsIgnoreCase("movement") && check.equalsIgnoreCase("hopbias")) {
            return false;
        }
        return true;
    }

    public boolean isReady() {
        return plugin.isCheckingActive();
    }

    /**
     * Only integer values count, so a string such as the "NORMAL" written by
     * addMissingCheckDefaults is skipped and the result falls through to 5.
     */
    public int getThreshold(String category, String check) {
        String key = "checks." + category + "." + check + ".threshold";
        FileConfiguration root = plugin.getConfig();
        // Unlike the other getters, the legacy main config path is checked before checks.yml here.
        if (root.isInt(key)) {
            return root.getInt(key, 5);
        }

        FileConfiguration checks = getConfiguration("checks");
        String alt = category + "." + check + ".threshold";
        if (checks != null && checks.isInt(alt)) {
            return checks.getInt(alt, 5);
        }
        return 5;
    }

    public long getPunishmentDuration(String category, String check) {
        FileConfiguration checks = getConfiguration("checks");
        // Four sources are tried in order, with one hour (3,600,000 ms) as the default. The "0h"
        // written by addMissingCheckDefaults parses to 0, the same value parseDuration returns for
        // "permanent".
        String key = category + "." + check + ".punishment.duration";
        if (checks != null && checks.contains(key)) {
            String value = checks.getString(key, "1h");
            return parseDuration(value, 3600000);
        }

        // This older checks.yml key is read as a raw millisecond count, not parsed as a duration
        // string.
        String legacy = category + "." + check + ".duration";
        if (checks != null && checks.contains(legacy)) {
            return checks.getLong(legacy, 3600000);
        }

        key = "checks." + category + "." + check + ".punishment.duration";
        FileConfiguration root = plugin.getConfig();
        if (root.contains(key)) {
            String value = root.getString(key, "1h");
            return parseDuration(value, 3600000);
        }

        String old = "checks." + category + "." + check + ".punishment_duration_hours";
        // -1 marks the key as absent; for example, 2 hours gives 7,200,000 ms.
        long hours = plugin.getConfig().getLong(old, -1);
        if (hours >= 0) {
            return hours * 3600000;
        }
        return 3600000;
    }

    public String getPunishmentType(String category, String check) {
        FileConfiguration checks = getConfiguration("checks");
        // Tries checks.yml ".punishment.type", then a plain string stored directly at
        // ".punishment", then the two main config forms, and defaults to "KICK".
        String key = category + "." + check + ".punishment.type";
        if (checks != null && checks.contains(key)) {
            return checks.getString(key, "KICK");
        }
        key = category + "." + check + ".punishment";
        // isString keeps the punishment section itself from matching when it holds sub-keys.
        if (checks != null && checks.isString(key)) {
            return checks.getString(key, "KICK");
        }
        key = "checks." + category + "." + check + ".punishment.type";
        if (plugin.getConfig().contains(key)) {
            return plugin.getConfig().getString(key, "KICK");
        }
        String old = "checks." + category + "." + check + ".punishment_type";
        return plugin.getConfig().getString(old, "KICK");
    }

    public boolean isLagbackEnabled(String category, String check) {
        // If the global rollback switch is off, lagback is off for every check.
        return plugin.isRollbackEnabled() && isLagbackSet(category, check);
    }

    // The check's own lagback setting, whatever the global rollback switch says (the panel shows and flips it).
    public boolean isLagbackSet(String category, String check) {
        // When neither file has the key this returns true, unlike the false fallback used by
        // getBoolean when a key is present.
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".lagback.enabled";
        if (checks != null && checks.contains(key)) {
            return checks.getBoolean(key, false);
        }
        String legacy = "checks." + category + "." + check + ".lagback.enabled";
        if (plugin.getConfig().contains(legacy)) {
            return plugin.getConfig().getBoolean(legacy, false);
        }
        return true;
    }

    public void setLagbackEnabled(String category, String check, boolean enabled) {
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".lagback.enabled";
        String legacy = "checks." + category + "." + check + ".lagback.enabled";
        // Writes to both files. The main config is saved and then reloaded from disk, so later
        // reads see the saved state; the enabled cache is untouched because it holds only enabled
        // flags.
        if (checks != null) {
            checks.set(key, enabled);
            saveConfig("checks");
        }
        plugin.getConfig().set(legacy, enabled);
        plugin.saveConfig();
        plugin.reloadConfig();
    }

    public int getLagbackVl(String category, String check) {
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".lagback.vl";
        if (checks != null && checks.contains(key)) {
            // Values are clamped to at least 1, so 0 or -3 become 1.
            return Math.max(1, checks.getInt(key, 6));
        }
        String legacy = "checks." + category + "." + check + ".lagback.vl";
        if (plugin.getConfig().contains(legacy)) {
            return Math.max(1, plugin.getConfig().getInt(legacy, 6));
        }
        // Fall back to global minimum VL per category
        return Math.max(1, plugin.getConfig().getInt("rollback.min_vl_" + category, 6));
    }

    public boolean isLagbackCancelEvent(String category, String check) {
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".lagback.cancel-event";
        if (checks != null && checks.contains(key)) {
            // Defaults to true in all three cases, including when a key exists but is not a
            // boolean.
            return checks.getBoolean(key, true);
        }
        String legacy = "checks." + category + "." + check + ".lagback.cancel-event";
        if (plugin.getConfig().contains(legacy)) {
            return plugin.getConfig().getBoolean(legacy, true);
        }
        return true;
    }

    private long parseDuration(String value, long def) {
        // Blank or null input gives def; input is trimmed and lowercased first, so "PERM" and "
        // Permanent " both give 0.
        if (value == null || value.trim().isEmpty()) return def;
        value = value.trim().toLowerCase(Locale.ROOT);
        if (value.equals("permanent") || value.equals("perm")) {
            return 0; // 0 = permanent
        }
        try {
            // The suffix picks the unit ("m" is minutes): "2d" gives 172,800,000, "30m" gives
            // 1,800,000, and "1.5h" fails Long parsing and returns def.
            if (value.endsWith("d")) {
                long amount = Long.parseLong(value.substring(0, value.length() - 1).trim());
                return amount * 86400000L; // days -> ms
            } else if (value.endsWith("h")) {
                long amount = Long.parseLong(value.substring(0, value.length() - 1).trim());
                return amount * 3600000L; // hours -> ms
            } else if (value.endsWith("m")) {
                long amount = Long.parseLong(value.substring(0, value.length() - 1).trim());
                return amount * 60000L; // minutes -> ms
            } else if (value.endsWith("s")) {
                long amount = Long.parseLong(value.substring(0, value.length() - 1).trim());
                return amount * 1000L; // seconds -> ms
            } else {
                // Try as raw milliseconds
                return Long.parseLong(value);
            }
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setCheckEnabled(String category, String check, boolean enabled) {
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".enabled";
        String legacy = "checks." + category + "." + check + ".enabled";

        if (checks != null) {
            checks.set(key, enabled);
            saveConfig("checks");
        }

        plugin.getConfig().set(legacy, enabled);
        plugin.saveConfig();
        plugin.reloadConfig();
        // Storing the value directly means the next isCheckEnabled call for this pair returns it
        // without re-reading either file.
        cache.put(category.toLowerCase(Locale.ROOT) + "." + check.toLowerCase(Locale.ROOT), enabled);
    }

    public void clearCache() {
        cache.clear();
    }

    public void setThreshold(String category, String check, int threshold) {
        FileConfiguration checks = getConfiguration("checks");
        String key = category + "." + check + ".threshold";
        String legacy = "checks." + category + "." + check + ".threshold";
        if (checks != null) {
            // Writes an integer, which getThreshold can read back since it accepts only int
            // values.
            checks.set(key, threshold);
            saveConfig("checks");
        }
        plugin.getConfig().set(legacy, threshold);
        plugin.saveConfig();
        plugin.reloadConfig();
    }

    public void setPunishmentType(String category, String check, String type) {
        FileConfiguration checks = getConfiguration("checks");
        // Only checks.yml is written; because getPunishmentType reads checks.yml first, this value
        // shadows any legacy main config type.
        checks.set(category + "." + check + ".punishment.type", type);
        saveConfig("checks");
    }

    public boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("debug", false);
    }

    public int getMaxAlertsPerSecond() {
        return plugin.getConfig().getInt("alerts.max_per_second", 5);
    }

    /**
     * Whether to play a sound when an alert is triggered.
     */
    public boolean isAlertSoundEnabled() {
        return plugin.getConfig().getBoolean("alerts.sound.enabled", true);
    }

    /**
     * Alert sound type from config (e.g., BLOCK_NOTE_BLOCK_PLING).
     */
    public String getAlertSoundType() {
        return plugin.getConfig().getString("alerts.sound.type", "BLOCK_NOTE_BLOCK_PLING");
    }

    public float getAlertSoundVolume() {
        // Read as a double and narrowed to float, with 1.0 when the key is absent.
        return (float) plugin.getConfig().getDouble("alerts.sound.volume", 1.0);
    }

    public float getAlertSoundPitch() {
        return (float) plugin.getConfig().getDouble("alerts.sound.pitch", 1.0);
    }
}
