package com.alpha.novaac.ensemble;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * ============================================================================
 * ENSEMBLE DETECTION ENGINE (Quorum-Based Decisions)
 * ============================================================================
 * 
 * Combines multiple detection signals using consensus to make
 * flagging decisions. Movement checks bypass the consensus step and
 * flag on a single vote.
 */
public class EnsembleDetectionEngine {
    
    private final Map<UUID, PlayerCheckVotes> playerVotes = new ConcurrentHashMap<>();
    private final Map<String, Double> checkWeights = new ConcurrentHashMap<>();
    
    // Minimum votes needed for ensemble decision
    private static final double MIN_VOTES_FOR_ENSEMBLE = 1.0;
    
    // Consensus threshold (0.0 to 1.0)
    private static final double CONSENSUS_THRESHOLD = 0.6;
    
    // Movement checks that override ensemble (Critical)
    private static final Set<String> MOVEMENT_CHECKS = Set.of(
        "fly", "speed", "simulation", "timer", "phase", "noclip", 
        "step", "jesus", "spider", "noslow", "scaffold", "fastclimb", 
        "airjump", "highjump", "longjump", "antivoid", "groundspoof", 
        "blatantmove", "boatfly"
    );
    
    // Weights for different check types (higher = more reliable)
    {
        checkWeights.put("Killaura", 1.0);
        checkWeights.put("Reach", 0.8);
        checkWeights.put("Velocity", 0.9);
        checkWeights.put("Fly", 1.0);
        checkWeights.put("Speed", 0.9);
        checkWeights.put("AimAssist", 0.7);
    }
    
    public EnsembleDetectionEngine() {
    }
    
    /**
     * Add a detection vote and check if ensemble is reached
     * 
     * @return a flag result if a decision is made, otherwise a pass or indeterminate result
     */
    public EnsembleResult evaluate(Player player, String checkName, double violations, String reason) {
        UUID uuid = player.getUniqueId();
        
        // A vote replaces the earlier score from the same check, so the map holds only the latest
        // score per check. Movement votes are stored too, so they count in later weighted scores.
        PlayerCheckVotes votes = playerVotes.computeIfAbsent(uuid, k -> new PlayerCheckVotes());
        votes.addVote(checkName, violations, reason);
        
        // MOVEMENT CHECKS OVERRIDE ENSEMBLE - single vote is enough
        if (MOVEMENT_CHECKS.contains(checkName.toLowerCase())) {
            return EnsembleResult.flag(violations, 1.0, reason);
        }
        
        // Check if we have enough votes
        if (votes.getTotalVotes() < MIN_VOTES_FOR_ENSEMBLE) {
            return EnsembleResult.indeterminate();
        }
        
        // Calculate weighted score
        double weightedScore = calculateWeightedScore(votes);
        double consensus = calculateConsensus(votes);
        
        // A single non-movement vote has zero spread, so its consensus is 1.0, and it flags
        // whenever its own score is at least 0.7. Example: Killaura 1.0 and Reach 0.5 give a
        // weighted score of (1.0 + 0.4) / 1.8 ≈ 0.78 and a consensus of ≈ 0.67, so they flag.
        if (consensus >= CONSENSUS_THRESHOLD && weightedScore >= 0.7) {
            return EnsembleResult.flag(weightedScore, consensus, votes.getPrimaryReason());
        } else if (consensus < 0.3) {
            // Clear votes if consensus is too low
            votes.clear();
            return EnsembleResult.pass();
        }
        
        return EnsembleResult.indeterminate();
    }
    
    /**
     * Calculate weighted average of all votes
     */
    private double calculateWeightedScore(PlayerCheckVotes votes) {
        double totalWeight = 0;
        double weightedSum = 0;
        
        for (Map.Entry<String, Double> entry : votes.getVotes().entrySet()) {
            String check = entry.getKey();
            double score = entry.getValue();
            // Checks without an entry weigh 1.0. Names must match the table exactly, including
            // case.
            double weight = checkWeights.getOrDefault(check, 1.0);
            
            weightedSum += score * weight;
            totalWeight += weight;
        }
        
        // With no votes this returns 0 instead of dividing by zero.
        return totalWeight > 0 ? weightedSum / totalWeight : 0;
    }
    
    /**
     * Calculate consensus (agreement among votes)
     */
    private double calculateConsensus(PlayerCheckVotes votes) {
        if (votes.getVotes().isEmpty()) return 0;
        
        // Calculate mean
        double mean = votes.getVotes().values().stream()
            .mapToDouble(Double::doubleValue)
            .average()
            .orElse(0);
        
        // Calculate standard deviation
        double variance = votes.getVotes().values().stream()
            .mapToDouble(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(0);
        
        // Uses the population standard deviation. Example: 1.0 and 0.5 give a mean of 0.75 and a
        // stdDev of 0.25, so consensus = 1 − 0.25 / 0.751 ≈ 0.67.
        double stdDev = Math.sqrt(variance);
        
        // Low stdDev = high consensus
        if (stdDev < 0.01) return 1.0; // Perfect consensus
        
        // Normalize consensus (fewer outliers = higher consensus)
        return Math.max(0, 1.0 - (stdDev / (mean + 0.001)));
    }
    
    /**
     * Clear player's vote history
     */
    public void clearPlayerVotes(UUID uuid) {
        playerVotes.remove(uuid);
    }
    
    /**
     * Clear old votes (call periodically)
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Drops players whose last vote or clear is more than 120000 ms old. Because clear()
        // refreshes lastUpdate, a pass result keeps the entry alive.
        playerVotes.entrySet().removeIf(e -> (now - e.getValue().getLastUpdate()) > 120000); // 2 minutes
    }

    /**
     * Result of ensemble evaluation
     */
    public static class EnsembleResult {
        private final boolean shouldFlag;
        private final double confidence;
        private final double consensus;
        private final String reason;
        
        public EnsembleResult(boolean shouldFlag, double confidence, double consensus, String reason) {
            this.shouldFlag = shouldFlag;
            this.confidence = confidence;
            this.consensus = consensus;
            this.reason = reason;
        }
        
        public static EnsembleResult flag(double confidence, double consensus, String reason) {
            return new EnsembleResult(true, confidence, consensus, reason);
        }
        
        public static EnsembleResult pass() {
            return new EnsembleResult(false, 0, 0, "consensus not reached");
        }
        
        public static EnsembleResult indeterminate() {
            return new EnsembleResult(false, 0, 0, "insufficient data");
        }
        
        public boolean shouldFlag() { return shouldFlag; }
        public double getConfidence() { return confidence; }
        public double getConsensus() { return consensus; }
        public String getReason() { return reason; }
    }

    /**
     * Tracks individual check votes for a player
     */
    public static class PlayerCheckVotes {
        /**
         * The votes and reasons maps are keyed by check name and are always written together in
         * addVote and cleared together in clear.
         */
        private final Map<String, Double> votes = new ConcurrentHashMap<>();
        private final Map<String, String> reasons = new ConcurrentHashMap<>();
        private volatile long lastUpdate = System.currentTimeMillis();
        
        public void addVote(String checkName, double score, String reason) {
            votes.put(checkName, score);
            reasons.put(checkName, reason);
            lastUpdate = System.currentTimeMillis();
        }
        
        public Map<String, Double> getVotes() {
            // Returns a copy, so callers cannot change the stored votes.
            return new HashMap<>(votes);
        }
        
        public int getTotalVotes() {
            return votes.size();
        }
        
        public String getPrimaryReason() {
            // Return the first reason found in the map
            if (reasons.isEmpty()) return "unknown";
            // This depends on ConcurrentHashMap iteration order, not on which vote arrived first.
            return reasons.values().iterator().next();
        }
        
        public long getLastUpdate() {
            return lastUpdate;
        }
        
        public void clear() {
            votes.clear();
            reasons.clear();
            lastUpdate = System.currentTimeMillis();
        }
    }
}
