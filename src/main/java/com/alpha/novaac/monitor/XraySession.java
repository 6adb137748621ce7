/*
 * Mutable per-player state that XrayMonitor's break handler and check methods read and update; the
 * package-private fields have no locking of their own.
 */
package com.alpha.novaac.monitor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;

final class XraySession {
    int totalOres;
    int hiddenOres;
    int rareOres;
    int rareVeins;
    int depthMatches;
    int depthSamples;

    Location lastOreLocation;
    Location lastRareVeinLocation;
    ArrayDeque<Double> orePathDistances = new ArrayDeque<>();
    ArrayDeque<Double> rareVeinDistances = new ArrayDeque<>();
    Set<String> lastRareVeinCluster = new HashSet<>();
}
