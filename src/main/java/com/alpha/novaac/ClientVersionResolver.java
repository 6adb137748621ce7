/*
 * Builds a MovementContext for a player: a normalized version string, whether the client is
 * special (Bedrock-detected), legacy or modern, and four tuning numbers. resolve gets the version,
 * normalizes it, classifies it by prefix, sets base values by class, then raises them for high
 * ping and high average speed. The version comes from the stored client brand if set, otherwise
 * from ViaVersion through reflection.
 */
package com.alpha.novaac;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ClientVersionResolver {

    public MovementContext resolve(Player player, PlayerData data) {
        String detectedVersion = resolveVersion(player, data);
        String normalizedVersion = normalizeVersion(detectedVersion);
        boolean special = isSpecialClient(player, data);
        boolean legacy = isLegacyVersion(normalizedVersion);
        boolean modern = isModernVersion(normalizedVersion);

        double physicsTolerance = 1.0;
        double modernizationRisk = 0.0;
        double noiseTolerance = 0.0;
        double clientProfileWeight = 1.0;

        // Checked in order, so a special client keeps its values even if its version is also
        // legacy or modern; modern only changes physicsTolerance.
        if (special) {
            physicsTolerance = 1.34;
            modernizationRisk = 0.26;
            noiseTolerance = 115.0;
            clientProfileWeight = 1.42;
        } else if (legacy) {
            physicsTolerance = 1.10;
            modernizationRisk = 0.04;
            noiseTolerance = 25.0;
            clientProfileWeight = 1.10;
        } else if (modern) {
            physicsTolerance = 1.03;
        }

        if (data != null) {
            int ping = data.getPingTicks();
            double speed = data.getAverageSpeed();
            // Example: ping 250 adds min(0.22, 90/900) = 0.1 to physics tolerance and profile
            // weight, and min(80, 22.5) = 22.5 to noise.
            if (ping > 160) {
                physicsTolerance += Math.min(0.22, (ping - 160) / 900.0);
                noiseTolerance += Math.min(80.0, (ping - 160) * 0.25);
                clientProfileWeight += Math.min(0.22, (ping - 160) / 900.0);
            }
            // These use the whole speed, not the excess over 35: speed 50 adds about 0.111, 40.0
            // and 0.125.
            if (speed > 35.0) {
                physicsTolerance += Math.min(0.18, speed / 450.0);
                noiseTolerance += Math.min(70.0, speed * 0.8);
                clientProfileWeight += Math.min(0.20, speed / 400.0);
            }
        }

        return new MovementContext(normalizedVersion, special, legacy, modern, physicsTolerance, modernizationRisk, noiseTolerance, clientProfileWeight);
    }

    public String resolveVersion(Player player, PlayerData data) {
        // A non-blank brand is returned as is, with no ViaVersion lookup.
        if (data != null && data.getClientBrand() != null && !data.getClientBrand().isBlank())
            return data.getClientBrand();

        String detected = detectVersion(player);
        if (detected != null) {
            if (data != null) data.setClientVersion(detected);
            return detected;
        }

        return "unknown";
    }

    private String detectVersion(Player player) {
        try {
            if (Bukkit.getPluginManager().getPlugin("ViaVersion") == null)
                return null;

            // Reflection keeps ViaVersion out of the compile; any failure, such as a missing class
            // or method, is swallowed and yields null.
            Class<?> api = Class.forName("com.viaversion.viaversion.api.Via");
            Object instance = api.getMethod("getAPI").invoke(null);
            Object version = instance.getClass().getMethod("getPlayerVersion", UUID.class).invoke(instance, player.getUniqueId());
            if (version instanceof Integer) {
                int protocol = (Integer) version;
                return protocolToVersion(protocol);
            }
        } catch (Throwable ignored) {}

        return null;
    }

    private boolean isSpecialClient(Player player, PlayerData data) {
        return BedrockDetector.isBedrockPlayerWithData(player, data);
    }

    private String normalizeVersion(String version) {
        if (version == null) return "unknown";
        // Example: "V_1_8" becomes "v_1_8", then "1_8", then "1.8"; "client.version.1_20" ends as
        // "1.20".
        String normalized = version.toLowerCase(Locale.ROOT).replace("v_", "").replace('_', '.');
        if (normalized.startsWith("client.version.")) normalized = normalized.substring("client.version.".length());
        return normalized;
    }

    private boolean isLegacyVersion(String version) {
        // Prefix tests, so "1.8.9" counts as legacy; "unknown" matches neither list.
        return version.startsWith("1.7") || version.startsWith("1.8") || version.startsWith("1.9") || version.startsWith("1.10") || version.startsWith("1.11") || version.startsWith("1.12");
    }

    private boolean isModernVersion(String version) {
        return version.startsWith("1.20") || version.startsWith("1.21");
    }

    private String protocolToVersion(int protocol) {
        // Bounds rise in order and the first one not exceeded wins: 340 gives "1.12", 600 gives
        // "1.16", anything above 765 gives "1.21".
        if (protocol <= 47) return "1.8";
        if (protocol <= 340) return "1.12";
        if (protocol <= 498) return "1.14";
        if (protocol <= 578) return "1.15";
        if (protocol <= 754) return "1.16";
        if (protocol <= 762) return "1.19";
        if (protocol <= 765) return "1.20";
        return "1.21";
    }
}
