/*
 * Tracks each player's melee attack timing and turns sustained over-limit attacking into a growing
 * damage reduction. onAttack records every hit in the player's AttackRateState, which holds a
 * one-second hit window and a smoothed rate. Once the rate has stayed over the configured limit
 * for the sustain time, onAttack raises the reduction in steps at least 500 ms apart, and
 * applyReduction scales an event's damage by the current factor. States live in a concurrent map
 * keyed by player UUID, and every read or write of a state's fields here happens while holding
 * that state's lock. forget drops a player's state.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class AttackRateLimiter {
    private final Main plugin;
    private final Map<UUID, AttackRateState> attackStates = new ConcurrentHashMap<>();

    public AttackRateLimiter(Main plugin) {
        this.plugin = plugin;
    }

    public final void onAttack(Player attacker, PlayerData data, long now) {
        RateWarning warning;
        if (!this.isEnabled() || attacker == null || data == null || data.isExempt() || data.isDetectionDisabled()) {
            return;
        }
        AttackRateState state = this.attackStates.computeIfAbsent(attacker.getUniqueId(), ignored -> new AttackRateState());
        // Config values are clamped: the limit to at least 4, sustain to at least 250 ms, recovery
        // to at least 500 ms, and the step percent to a fraction from 0.05 to 1.0, so 20 becomes
        // 0.2 and 150 becomes 1.0.
        int maxTps = Math.max(4, this.plugin.getConfig().getInt("combat.attack-rate-limiter.max-attack-tps", 15));
        long sustainMs = Math.max(250L, this.plugin.getConfig().getLong("combat.attack-rate-limiter.sustain-ms", 1250L));
        long recoveryMs = Math.max(500L, this.plugin.getConfig().getLong("combat.attack-rate-limiter.recovery-ms", 3000L));
        double step = Math.max(0.05, Math.min(1.0, this.plugin.getConfig().getDouble("combat.attack-rate-limiter.damage-step-percent", 20.0) / 100.0));
        boolean smartMode = this.plugin.getConfig().getBoolean("combat.attack-rate-limiter.smart-mode", true);
        synchronized (state) {
            // exponential moving average of the instantaneous attack rate
            if (state.lastHitTime > 0L) {
                // The gap is clamped to at least 1 ms and the rate capped at 40, so two hits in
                // the same millisecond count as 40 TPS instead of dividing by zero. The first hit
                // only stores its time, because lastHitTime is still 0. Example: an average of 10
                // and a 50 ms gap (20 TPS) give 10*0.78 + 20*0.22 = 12.2.
                double instantTps = Math.min(40.0, 1000.0 / (double)Math.max(1L, now - state.lastHitTime));
                state.averageTps = state.averageTps == 0.0 ? instantTps : state.averageTps * 0.78 + instantTps * 0.22;
            }
            state.lastHitTime = now;
            state.hitTimes.addLast(now);
            // keep only the hits of the last second
            while (!state.hitTimes.isEmpty() && now - state.hitTimes.peekFirst() > 1000L) {
                state.hitTimes.removeFirst();
            }
            int hits = state.hitTimes.size();
            boolean overLimit = hits > maxTps;
            // In smart mode, a count over the limit only counts when the average is at least 88%
            // of the limit or the count is 3 above it; with a limit of 15 that means an average of
            // at least 13.2 or 18 hits. With smart mode off, any count over the limit qualifies.
            boolean pvpBoost = !smartMode || state.averageTps >= (double)maxTps * 0.88 || hits >= maxTps + 3;
            if (!overLimit || !pvpBoost) {
                state.sustainStart = 0L;
                // Dropping under the limit resets the sustain timer at once. The reduction is
                // cleared only after recoveryMs has passed since the last over-limit hit, so short
                // dips do not wipe it.
                if (state.lastOverLimitTime > 0L && now - state.lastOverLimitTime >= recoveryMs) {
                    state.reductionFactor = 0.0;
                    state.lastStepTime = 0L;
                }
                return;
            }
            state.lastOverLimitTime = now;
            if (state.sustainStart == 0L) {
                state.sustainStart = now;
            }
            // No step is taken until the over-limit run has lasted sustainMs, and after that at
            // most one step per 500 ms. With a step of 0.2, full reduction needs five steps, which
            // is at least the sustain time plus 2 s.
            if (now - state.sustainStart < sustainMs || state.lastStepTime != 0L && now - state.lastStepTime < 500L) {
                return;
            }
            double previousReduction = state.reductionFactor;
            state.reductionFactor = Math.min(1.0, state.reductionFactor + step);
            state.lastStepTime = now;
            // Once the factor is capped at 1.0, a further step does not raise it, so no warning is
            // produced.
            warning = state.reductionFactor > previousReduction ? new RateWarning(hits, state.averageTps, state.reductionFactor) : null;
        }
        // Warnings are sent outside the lock; sendWarnings takes the lock again only for its
        // cooldown check.
        if (warning != null) {
            this.sendWarnings(attacker, maxTps, warning, state, now);
        }
    }

    public final void applyReduction(Player attacker, EntityDamageByEntityEvent event, long now) {
        if (!this.isEnabled() || attacker == null || event == null) {
            return;
        }
        AttackRateState state = this.attackStates.get(attacker.getUniqueId());
        if (state == null) {
            return;
        }
        long recoveryMs = Math.max(500L, this.plugin.getConfig().getLong("combat.attack-rate-limiter.recovery-ms", 3000L));
        double reduction;
        synchronized (state) {
            // This reset is measured from the last recorded hit rather than the last over-limit
            // hit, so a player who stops attacking for recoveryMs deals full damage on the next
            // hit.
            if (now - state.lastHitTime >= recoveryMs) {
                state.reductionFactor = 0.0;
                state.sustainStart = 0L;
                state.lastStepTime = 0L;
            }
            reduction = state.reductionFactor;
        }
        if (reduction <= 0.0) {
            return;
        }
        // Example: 10 damage with a reduction of 0.4 becomes 6, and a reduction of 1.0 makes the
        // hit deal 0.
        event.setDamage(Math.max(0.0, event.getDamage() * (1.0 - reduction)));
    }

    public final void forget(UUID playerId) {
        this.attackStates.remove(playerId);
    }

    private boolean isEnabled() {
        // Both the plugin's global checking switch and the limiter's own key must be on, and the
        // limiter's key defaults to off.
        return this.plugin.isCheckingActive() && this.plugin.getConfig().getBoolean("combat.attack-rate-limiter.enabled", false);
    }

    private void sendWarnings(Player attacker, int maxTps, RateWarning warning, AttackRateState state, long now) {
        long cooldown = Math.max(1000L, this.plugin.getConfig().getLong("combat.attack-rate-limiter.notification-cooldown-ms", 4000L));
        synchronized (state) {
            // Notices are limited to one per cooldown (at least 1 s, 4 s by default), but a full
            // 100% reduction always gets through.
            if (now - state.lastNotifyTime < cooldown && warning.reduction < 1.0) {
                return;
            }
            state.lastNotifyTime = now;
        }
        int percent = (int)Math.round(warning.reduction * 100.0);
        String attackerMessage = this.plugin.getPrefix() + " - Reduce your attack rate: " + warning.tps + " TPS (max " + maxTps + "). Attack damage reduced by " + percent + "%.";
        String staffMessage = this.plugin.getPrefix() + " - [ATTACK RATE] " + attacker.getName() + " reached " + warning.tps + " TPS (average " + String.format("%.1f", warning.averageTps) + ", max " + maxTps + "). Damage reduction: " + percent + "%.";
        // The messages are built on the calling thread and delivered in a task on the main thread;
        // the attacker gets theirs only if still online.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (attacker.isOnline()) {
                attacker.sendMessage(attackerMessage);
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Staff recipients are ops or holders of the alerts or admin permission, and the
                // attacker is always skipped.
                if (online.getUniqueId().equals(attacker.getUniqueId()) || !online.isOp() && !online.hasPermission("novaac.alerts") && !online.hasPermission("novaac.admin")) continue;
                online.sendMessage(staffMessage);
            }
            this.plugin.getLogger().warning("[NovaAC] [AttackRate] " + attacker.getName() + " reached " + warning.tps + " TPS; damage reduction " + percent + "%.");
        });
    }
}
