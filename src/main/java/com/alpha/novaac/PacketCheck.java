/*
 * Base class for checks that read a player's packet history and record suspicion in PlayerData
 * under a per-check name. Subclasses implement check(), feed scores through flag(), and can use
 * the two helpers for the population variance of floats or longs.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;

abstract class PacketCheck {
    abstract void check(Main plugin, Player player, PlayerData data, PacketHistory h);
    
    protected void flag(Main plugin, Player player, PlayerData data, String checkName, 
                       double violation, double threshold, String flagType, String description) {
        // The score is added first, and a flag fires only once the stored total exceeds the
        // threshold. Afterwards 40% of the threshold is removed, so with a threshold of 10 the
        // total drops by 4 and another burst is needed before the next flag.
        data.addViolation(checkName, violation);
        if (data.getViolationValue(checkName) > threshold) {
            plugin.handleFlag(player, flagType, description, null);
            data.reduceViolation(checkName, threshold * 0.4);
        }
    }
    
    protected void decayViolation(PlayerData data, String checkName, double decay) {
        data.decayViolation(checkName, decay);
    }
    
    protected double floatVariance(List<Float> values) {
        if (values.isEmpty()) return 0;
        double sum = 0.0;
        for (Float v : values) {
            sum += v;
        }
        double mean = sum / values.size();
        double squares = 0.0;
        for (Float v : values) {
            double diff = v - mean;
            squares += diff * diff;
        }
        // Divides by n rather than n-1, so the values 1 and 3 give a mean of 2 and a variance of
        // 1.
        return squares / values.size();
    }

    protected double longVariance(List<Long> values) {
        if (values.isEmpty()) return 0;
        double sum = 0.0;
        for (Long v : values) {
            sum += v;
        }
        double mean = sum / values.size();
        double squares = 0.0;
        for (Long v : values) {
            double diff = v - mean;
            squares += diff * diff;
        }
        return squares / values.size();
    }
}
