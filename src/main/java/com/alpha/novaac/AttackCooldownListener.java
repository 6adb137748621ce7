/*
 * Checks each melee hit by a player on a living entity against the attack cooldown implied by the
 * player's attack speed, and feeds the hit time into a per-player interval analyzer for
 * click-pattern scoring. Per-player state lives in a concurrent map keyed by UUID; an entry is
 * created on the first hit that passes the early filters and dropped on quit. Violation levels are
 * kept in the player data. They rise on suspicious hits, decay otherwise, and drop by a fixed
 * amount after each flag.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class AttackCooldownListener implements Listener {
    private final Main plugin;
    /**
     * Holds one entry per player who has passed the early filters at least once; removeTracking
     * removes it.
     */
    private final Map<UUID, AttackState> cooldowns;

    // Attack speed used when the attribute cannot be read
    private static final double DEFAULT_ATTACK_SPEED = 4.0;
    // Extra delay allowance for swords
    private static final long SWORD_WINDOW_MS = 150;

    public AttackCooldownListener(Main plugin) {
        this.plugin = plugin;
        this.cooldowns = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled("combat", "attackcooldown")) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();
        if (!(event.getEntity() instanceof LivingEntity)) return;

        // Bypass check
        if (player.hasPermission("novaac.bypass")) return;

        // Skip if player data is missing or the player is exempt
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (data.isDead()) return;
        if (data.violationLevels()) return;
        if (data.isExempt()) return;

        UUID playerId = player.getUniqueId();
        AttackState attackState = cooldowns.computeIfAbsent(playerId, k -> new AttackState());

        // Wall-clock milliseconds, used both as the end of this hit's delta and as the value
        // stored as the last attack time at the end.
        long attackTime = System.currentTimeMillis();
        long lastAttackTime = attackState.getLastAttackTime();

        // Stays empty when the main-hand item is null, so the sword test below is false and no
        // sword allowance applies.
        String heldMaterial = "";
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        if (heldItem != null) heldMaterial = heldItem.getType().name();

        double attackSpeed = getAttackSpeed(player);
        // With speed 4.0 the required gap is 250 ms. With Haste II (amplifier 1, so 2 levels) the
        // speed becomes 4.0 * 1.4 = 5.6 and the gap about 178.6 ms.
        double requiredDelayMs = cooldownMillis(attackSpeed, heldMaterial);

        // Zero means no earlier hit was recorded, so the first hit only sets the baseline.
        if (lastAttackTime > 0) {
            long delta = attackTime - lastAttackTime;
            // Allowances widen the accepted gap. At speed 1.6 (625 ms), a sword hit 400 ms after
            // the last gives 400 + 150 = 550, still under 625, so it can flag; at 500 ms it gives
            // 650 and passes.
            long windowExtra = heldMaterial.contains("SWORD") ? SWORD_WINDOW_MS : 0;
            
            // Accommodate lag
            if (data.hasRecentLag()) windowExtra += 80;

            // Only flag if the delta is below the required cooldown
            // and the vanilla cooldown is below 0.92 (partial charge)
            if (delta + windowExtra < requiredDelayMs && delta > 0 && player.getAttackCooldown() < 0.92f) {
                data.addViolation("AttackCooldown", 1.5);
                data.recordEvent("fast-attack", 1.5, attackTime);
                double ll = data.getViolation("AttackCooldown");
                
                // A flag lowers the level by 3.0 rather than clearing it, so continued fast hits
                // reach the threshold again sooner.
                if (ll > 7.0) {
                    plugin.handleFlag(player, "AttackCooldown",
                        String.format("cooldown-violation delta=%dms min=%.1fms item=%s", 
                        delta, requiredDelayMs, heldMaterial), event);
                    data.reduceViolation("AttackCooldown", 3.0);
                }
            } else {
                data.decayViolation("AttackCooldown", 0.2);
            }
        }

        // No timestamps reach the analyzer during recent lag, so lagged intervals never enter the
        // pattern statistics.
        if (!data.hasRecentLag() && plugin.isCheckEnabled("combat", "clickpattern")) {
            ClickPattern pattern = attackState.getClickTracker().addTimestamp(attackTime);
            if (pattern.isStatisticalAnomaly()) {
                data.recordEvent("fast-click-pattern", 1.2, attackTime);
                data.addViolation("ClickPattern", 1.0);
                double ll = data.getViolation("ClickPattern");
                if (ll > 8.0) {
                    plugin.handleFlag(player, "ClickPattern",
                        String.format("statistical-anomaly %s", pattern.describe()), event);
                    data.reduceViolation("ClickPattern", 4.0);
                }
            } else {
                data.decayViolation("ClickPattern", 0.15);
            }

            // Cyclic and burst patterns are scored independently.
            if (pattern.isCyclic()) {
                data.addViolation("ClickPattern-Cyclic", 1.0);
                double cyclicLevel = data.getViolation("ClickPattern-Cyclic");
                if (cyclicLevel > 8.0) {
                    plugin.handleFlag(player, "ClickPattern",
                        String.format("cyclic-macro %s", pattern.describe()), event);
                    data.reduceViolation("ClickPattern-Cyclic", 4.0);
                }
            } else {
                data.decayViolation("ClickPattern-Cyclic", 0.15);
            }

            // Each pattern type keeps its own level, so one hit can raise several. Each flags past
            // 8.0 and then drops by 4.0.
            if (pattern.isBurst()) {
                data.addViolation("ClickPattern-Burst", 1.0);
                double burstLevel = data.getViolation("ClickPattern-Burst");
                if (burstLevel > 8.0) {
                    plugin.handleFlag(player, "ClickPattern",
                        String.format("burst-cluster %s", pattern.describe()), event);
                    data.reduceViolation("ClickPattern-Burst", 4.0);
                }
            } else {
                data.decayViolation("ClickPattern-Burst", 0.15);
            }
        }

        // This time is only updated for hits that passed the early filters. Bypassed or filtered
        // hits leave the previous time in place, so the next delta spans them.
        attackState.setLastAttackTime(attackTime);
    }

    /**
     * Looks the attribute up by name, so a missing constant throws, is caught, and leaves the 4.0
     * default. Haste then multiplies the speed by 1 + 0.2 per level.
     */
    private double getAttackSpeed(Player player) {
        double speed = DEFAULT_ATTACK_SPEED;
        try {
            Attribute attr = Attribute.valueOf("GENERIC_ATTACK_SPEED");
            AttributeInstance instance = player.getAttribute(attr);
            if (instance != null) speed = instance.getValue();
        } catch (Exception e) {
            // Fallback to default if something fails
            speed = DEFAULT_ATTACK_SPEED;
        }

        // Factor in Haste effect if present
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amplifier = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            speed *= (1.0 + amplifier * 0.2);
        }
        return speed;
    }

    /**
     * Converts seconds per attack into milliseconds; speed 2.0 gives 500 ms.
     */
    private double cooldownMillis(double attackSpeed, String heldMaterial) {
        // Vanilla cooldown = 1 / attack speed seconds.
        // Delta between hits should be at least this.
        return 1000.0 / attackSpeed;
    }

    /**
     * A null id is ignored, and an id with no entry is a no-op.
     */
    public void removeTracking(UUID playerId) {
        if (playerId == null) return;
        cooldowns.remove(playerId);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removeTracking(event.getPlayer().getUniqueId());
    }
}
