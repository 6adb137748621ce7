// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A section backed by a LinkedHashMap (insertion order kept). Nested sections are MemorySections;
 * missing values fall back to the root's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * The separator is fixed to '.' here, while in Bukkit it comes from the root's
     * options().pathSeparator(), which can be changed.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Root constructor: only for Configuration subclasses. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = ((MemorySection) parent).root;
        String parentPath = ((MemorySection) parent).fullPath;
        this.fullPath = parentPath.isEmpty() ? path : parentPath + SEPARATOR + path;
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        if (fullPath.isEmpty()) {
            return defaults;
        }
        Object v = defaults.get(fullPath);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + SEPARATOR + path);
    }

    // ---- keys and values ----

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defs = copyDefaults() ? defaultSection() : null;
        if (defs != null) {
            keys.addAll(defs.getKeys(deep));
        }
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof MemorySection) {
                collectKeys((MemorySection) e.getValue(), key + SEPARATOR, true, out);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defs = copyDefaults() ? defaultSection() : null;
        if (defs != null) {
            values.putAll(defs.getValues(deep));
        }
        collectValues(this, "", deep, values);
        return values;
    }

    private static void collectValues(MemorySection section, String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            out.put(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection) {
                collectValues((MemorySection) e.getValue(), key + SEPARATOR, true, out);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copyDefaults() ? contains(path) : getOwn(path) != null;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    // ---- get / set ----

    /** The value at the path, or the default configuration's value there. */
    @Override
    public Object get(String path) {
        Object own = getOwn(path);
        return own != null ? own : getDefault(path);
    }

    /** The value at the path, or def when this configuration has none (defaults are not consulted). */
    public Object get(String path, Object def) {
        Object own = getOwn(path);
        return own != null ? own : def;
    }

    private Object getOwn(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    /** Sets a value; null removes the key; a Map or a section is stored as a new section (copied). */
    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                MemorySection created = new MemorySection(section, key);
                section.map.put(key, created);
                child = created;
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map || value instanceof ConfigurationSection) {
            // Unlike Bukkit's set, which stores a Map or section value as it is, this stub copies
            // it into a new child section and drops null entries, so later changes to the source
            // object are not seen.
            Map<?, ?> source = value instanceof Map ? (Map<?, ?>) value
                    : ((ConfigurationSection) value).getValues(false);
            MemorySection created = new MemorySection(section, key);
            section.map.put(key, created);
            for (Map.Entry<?, ?> e : source.entrySet()) {
                if (e.getValue() != null) {
                    created.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<String, Object>());
        return (ConfigurationSection) getOwn(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object own = getOwn(path);
        if (own != null) {
            return own instanceof ConfigurationSection ? (ConfigurationSection) own : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(fullPath.isEmpty() ? path : fullPath + SEPARATOR + path, value);
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean && (Boolean) def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
