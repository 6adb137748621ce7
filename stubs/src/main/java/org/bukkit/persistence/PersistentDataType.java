// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType): only the members the plug-in calls.
package org.bukkit.persistence;

/** P is the stored (primitive) type, C the type callers see. */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
