/*
 * Computes an immutable combat multiplier for a player from a data flag, the protocol ViaVersion
 * reports, ping, average speed and sneaking, capped at 1.65. scale multiplies a value by it;
 * dampen shrinks a value by up to 28% as the multiplier grows.
 */
package com.alpha.novaac;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class CombatModifiers {
    private final boolean dataFlag;
    private final boolean viaVersionDetected;
    private final int versionOffset;
    private final double multiplier;

    private CombatModifiers(boolean dataFlag, boolean viaVersionDetected, int versionOffset, double multiplier) {
        this.dataFlag = dataFlag;
        this.viaVersionDetected = viaVersionDetected;
        this.versionOffset = versionOffset;
        this.multiplier = multiplier;
    }

    public static CombatModifiers create(Player player, PlayerData data) {
        boolean dataFlag = data != null && data.isDataFlagged();
        boolean viaVersionDetected = false;
        int versionOffset = 0;
        try {
            if (player != null && Bukkit.getPluginManager().getPlugin("ViaVersion") != null) {
                // Set before the reflective calls, so it stays true even if they throw and
                // versionOffset stays 0.
                viaVersionDetected = true;
                Class<?> viaClazz = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = viaClazz.getMethod("getAPI").invoke(null);
                Object version = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, player.getUniqueId());
                if (version instanceof Integer) {
                    // Integer division: protocol 47 gives 720/50 = 14, which below yields
                    // min(0.22, 0.49), a factor of 1.22.
                    versionOffset = Math.abs(767 - (Integer) version) / 50;
                }
            }
        } catch (Throwable ignored) {
        }

        double multiplier = 1.0;
        if (dataFlag) multiplier *= 1.28;
        if (viaVersionDetected && versionOffset > 0) multiplier *= 1.0 + Math.min(0.22, versionOffset * 0.035);
        if (data != null) {
            // Ping 240 gives (240 - 140)/500 = 0.2, capped at 0.18.
            if (data.getPingEstimate() > 140) multiplier *= 1.0 + Math.min(0.18, (data.getPingEstimate() - 140) / 500.0);
            if (data.getAverageSpeed() > 40.0) multiplier *= 1.0 + Math.min(0.12, (data.getAverageSpeed() - 40.0) / 300.0);
            if (data.isSneaking()) multiplier *= 1.10;
        }
        // The cap applies once, to the product: every factor at its limit gives
        // 1.28*1.22*1.18*1.12*1.10 ≈ 2.27, stored as 1.65.
        return new CombatModifiers(dataFlag, viaVersionDetected, versionOffset, Math.min(1.65, multiplier));
    }

    public boolean getDataFlag() { return dataFlag; }
    public boolean getViaVersionDetected() { return viaVersionDetected; }
    public int getVersionOffset() { return versionOffset; }
    public double getMultiplier() { return multiplier; }

    public double scale(double value) { return value * multiplier; }
    public double dampen(double value) {
        if (multiplier <= 1.0) return value;
        // Multiplier 1.4 cuts 0.4*0.55 = 0.22 (value*0.78); at 1.65 the 0.3575 cut is capped at
        // 0.28.
        return Math.max(0.0, value * (1.0 - Math.min(0.28, (multiplier - 1.0) * 0.55)));
    }
}
