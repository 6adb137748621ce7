// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration stored as YAML (SnakeYAML), block style, keys in insertion order. */
public class YamlConfiguration extends FileConfiguration {
    private static final String COMMENT_PREFIX = "# ";

    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setAllowUnicode(true);
        dump.setProcessComments(false);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        // The plain SafeConstructor and Representer here do not handle ConfigurationSerializable
        // values, which Bukkit's own YAML constructor and representer write and read back through
        // a "==" key.
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toPlain(this);
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
            }
            out.append('\n');
        }
        if (!data.isEmpty()) {
            out.append(yaml().dump(data));
        }
        return out.toString();
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), plainValue(e.getValue()));
        }
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection) {
            return toPlain((ConfigurationSection) value);
        }
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put(String.valueOf(e.getKey()), plainValue(e.getValue()));
            }
            return m;
        }
        if (value instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Iterable<?>) value) {
                l.add(plainValue(o));
            }
            return l;
        }
        if (value instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) value) {
                l.add(plainValue(o));
            }
            return l;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Any other value, a ConfigurationSerializable one included, is saved as its toString()
        // text.
        return value.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet()) {
                if (e.getValue() != null) {
                    set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
        String header = parseHeader(contents);
        if (header != null) {
            options().header(header);
        }
    }

    /** The leading block of comment lines, without the "# " prefix, or null when there is none. */
    private static String parseHeader(String contents) {
        StringBuilder header = new StringBuilder();
        boolean found = false;
        for (String line : contents.split("\r?\n", -1)) {
            if (line.startsWith("#")) {
                String text = line.startsWith(COMMENT_PREFIX) ? line.substring(COMMENT_PREFIX.length())
                        : line.substring(1);
                if (found) {
                    header.append('\n');
                }
                header.append(text);
                found = true;
            } else {
                break;
            }
        }
        return found ? header.toString() : null;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    /** Loads the file; a missing file gives an empty configuration, a bad one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // no file yet: empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads from the reader; a bad input is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE,
                    "Cannot load configuration from stream", e);
        }
        return config;
    }
}
