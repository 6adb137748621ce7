// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): set (called by the plug-in) and get (to read it back).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value stored under the key, or null when absent or of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
