// Stand-in for the Bukkit API (org.bukkit.configuration.Configuration): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration;

/** The root section of a configuration, with defaults and options. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
