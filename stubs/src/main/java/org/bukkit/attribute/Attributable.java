// Stand-in for the Bukkit API (org.bukkit.attribute.Attributable): only the members the plug-in calls.
package org.bukkit.attribute;

public interface Attributable {

    /** The instance for this attribute, or null when the holder does not have it. */
    AttributeInstance getAttribute(Attribute attribute);
}
