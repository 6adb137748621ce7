/*
 * Buckets players into three variants by UUID hash and maps each to a multiplier: 1.10 for B, 0.90
 * for C, and 1.0 for A or any unassigned player.
 */
package com.alpha.novaac.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class VariantManager {

    public enum Variant { A, B, C }

    private final Map<UUID, Variant> variants = new ConcurrentHashMap<>();

    // Each player gets a fixed variant derived from the UUID hash.
    public void assignVariant(Player player) {
        UUID uuid = player.getUniqueId();
        // The remainder lies in -2..2 before abs, so the index is 0 to 2; a hash of -7 gives -1,
        // then 1, which is B. An existing entry is kept.
        variants.computeIfAbsent(uuid,
                k -> Variant.values()[Math.abs(uuid.hashCode() % 3)]);
    }

    public void removeVariant(Player player) {
        if (player == null) return;
        variants.remove(player.getUniqueId());
    }

    public Variant variantOf(Player player) {
        return variants.getOrDefault(player.getUniqueId(), Variant.A);
    }

    public double getFactor(Player player) {
        Variant v = variantOf(player);
        if (v == Variant.B) return 1.10D;
        if (v == Variant.C)  return 0.90D;
        return 1.0D;
    }
}
