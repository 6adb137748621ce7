/*
 * Detects scripted input from slot changes, sneak toggles and sprint toggles. Each action is
 * recorded per player into an ActionHistory, and the sequence is scored after every action. The
 * score mixes gap regularity, repeated two-action alternation, and whether all gaps fall on 50 ms
 * steps. A score above 0.80 counts a "macro" violation. Once incrementViolations reports 5 or
 * more, each further high score calls handleFlag with the first-letter pattern. Histories are
 * dropped when a player quits.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class MacroListener implements Listener {
    private final Main plugin;
    private final Map<UUID, ActionHistory> actionHistories = new ConcurrentHashMap<>();

    public MacroListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // Players with the novaac.bypass permission are never recorded.
        if (!player.hasPermission("novaac.bypass")) {
            this.recordAction(player, "slot_change");
        }
    }

    @EventHandler
    public void onSneakToggle(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("novaac.bypass")) {
            this.recordAction(player, "sneak");
        }
    }

    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("novaac.bypass")) {
            this.recordAction(player, "sprint");
        }
    }

    private void recordAction(Player player, String actionName) {
        // The config check comes before the history is created, so while the check is disabled
        // nothing is recorded.
        if (!this.plugin.isCheckEnabled("misc", "macro")) return;
        UUID uuid = player.getUniqueId();
        ActionHistory history = this.actionHistories.computeIfAbsent(uuid, (ignored) -> {
            return new ActionHistory();
        });
        history.record(actionName, System.currentTimeMillis());
        double score = this.macroScore(history);
        if (score > 0.80D) {
            PlayerData data = this.plugin.getPlayerData(player);
            if (data == null) return;
            int warnings = data.incrementViolations("macro");
            if (warnings >= 5) {
                String pattern = history.getPattern();
                this.plugin.handleFlag(player, "Macro", String.format("Score: %.2f | Pattern: %s", score, pattern), null);
            }
        }
    }

    private double macroScore(ActionHistory history) {
        double intervalRegularity = this.intervalRegularity(history);
        double patternRepeat = this.patternRepeat(history);
        double humanTiming = this.humanTimingScore(history);
        // The weights sum to 1, but regularity and repetition together give at most 0.75. A score
        // above 0.80 therefore requires humanTiming to be 1, meaning at least 5 gaps, all
        // multiples of 50 ms.
        return intervalRegularity * 0.40D + patternRepeat * 0.35D + humanTiming * 0.25D;
    }

    private double intervalRegularity(ActionHistory history) {
        long[] intervals = history.getIntervals();
        // Fewer than 5 gaps (fewer than 6 actions) gives no regularity score.
        if (intervals.length < 5) return 0.0D;
        double sum = 0.0D;

        for (long interval : intervals) {
            sum += (double)interval;
        }

        double avg = sum / (double)intervals.length;
        if (avg <= 0.0D) return 0.0D;
        double variance = 0.0D;

        for (long interval : intervals) {
            double diff = (double)interval - avg;
            variance += diff * diff;
        }

        variance /= (double)intervals.length;
        // Coefficient of variation of the intervals
        double cv = Math.sqrt(variance) / avg;
        // A coefficient of variation below 0.05 scores 1. Above that the score falls linearly to 0
        // at cv 0.25, so cv 0.15 gives 1 - 0.5 = 0.5.
        if (cv < 0.05D) return 1.0D;
        return Math.max(0.0D, 1.0D - (cv - 0.05D) * 5.0D);
    }

    private double patternRepeat(ActionHistory history) {
        String[] names = history.getNames();
        if (names.length < 6) return 0.0D;
        int repeats = 0;

        // Counts alternating two-action patterns (ABAB)
        for(int i = 3; i < names.length; ++i) {
            // Matches an ABAB shape ending at i. For example, sneak, sprint, sneak, sprint gives
            // one match at i = 3, and a run of one repeated action also matches.
            if (names[i].equals(names[i - 2]) && names[i - 1].equals(names[i - 3])) {
                ++repeats;
            }
        }

        // Doubles the share of matches and caps it at 1. With the 20-action history, 10 matches
        // already reach 1.0, and a fully alternating history gives 17.
        return Math.min(1.0D, (double)repeats / (double)names.length * 2.0D);
    }

    private double humanTimingScore(ActionHistory history) {
        // The result is inverted: timing that falls entirely on the 50 ms grid scores 1, and
        // anything else scores 0.
        if (!history.hasHumanIntervals()) return 1.0D;
        return 0.0D;
    }

    public void removePlayer(UUID uuid) {
        // A null UUID is ignored.
        if (uuid == null) return;
        this.actionHistories.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        this.removePlayer(event.getPlayer().getUniqueId());
    }
}
