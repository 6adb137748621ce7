/*
 * Mutable per-player tallies of ore breaks, last ore and vein positions, recent gap distances and
 * current vein block keys, kept by XrayCheck.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;

final class MiningStats {
    int total;
    int hidden;
    int rare;
    int veins;
    int matched;
    int broken;
    int streak;
    Location lastLocation;
    Location lastVeinLocation;
    ArrayDeque<Double> distances = new ArrayDeque<>();
    ArrayDeque<Double> veinDistances = new ArrayDeque<>();
    Set<String> recentKeys = new HashSet<>();
}
