// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The parsed plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Parses plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream yaml) {
        Object root;
        try (Reader reader = new InputStreamReader(yaml, StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (java.io.IOException | RuntimeException e) {
            // Any read or parse failure becomes an IllegalArgumentException here, where Bukkit's
            // constructor throws the checked InvalidDescriptionException.
            throw new IllegalArgumentException("plugin.yml cannot be read: " + e.getMessage(), e);
        }
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a mapping");
        }
        Map<?, ?> map = (Map<?, ?>) root;
        this.name = required(map, "name");
        // The name is kept with its spaces, whereas Bukkit replaces each space with an underscore.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IllegalArgumentException("plugin.yml: name '" + name + "' contains invalid characters");
        }
        this.version = required(map, "version");
        // The stub accepts any main class, unlike Bukkit, which rejects a main inside the
        // org.bukkit namespace.
        this.main = required(map, "main");

        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        Object c = map.get("commands");
        if (c instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) c).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) {
                        props.put(String.valueOf(p.getKey()), p.getValue());
                    }
                }
                cmds.put(String.valueOf(e.getKey()), props);
            }
        } else if (c != null) {
            throw new IllegalArgumentException("plugin.yml: commands is not a mapping");
        }
        this.commands = Collections.unmodifiableMap(cmds);

        Object perms = map.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) perms).entrySet()) {
                Object def = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("default") : null;
                permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(java.util.Locale.ROOT), def == null ? "op" : String.valueOf(def));
            }
        }
    }

    /** Permission name (lower case) -> its default: true, false, op or not op (for the host). */
    public Map<String, String> getPermissionDefaults() {
        return Collections.unmodifiableMap(permissionDefaults);
    }

    private static String required(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) {
            throw new IllegalArgumentException("plugin.yml: '" + key + "' is not defined");
        }
        return v.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its properties (description, usage, permission, aliases as a String or a list). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
