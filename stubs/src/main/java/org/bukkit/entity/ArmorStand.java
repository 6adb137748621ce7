// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand): only the members the plug-in calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {

    void setVisible(boolean visible);

    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);
}
