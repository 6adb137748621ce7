/*
 * Holds one player's most recent block-break time in milliseconds and the broken material,
 * starting at zero time and AIR until first set.
 */
package com.alpha.novaac;

import org.bukkit.Material;

class BreakRecord {
    private long lastTime = 0;
    private Material material = Material.AIR;

    public BreakRecord() {}

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }
}
