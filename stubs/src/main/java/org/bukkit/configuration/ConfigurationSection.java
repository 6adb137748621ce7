// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/** A section of a configuration, addressed by dotted paths ("a.b.c"). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** Path to value; sections appear as ConfigurationSection values (or flattened when deep). */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    boolean isString(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    boolean isInt(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    void addDefault(String path, Object value);
}
