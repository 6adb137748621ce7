// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationOptions): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration;

/** Options of a configuration. */
public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, default values count as set, are listed by getKeys and are written by save. */
    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
