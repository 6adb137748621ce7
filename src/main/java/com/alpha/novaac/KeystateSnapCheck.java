/*
 * Looks for a large yaw turn made in short, even steps while the keystate samples stay identical,
 * within three seconds of the player's last attack. Qualifying calls grow a dedicated buffer that
 * flags past 8.0. They also add a smaller amount to the shared Killaura buffer.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class KeystateSnapCheck extends Check {


    private static final int SAMPLE_SIZE = 3;
    private static final double YAW_THRESHOLD = 40.0;
    private static final double DELTA_THRESHOLD = 9.0;
    private static final long WINDOW_MS = 3000L;

    @Override
    public void runCheck(Player player, PlayerData data, Object event) {
        if (data == null) return;
        if (data.isExempt() || data.isCombatExempt()) return;
        if (data.isLagging() || data.isTeleporting()) return;

        long now = System.currentTimeMillis();
        long lastUse = data.getLastAttackTime();
        if (now - lastUse > WINDOW_MS) return;

        // copyOf pads with zeros or truncates to three values, so with fewer than three rotation
        // samples the last slot is 0.0 and the next check returns.
        double[] yawDeltas = java.util.Arrays.copyOf(data.getRotationSamples().stream().mapToDouble(Float::doubleValue).toArray(), SAMPLE_SIZE);
        int[] keyTicks = data.getKeystateSamples();
        if (yawDeltas == null || keyTicks == null) return;
        if (yawDeltas[SAMPLE_SIZE - 1] == 0.0) return;

        double maxDelta = yawDeltas[0];
        double totalYawDelta = yawDeltas[1];
        double minDelta = yawDeltas[2];

        // Slots 0 and 2 must each be at most 9.0 while slot 1 exceeds 40.0; for example, 6.0, 45.0
        // and 4.0 pass.
        boolean minimalFreeze = maxDelta <= DELTA_THRESHOLD && totalYawDelta > YAW_THRESHOLD && minDelta <= DELTA_THRESHOLD;
        if (!minimalFreeze) return;

        int keyA = keyTicks[0];
        int keyB = keyTicks[1];
        int keyC = keyTicks[2];

        boolean stableKeys = keyA == keyB && keyB == keyC;
        if (stableKeys) {
            data.addBuffer("Killaura-RotEntropy", 0.7);
            // Starting from zero, adding 0.7 per call first exceeds 8.0 on the twelfth call, at
            // 8.4.
            if (data.getBuffer("Killaura-RotEntropy") > 8.0) {
                Main plugin = JavaPlugin.getPlugin(Main.class);
                plugin.handleFlag(player, "Killaura (D)",
                        String.format("silent-snap (yaw=%.1f° keystate=%d)", totalYawDelta, keyB), null);
                data.reduceBuffer("Killaura-RotEntropy", 3.0);
            }
            data.addBuffer("Killaura", 0.4);
        }
    }

    @Override
    public String getCheckName() {
        return "KeystateSnap";
    }

    @Override
    public String getDescription() {
        return "combat";
    }
}
