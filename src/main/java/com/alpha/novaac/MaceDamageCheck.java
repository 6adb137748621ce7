/*
 * Checks damage dealt by players holding any item whose material name contains MACE against rough
 * bounds tied to the attacker's fall distance. Fall-cause damage above 5.0 with almost no fall,
 * attack damage below a fall-scaled minimum, and attack damage far above a fall-scaled maximum all
 * raise one MaceDMG buffer that flags past its thresholds. Any other attack damage lets the buffer
 * decay.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class MaceDamageCheck implements Listener {

    private final Main plugin;

    public MaceDamageCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled("combat", "macedmg")) return;
        if (!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();
        if (player.hasPermission("novaac.bypass")) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        if (data.isCombatExempt() || data.isLagSpiking() || data.isLagging()) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        String weaponType = weapon.getType().name();

        if (!weaponType.contains("MACE")) return;

        long now = System.currentTimeMillis();
        double damage = event.getDamage();
        EntityDamageEvent.DamageCause cause = event.getCause();
        double fallDistance = player.getFallDistance();

        // This branch never decays the buffer, so only attack-cause hits bring it back down.
        if (cause == EntityDamageEvent.DamageCause.FALL && damage > 5.0 && fallDistance < 0.5) {
            data.addBuffer("MaceDMG", 2.0);
            data.recordViolation("mace-fall-damage", 2.0, now);

            if (data.getBuffer("MaceDMG") > 8.0) {
                plugin.handleFlag(player, "MaceDMG",
                        String.format("invalid-fall-damage damage=%.1f fallDist=%.2f", damage, fallDistance), null);
                data.reduceBuffer("MaceDMG", 4.0);
            }
        }

        if (cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            double expectedMinDamage = 4.0;
            double expectedMaxDamage = 12.0;


            // The bounds widen with fall distance: a 4-block fall gives a minimum of 4 + 2 = 6.0
            // and a maximum of 12 + 6 = 18.0.
            if (fallDistance > 0.5) {
                double fallBonus = fallDistance * 0.5;
                expectedMinDamage += fallBonus;
                expectedMaxDamage += (fallDistance * 1.5);
            }

            // Too-low damage counts only beyond 2 blocks of fall; at 1.5 blocks a low hit falls
            // through to the excess test and then decays the buffer.
            if (fallDistance > 2.0 && damage < expectedMinDamage) {
                data.addBuffer("MaceDMG", 1.5);
                data.recordViolation("mace-reduced-damage", 1.5, now);

                if (data.getBuffer("MaceDMG") > 6.0) {
                    plugin.handleFlag(player, "MaceDMG",
                            String.format("reduced-mace-damage damage=%.1f expectedMin=%.1f fallDist=%.2f",
                                    damage, expectedMinDamage, fallDistance), null);
                    data.reduceBuffer("MaceDMG", 3.0);
                }
            } else if (damage > expectedMaxDamage * 1.3) {
                data.addBuffer("MaceDMG", 1.2);

                if (data.getBuffer("MaceDMG") > 6.0) {
                    plugin.handleFlag(player, "MaceDMG",
                            String.format("excessive-mace-damage damage=%.1f expectedMax=%.1f",
                                    damage, expectedMaxDamage), null);
                    data.reduceBuffer("MaceDMG", 3.0);
                }
            } else {
                data.decayBuffer("MaceDMG", 0.25);
            }
        }
    }
}
