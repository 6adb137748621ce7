/*
 * Holds one player's most recent block-interaction time in milliseconds and the clicked material,
 * starting at zero time and AIR until updated.
 */
package com.alpha.novaac;

import org.bukkit.Material;

class InteractionRecord {
    private long lastTime = 0;
    private Material material = Material.AIR;

    public InteractionRecord() {}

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
