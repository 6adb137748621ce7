/*
 * Decides, per move, whether movement checks should skip a player, returning an ExemptionResult
 * made of a Reason and a number. evaluateExemption runs its tests in a fixed order and returns at
 * the first one that matches, so an earlier condition hides any later ones. Only when no test
 * matches does it return ExemptionResult.ALLOWED. The last test reads blocks around both ends of
 * the move through BlockMaterialCache.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.AttackWindowListener;
import com.alpha.novaac.BlockMaterialCache;
import com.alpha.novaac.ExemptionResult;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.api.NovaACAPI;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class MovementExemptionManager {

    private final Main plugin;

    public MovementExemptionManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * A null player or null data returns INVALID before any player method is called. Flight counts
     * only when it is both allowed and active.
     */
    public ExemptionResult evaluateExemption(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null) {
            return new ExemptionResult(Reason.INVALID, 0);
        }
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || (player.getAllowFlight() && player.isFlying())) {
            return new ExemptionResult(Reason.GAME_MODE, 20);
        }
        if (data.isTeleporting()) {
            // The value is the teleport tick count, but never below 4, so a count of 1 still gives
            // 4.
            return new ExemptionResult(Reason.TELEPORT, Math.max(4, data.getTeleportTicks()));
        }
        if (player.isInsideVehicle()) {
            return new ExemptionResult(Reason.VEHICLE, 10);
        }
        if (player.isGliding() || player.isRiptiding()) {
            return new ExemptionResult(Reason.SPECIAL_MOVEMENT, 10);
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return new ExemptionResult(Reason.POTION, 10);
        }
        // This test is skipped for lag-exempt players. Otherwise any one of violationLevels(), a
        // ping above 90 or a server TPS under 17 triggers it, and TPS is read only when
        // plugin.instance() is non-null.
        if (!data.isLagExempt() && (data.violationLevels() || data.getPing() > 90.0 || (plugin.instance() != null && plugin.instance().getTps() < 17.0))) {
            return new ExemptionResult(Reason.NETWORK, 6);
        }
        if (AttackWindowListener.wasHit(player)) {
            return new ExemptionResult(Reason.EXTERNAL_PLUGIN, 8);
        }
        if (NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT)) {
            return new ExemptionResult(Reason.EXTERNAL_PLUGIN, 40);
        }
        // A stored time of 0 makes the difference equal to the current clock value, so the 3500 ms
        // window does not match.
        if (data.isExplosionActive() || (System.currentTimeMillis() - data.getLastExplosionTime()) < 3500L) {
            return new ExemptionResult(Reason.EXPLOSION, 12);
        }
        if (touchesSpecialBlock(from) || touchesSpecialBlock(to)) {
            return new ExemptionResult(Reason.ENVIRONMENT, 5);
        }
        return ExemptionResult.ALLOWED;
    }

    /**
     * Samples three points: the location itself, one block up at head height, and 0.1 below for
     * the block under the feet. For example, feet at y=64.0 sample y=64.0, 65.0 and 63.9, and the
     * last falls in the block at y=63. A null location counts as no contact.
     */
    private boolean touchesSpecialBlock(Location location) {
        if (location == null) {
            return false;
        }
        Material material = BlockMaterialCache.getInstance().getMaterial(location);
        Material top = BlockMaterialCache.getInstance().getMaterial(location.clone().add(0.0, 1.0, 0.0));
        Material bottom = BlockMaterialCache.getInstance().getMaterial(location.clone().add(0.0, -0.1, 0.0));
        return isSpecialMaterial(material) || isSpecialMaterial(top) || isSpecialMaterial(bottom);
    }

    private boolean isSpecialMaterial(Material material) {
        if (material == null) {
            return false;
        }
        // Besides the four exact materials, substring matching catches every material whose name
        // contains one of the fragments, such as WATER_CAULDRON, STICKY_PISTON or SLIME_BLOCK.
        String name = material.name();
        return material == Material.COBWEB
            || material == Material.SCAFFOLDING
            || material == Material.LADDER
            || material == Material.VINE
            || name.contains("WATER")
            || name.contains("LAVA")
            || name.contains("SLIME")
            || name.contains("HONEY")
            || name.contains("PISTON")
            || name.contains("BUBBLE_COLUMN")
            || name.contains("POWDER_SNOW");
    }

    public enum Reason {
        NONE,
        INVALID,
        GAME_MODE,
        TELEPORT,
        VEHICLE,
        SPECIAL_MOVEMENT,
        POTION,
        NETWORK,
        EXTERNAL_PLUGIN,
        EXPLOSION,
        ENVIRONMENT
    }
}
