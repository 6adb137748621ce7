/*
 * Builds the list of places an attacked entity may be for attack validation. A player target adds
 * a tick-rewound location and lagged samples, every tracked entity adds history-based predictions,
 * and the live location comes last.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Collects candidate locations of an attacked entity for attack validation.
 */
public final class EntityLocations {

    private EntityLocations() {
    }

    /**
     * Collects the lag-compensated, predicted, historical and current locations of the target,
     * without duplicates.
     */
    public static List<org.bukkit.Location> collectLocations(Entity target, PlayerData pData,
                                                              PlayerData tPlayer, int combinedLatency,
                                                              long now) {
        final List<org.bukkit.Location> locs = new ArrayList<org.bukkit.Location>();
        if (target == null || pData == null) return locs;

        if (tPlayer != null) {
            // Latency is converted to ticks at 50 ms each and subtracted from the current tick;
            // 120 ms rewinds 2.4 ticks, and negative latency is treated as 0.
            final org.bukkit.Location compensated = tPlayer.getLocationAtTick(tPlayer.getCurrentTick() - Math.max(0, combinedLatency) / 50.0);
            if (compensated != null) locs.add(compensated);
        }

        final org.bukkit.World world = target.getWorld();
        final List<org.bukkit.Location> predictions = pData.getEntityTracker().predictLocations(target.getEntityId(), world, pData.getTransactionPing(), now);
        for (org.bukkit.Location loc : predictions) {
            // contains relies on Location equality, so a point already taken from an earlier
            // source is not added twice, and list order follows the source order.
            if (loc != null && !locs.contains(loc)) locs.add(loc);
        }

        if (tPlayer != null) {
            for (org.bukkit.Location sample : tPlayer.getLaggedLocations(combinedLatency)) {
                if (sample != null && !locs.contains(sample)) locs.add(sample);
            }
        }

        final org.bukkit.Location currentLoc = target.getLocation();
        if (currentLoc != null && !locs.contains(currentLoc)) {
            locs.add(currentLoc);
        }

        return locs;
    }

    /**
     * Returns the PlayerData of the entity if it is a player, otherwise null.
     */
    public static PlayerData getPlayerData(Entity entity, Main plugin) {
        return (entity instanceof org.bukkit.entity.Player)
            ? plugin.getPlayerData((org.bukkit.entity.Player) entity)
            : null;
    }
}
