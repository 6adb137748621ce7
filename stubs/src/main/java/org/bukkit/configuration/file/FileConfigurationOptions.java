// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/** Options of a file configuration: adds the header written at the top of the file. */
public class FileConfigurationOptions extends ConfigurationOptions {
    private String header;

    protected FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    /** Text written as "# " comment lines before the values (null for none). */
    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
