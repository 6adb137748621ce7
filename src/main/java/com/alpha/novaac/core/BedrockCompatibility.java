package com.alpha.novaac.core;

import com.alpha.novaac.BedrockDetector;
import com.alpha.novaac.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bedrock helpers under the names the core/bedrock code uses; the detection and block tables
 * are BedrockDetector's.
 */
public final class BedrockCompatibility {

    private BedrockCompatibility() {
    }

    public static boolean isBedrockPlayer(Player player, PlayerData data) {
        return BedrockDetector.isBedrockPlayerWithData(player, data);
    }

    public static boolean isBedrockCollisionBlock(Material material) {
        return BedrockDetector.isSpecialBlock(material);
    }

    public static boolean isNearBedrockCollision(Location location) {
        return BedrockDetector.isNearSpecialBlock(location);
    }

    public static double collisionMovementBonus(Location from, Location to) {
        return BedrockDetector.blockLeniency(from, to);
    }

    public static boolean isSlowingUseItem(ItemStack item) {
        return BedrockDetector.isUsableItem(item);
    }

    /**
     * Growth of the target's box for a Bedrock attacker: 0.15 base, up to 0.20 for ping (0.0008
     * per ms) and up to 0.10 for ping jitter (0.002 per ms). Capped at 0.45.
     */
    public static double hitboxExpansion(Player player, int ping, double jitterMs) {
        double expansion = 0.15;
        expansion += Math.min(0.20, Math.max(0, ping) * 0.0008);
        expansion += Math.min(0.10, Math.max(0.0, jitterMs) * 0.002);
        return Math.min(0.45, expansion);
    }
}
