// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration;

/** Thrown when a configuration file is not valid YAML (or not a mapping). */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
