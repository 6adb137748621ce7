// Stand-in for the Bukkit API: the PersistentDataContainer behind ItemMeta (not part of the real API surface).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key; a value read back must be of the type asked for. */
class ItemDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    ItemDataContainer copy() {
        ItemDataContainer c = new ItemDataContainer();
        c.values.putAll(values);
        return c;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
