/*
 * Scans online survival players for buff effects that are stronger than a per-player baseline
 * amplifier, or have none, and raises PotionSpoof flags through one buffer per player. For each
 * player it passes the active effects to recordEffects first, then reads the baselines and scores
 * each listed buff as having no baseline, being above it, or being at or below it. Flags go
 * through plugin.handleFlag.
 */
package com.alpha.novaac;

import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionSpoofCheck {
    private PotionSpoofCheck() { }

    public static void check(Main plugin) {
        if (!plugin.anticheatEnabled || !plugin.isCheckEnabled("combat", "potionspoof")) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() != GameMode.SURVIVAL) continue;
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) continue;
            if (data.isViolationTracked()) continue; // skip tracked players

            Collection<PotionEffect> effects = player.getActivePotionEffects();
            data.recordEffects(effects);
            // Compare active buffs against the recorded baseline amplifiers.
            Map<PotionEffectType, Integer> baselines = data.getBaselineAmplifiers();
            for (PotionEffect eff : effects) {
                PotionEffectType type = eff.getType();
                // Buffs are matched by name text; STRENGTH and INCREASE_DAMAGE are both listed,
                // and every other effect is skipped.
                String typeName = type.getName();
                // Only buff effects are checked
                boolean buff = typeName.equals("SPEED")
                    || typeName.equals("JUMP")
                    || typeName.equals("DAMAGE_RESISTANCE")
                    || typeName.equals("STRENGTH") || typeName.equals("INCREASE_DAMAGE")
                    || typeName.equals("INVISIBILITY")
                    || typeName.equals("NIGHT_VISION")
                    || typeName.equals("REGENERATION")
                    || typeName.equals("ABSORPTION");
                if (!buff) continue;
                Integer baseline = baselines.get(type);
                // A buff with no baseline adds 4 toward a threshold of 6; after a flag the buffer
                // drops by 2 rather than clearing.
                if (baseline == null) {
                    // Buff without a recorded baseline
                    data.addBuffer("PotionSpoof", 4.0);
                    if (data.getBuffer("PotionSpoof") >= 6.0) {
                        // Amplifiers are zero-based, so messages add 1: amplifier 1 shows as
                        // amp=2.
                        plugin.handleFlag(player, "PotionSpoof", String.format("unknown-effect (%s amp=%d)", typeName, eff.getAmplifier() + 1), null);
                        data.reduceBuffer("PotionSpoof", 2.0);
                    }
                } else if (eff.getAmplifier() > baseline) {
                    // One level over baseline adds 5, which alone meets the threshold of 5; two
                    // levels add 7.
                    data.addBuffer("PotionSpoof", 3.0 + (eff.getAmplifier() - baseline) * 2.0);
                    if (data.getBuffer("PotionSpoof") >= 5.0) {
                        plugin.handleFlag(player, "PotionSpoof", String.format("amplifier-spoof (%s real=%d spoofed=%d)",
                            typeName, baseline + 1, eff.getAmplifier() + 1), null);
                        data.reduceBuffer("PotionSpoof", 1.0);
                    }
                } else {
                    // A buff at or below baseline decays the same shared buffer by 0.5, so clean
                    // effects gradually offset earlier additions.
                    data.decayBuffer("PotionSpoof", 0.5);
                }
            }
        }
    }
}
