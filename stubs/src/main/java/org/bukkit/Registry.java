// Stand-in for the Bukkit API (org.bukkit.Registry): only the members the plug-in calls.
package org.bukkit;

/** Looks up a keyed value by its key; null when no value has that key. */
public interface Registry<T extends Keyed> {

    Registry<Sound> SOUNDS = key -> {
        for (Sound s : Sound.values()) {
            if (s.getKey().equals(key)) {
                return s;
            }
        }
        return null;
    };

    T get(NamespacedKey key);
}
