/*
 * Decides for each check call whether a player's check should run, using one counter per player
 * and a suspicion level taken from recent violations and trust. shouldSample lets every call
 * through when data is missing, checking is off or the check is in the tracked set. Otherwise it
 * counts the call and samples by the interval for that suspicion level. forgetPlayer is the only
 * place that removes a player's counter.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.HitCounter;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class AdaptiveSamplingSystem {

    /**
     * Keyed by player UUID and holds one counter for all of that player's checks, so calls from
     * different checks advance the same count.
     */
    private final ConcurrentHashMap<UUID, HitCounter> samplingStates;
    private final Main plugin;

    public AdaptiveSamplingSystem(Main plugin) {
        this.plugin = plugin;
        this.samplingStates = new ConcurrentHashMap<>();
    }

    public boolean shouldSample(Player player, String checkName) {
        UUID playerId = player.getUniqueId();
        PlayerData playerData = plugin.getPlayerData(player);

        // Missing data or inactive checking makes every call pass rather than be skipped.
        if (playerData == null || !plugin.isCheckingActive()) {
            return true;
        }

        if (isTrackedCheck(checkName)) {
            return true;
        }

        // Counters are created lazily on the first untracked check and live until forgetPlayer.
        HitCounter state = samplingStates.computeIfAbsent(
                playerId,
                function -> new HitCounter()
        );

        SuspicionLevel level = assessSuspicion(playerData);
        int sampleRate = samplingInterval(level);

        if (isHighRisk(checkName) && level != SuspicionLevel.CLEAN) {
            // Never goes below 1, so the modulo below stays defined.
            sampleRate = Math.max(1, sampleRate - 1);
        }

        state.increment();

        // With interval 2 (CLEAN), every second counted call for the player is sampled and the
        // check name is recorded; with interval 1 every call is sampled.
        if (state.get() % sampleRate == 0) {
            state.record(checkName);
            return true;
        }

        if ((level == SuspicionLevel.HIGH
                || level == SuspicionLevel.CONFIRMED)
                && isHighRisk(checkName)) {
            return true;
        }

        if (level == SuspicionLevel.MEDIUM && isModerateRisk(checkName)) {
            // Uses the same shared count, so this passes about every other call.
            return state.get() % 2 == 0;
        }

        return false;
    }

    /**
     * Every level except CLEAN samples every call; CLEAN and any unknown level sample every second
     * call.
     */
    private int samplingInterval(SuspicionLevel level) {
        switch (level) {
            case CONFIRMED:
                return 1;
            case HIGH:
                return 1;
            case MEDIUM:
                return 1;
            case LOW:
                return 1;
            case CLEAN:
            default:
                return 2;
        }
    }

    private boolean isHighRisk(String checkName) {
        // Exact, case-sensitive name matches, unlike the lowercase substring tests in
        // HybridEnsembleGate.
        return checkName.equals("Fly") ||
                checkName.equals("KillAura") ||
                checkName.equals("Speed") ||
                checkName.equals("Reach") ||
                checkName.equals("NoClip") ||
                checkName.equals("Phase") ||
                checkName.equals("combat");
    }

    private boolean isModerateRisk(String checkName) {
        return checkName.equals("Fly") ||
                checkName.equals("Speed") ||
                checkName.equals("KillAura") ||
                checkName.equals("combat");
    }

    private boolean isTrackedCheck(String checkName) {
        return checkName.equals("movement") ||
                checkName.equals("combat") ||
                checkName.equals("Fly") ||
                checkName.equals("Speed") ||
                checkName.equals("Spider") ||
                checkName.equals("Jesus") ||
                checkName.equals("KillAura") ||
                checkName.equals("Reach") ||
                checkName.equals("Velocity") ||
                checkName.equals("Phase") ||
                checkName.equals("NoClip");
    }

    /**
     * Violations are checked from highest to lowest, so trust only matters when there are none: 4
     * violations give MEDIUM, while 0 violations with trust 0.2 give LOW.
     */
    private SuspicionLevel assessSuspicion(PlayerData playerData) {
        double trustScore = playerData.getTrustScore();
        int recentViolations = playerData.getRecentViolations();

        if (recentViolations >= 10) {
            return SuspicionLevel.CONFIRMED;
        }

        if (recentViolations >= 5) {
            return SuspicionLevel.HIGH;
        }

        if (recentViolations >= 3) {
            return SuspicionLevel.MEDIUM;
        }

        if (recentViolations > 0) {
            return SuspicionLevel.LOW;
        }

        if (trustScore < 0.3) {
            return SuspicionLevel.LOW;
        }

        return SuspicionLevel.CLEAN;
    }

    public void forgetPlayer(UUID playerId) {
        samplingStates.remove(playerId);
    }

    public enum SuspicionLevel {
        CLEAN,
        LOW,
        MEDIUM,
        HIGH,
        CONFIRMED
    }
}
