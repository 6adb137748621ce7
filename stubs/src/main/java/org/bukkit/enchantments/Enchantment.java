// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only the constants the plug-in uses.
package org.bukkit.enchantments;

public abstract class Enchantment {

    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider") { };
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency") { };
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed") { };

    private final String name;

    protected Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Enchantment[minecraft:" + name + "]";
    }
}
