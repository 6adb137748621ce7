// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): only the members the plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getValue();
}
