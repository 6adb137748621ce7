/*
 * Builds a per-player tolerance profile for checks from the client version and connection quality.
 * The version is taken from PlayerData or, failing that, looked up through ViaVersion by
 * reflection and cached back into PlayerData, then normalized to a dotted string. getProfile picks
 * base values by client class, with Bedrock taking precedence over legacy and modern, and widens
 * them further for high transaction ping or ping variance. The result is a ProtocolProfile whose
 * public final fields callers read directly.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.PlayerData;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ProtocolVersionAdapter {

    /**
     * A version that is unknown or falls between the legacy and modern ranges keeps movement and
     * velocity at 1.0 with no reach or timer allowance. Example: a legacy client with transaction
     * ping 250 and variance 50 gets movement 1.10+0.10+0.111=1.311, timer 25+22.5+40=87.5 ms and
     * velocity 1.10+0.10+0.125=1.325. Reach stays 0.04 because latency never changes it.
     */
    public ProtocolProfile getProfile(Player player, PlayerData data) {
        String resolved = resolveClientVersion(player, data);
        String version = normalizeVersion(resolved);
        boolean bedrock = isBedrock(player, data);
        boolean legacy = isLegacy(version);
        boolean modern = isModern(version);

        double movementTolerance = 1.0;
        double reachBonus = 0.0;
        double timerToleranceMs = 0.0;
        double velocityTolerance = 1.0;

        if (bedrock) {
            movementTolerance = 1.34;
            reachBonus = 0.26;
            timerToleranceMs = 115.0;
            velocityTolerance = 1.42;
        } else if (legacy) {
            movementTolerance = 1.10;
            reachBonus = 0.04;
            timerToleranceMs = 25.0;
            velocityTolerance = 1.10;
        } else if (modern) {
            movementTolerance = 1.03;
        }

        if (data != null) {
            int transPing = data.getTransactionPing();
            double variance = data.getPingVariance();
            // The penalty grows by 1/900 per ms above 160 and caps at 0.22, which is reached at
            // 358 ms. The timer allowance caps at 80 ms, which is reached at 480 ms.
            if (transPing > 160) {
                double penalty = Math.min(0.22, (transPing - 160) / 900.0);
                movementTolerance += penalty;
                timerToleranceMs += Math.min(80.0, (transPing - 160) * 0.25);
                velocityTolerance += penalty;
            }
            // Unlike the ping penalty, this one is computed from the full variance, so it jumps
            // from nothing to about 0.08 just past the 35 threshold. The caps are reached at
            // variance 81 for movement, 80 for velocity and 87.5 for the timer.
            if (variance > 35.0) {
                double penalty = Math.min(0.18, variance / 450.0);
                movementTolerance += penalty;
                timerToleranceMs += Math.min(70.0, variance * 0.8);
                velocityTolerance += Math.min(0.20, variance / 400.0);
            }
        }

        return new ProtocolProfile(version, bedrock, legacy, modern, movementTolerance, reachBonus,
                timerToleranceMs, velocityTolerance);
    }

    /**
     * Prefers the version already stored on PlayerData. A ViaVersion result is written back, so
     * later calls skip the reflective lookup. With no stored value and no ViaVersion answer it
     * returns "unknown", which classifies as neither legacy nor modern.
     */
    public String resolveClientVersion(Player player, PlayerData data) {
        if (data != null && data.getClientVersion() != null && !data.getClientVersion().isBlank()) {
            return data.getClientVersion();
        }

        String fromVia = resolveViaVersion(player);
        if (fromVia != null) {
            if (data != null) {
                data.setClientVersion(fromVia);
            }
            return fromVia;
        }
        return "unknown";
    }

    /**
     * Reflection lets this class load without ViaVersion on the classpath. Any Throwable, such as
     * a missing class or a changed method, yields null, as does a protocol value that is not an
     * Integer.
     */
    private String resolveViaVersion(Player player) {
        try {
            if (Bukkit.getPluginManager().getPlugin("ViaVersion") == null) {
                return null;
            }
            Class<?> viaApiClass = Class.forName("com.viaversion.viaversion.api.Via");
            Object apiInstance = viaApiClass.getMethod("getAPI").invoke(null);
            Object protocol = apiInstance.getClass().getMethod("getPlayerVersion", UUID.class).invoke(apiInstance, player.getUniqueId());
            if (protocol instanceof Integer) {
                return protocolToName((int) protocol);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }


    private boolean isBedrock(Player player, PlayerData data) {
        return BedrockCompatibility.isBedrockPlayer(player, data);
    }

    private String normalizeVersion(String version) {
        if (version == null) {
            return "unknown";
        }
        // Example: "CLIENT_VERSION_1_20" lowercases to "client_version_1_20", becomes
        // "client.version.1.20" and is stripped to "1.20", while "V_1_8" becomes "1.8". The "v_"
        // removal has to run before underscores turn into dots, or the prefix would no longer
        // match.
        String normalized = version.toLowerCase(Locale.ROOT).replace("v_", "").replace('_', '.');
        if (normalized.startsWith("client.version.")) {
            normalized = normalized.substring("client.version.".length());
        }
        return normalized;
    }

    /**
     * Prefix matching lets patch versions such as "1.12.2" count as their release line.
     */
    private boolean isLegacy(String version) {
        return version.startsWith("1.7") || version.startsWith("1.8") || version.startsWith("1.9")
                || version.startsWith("1.10") || version.startsWith("1.11") || version.startsWith("1.12");
    }

    private boolean isModern(String version) {
        return version.startsWith("1.20") || version.startsWith("1.21");
    }

    // Maps a protocol number to the release line it belongs to
    private String protocolToName(int p) {
        if (p <= 47) return "1.8";
        if (p <= 340) return "1.12";
        if (p <= 498) return "1.14";
        if (p <= 578) return "1.15";
        if (p <= 754) return "1.16";
        if (p <= 762) return "1.19";
        if (p <= 765) return "1.20";
        // Anything above 765 maps to "1.21", so isModern treats it as modern.
        return "1.21";
    }

    /**
     * Holds the output of getProfile. movementTolerance and velocityTolerance start from 1.0,
     * while reachBonus and timerToleranceMs start from 0 before adjustment.
     */
    public static class ProtocolProfile {
        public final String version;
        public final boolean bedrock;
        public final boolean legacy;
        public final boolean modern;
        public final double movementTolerance;
        public final double reachBonus;
        public final double timerToleranceMs;
        public final double velocityTolerance;

        ProtocolProfile(String version, boolean bedrock, boolean legacy, boolean modern,
                        double movementTolerance, double reachBonus, double timerToleranceMs,
                        double velocityTolerance) {
            this.version = version;
            this.bedrock = bedrock;
            this.legacy = legacy;
            this.modern = modern;
            this.movementTolerance = movementTolerance;
            this.reachBonus = reachBonus;
            this.timerToleranceMs = timerToleranceMs;
            this.velocityTolerance = velocityTolerance;
        }
    }
}
