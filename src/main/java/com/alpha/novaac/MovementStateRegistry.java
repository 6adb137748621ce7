/*
 * Checks each elytra gliding step against speed, pitch and climb limits that depend on recent
 * firework boosts, and reports repeated violations to SimCorroborationBridge on the ELYTRA axis.
 * check filters out null, cross-world and unloaded steps, then resets the per-player ElytraState
 * for non-gliding or exempt players. For the remaining steps it adds up scores from eight
 * independent tests, with getMaxGlideSpeed supplying the speed ceiling from boost timing and
 * pitch. A report needs two flagged steps within 450 ms of each other, and removeState is the only
 * removal from the static UUID map.
 */
package com.alpha.novaac;

import com.alpha.novaac.simulation.SimCorroborationBridge;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementStateRegistry {

    private static final ConcurrentHashMap<UUID, ElytraState> states = new ConcurrentHashMap<>();

    // РАСЧЕТНЫЕ ЛИМИТЫ
    private static final double baseSpeedLimit = 1.94;
    /**
     * Ceiling base for the 4.5 s after a boost, before pitch and effect multipliers.
     */
    private static final double boostedSpeedLimit = 3.40;
    private static final double smoothingFactor = 0.048;

    public static void check(Player player, PlayerData pd, Location from, Location to) {
        if (player == null || pd == null || from == null || to == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;

        // Пропускаем, если кэш мира не покрывает путь
        if (pd.getWorldSnapshot().isWorldLoaded()) {
            if (!pd.getWorldSnapshot().isAreaLoaded(
                    from.getBlockX(), from.getBlockZ(),
                    to.getBlockX(), to.getBlockZ())) {
                return;
            }
        }

        UUID id = player.getUniqueId();
        ElytraState state = states.computeIfAbsent(id, k -> new ElytraState());

        // Сбрасываем состояние, если игрок не планирует
        if (!player.isGliding()) {
            resetState(state);
            return;
        }

        if (isExempt(player, pd)) {
            resetState(state);
            return;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double totalSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float pitch = to.getPitch();
        double pitchRad = Math.toRadians(pitch);

        // Distance includes vertical movement and accumulates over the whole glide.
        state.totalDistance += totalSpeed;

        // Обработка фейерверков / ускорения
        boolean hasRecentBoost = System.currentTimeMillis() - pd.getLastBoostTime() < 4500L;
        if (hasRecentBoost) {
            state.ticksSinceBoost = 0;
        } else {
            state.ticksSinceBoost += 1;
        }

        double violationScore = 0.0;
        String reason = null;

        // Базовый расчет ожидаемой скорости
        double expectedSpeed = getMaxGlideSpeed(player, pd, state, hasRecentBoost, pitch);

        // 1. ОГРАНИЧЕНИЕ СКОРОСТИ
        if (totalSpeed > expectedSpeed) {
            violationScore += (totalSpeed - expectedSpeed) * 3.8;
            reason = "overspeed";
            state.overspeedStreak += 1;
        } else {
            state.overspeedStreak = Math.max(0, state.overspeedStreak - 1);
        }

        // 2. ПРОВЕРКА ПИТЧА (Поворотов камеры)
        // Горизонталь связана с наклоном головы
        if (!hasRecentBoost && state.ticksSinceBoost > 8) {
            double maxHorizontalWithPitch = Math.cos(pitchRad) * 1.60;
            if (horizontalSpeed > maxHorizontalWithPitch + 0.35) {
                violationScore += (horizontalSpeed - maxHorizontalWithPitch) * 2.2;
                reason = reason == null ? "pitch-horizontal-mismatch" : reason + "+h-pitch";
            }
        }

        // 3. ЗАПРЕЩЕННЫЙ ПОДЪЕМ БЕЗ ФЕЙЕРВЕРКА
        if (dy > 0.28 && !hasRecentBoost && state.ticksSinceBoost > 4) {
            double maxVerticalGlide = Math.sin(Math.abs(pitchRad)) * 0.45 + 0.12;
            if (dy > maxVerticalGlide) {
                violationScore += (dy - maxVerticalGlide) * 3.0;
                reason = reason == null ? "invalid-climb" : reason + "+climb";
            }
        }

        // 4. СВОБОДНОЕ ПАДЕНИЕ В ВОЗДУХЕ В БРОНЕ ЭЛИТР
        if (dy < -0.55 && horizontalSpeed < 0.12 && state.ticksSinceBoost > 6) {
            violationScore += Math.abs(dy) * 1.6;
            reason = reason == null ? "freefall-gliding" : reason + "+freefall";
        }

        // 5. АНОМАЛЬНОЕ ВРАЩЕНИЕ ВНИЗ (Slide)
        if (pitch > 55f && horizontalSpeed > 0.65 && dy > -0.15 && !hasRecentBoost) {
            violationScore += 1.1;
            reason = reason == null ? "pitch-speed-mismatch" : reason + "+pitch-speed";
        }

        // 6. ПРОВЕРКА ПОСТОЯННОГО ПРЕВЫШЕНИЯ СКОРОСТИ
        if (state.overspeedStreak >= 4) {
            violationScore += 1.4;
            reason = reason == null ? "sustained-overspeed" : reason + "+sustained";
        }

        // 7. GLIDE WITHOUT ROCKET (Полет без ракет долгий путь)
        if (state.totalDistance > 120.0 && state.ticksSinceBoost > 90 && horizontalSpeed > 0.4 && !hasRecentBoost) {
            violationScore += 0.7;
            reason = reason == null ? "long-unboosted" : reason + "+long";
        }

        // 8. МГНОВЕННОЕ РЕЗКОЕ УСКОРЕНИЕ (Velocity Impulse)
        double acceleration = horizontalSpeed - state.lastHorizontalSpeed;
        if (acceleration > 0.55 && !hasRecentBoost && state.ticksSinceBoost > 3) {
            violationScore += acceleration * 2.5;
            reason = reason == null ? "sudden-accel" : reason + "+accel";
        }

        // Запоминаем кадры
        state.lastHorizontalSpeed = horizontalSpeed;
        state.lastVerticalSpeed = dy;
        state.lastVelocity = new Vector(dx, dy, dz);

        // Если нарушение начислено
        if (violationScore > 0.45) {
            long now = System.currentTimeMillis();
            if (now - state.lastFlagTime < 450L) {
                state.flagStreak += 1;
            } else {
                state.flagStreak = 1;
            }
            state.lastFlagTime = now;

            if (state.flagStreak >= 2) {
                SimCorroborationBridge.report(
                        player,
                        pd,
                        SimCorroborationBridge.SimAxis.ELYTRA,
                        Math.min(1.0, violationScore * 0.35),
                        reason != null ? reason : "elytra-violation"
                );
            }
        } else {
            state.flagStreak = Math.max(0, state.flagStreak - 1);
        }
    }

    /**
     * Narrower than the walking check's exemptions: there is no ping, lag or teleport skip here.
     */
    private static boolean isExempt(Player player, PlayerData pd) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (pd.isCheckExempt() || pd.isSetbackPending() || pd.isFrozen()) return true;
        return false;
    }

    /**
     * Example: boosted at pitch 30 gives 3.40 * (1 + 0.5 * 0.35) = 3.995; within the first 150 ms
     * of a boost the base rises to 3.80.
     */
    private static double getMaxGlideSpeed(Player player, PlayerData pd, ElytraState state, boolean hasRecentBoost, float pitch) {
        double rawBaseLimit;

        if (hasRecentBoost) {
            rawBaseLimit = boostedSpeedLimit;
            // Хвост буста: повышенный лимит в первые тики
            if ((System.currentTimeMillis() - pd.getLastBoostTime()) / 50L < 3) {
                rawBaseLimit = 3.80;
            }
        } else {
            // The unboosted base grows by 0.008 per step from 0.95 and reaches 1.50 at 69 steps
            // since the boost.
            double currentLimit = 0.95 + Math.min(0.55, state.ticksSinceBoost * 0.008);
            rawBaseLimit = Math.min(currentLimit, baseSpeedLimit);
        }

        // Коэффициент наклона
        double pitchCompensation = 1.0 + (Math.abs(Math.sin(Math.toRadians(pitch))) * 0.35);
        double finalMaxSpeed = rawBaseLimit * pitchCompensation;

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            finalMaxSpeed *= (1.0 + (amplifier + 1) * 0.08);
        }

        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            finalMaxSpeed *= 0.92;
        }

        return finalMaxSpeed;
    }

    /**
     * ticksSinceBoost returns to 0, so the boost-gated tests wait again at the start of the next
     * glide; lastFlagTime is left unchanged.
     */
    private static void resetState(ElytraState state) {
        state.ticksSinceBoost = 0;
        state.flagStreak = 0;
        state.totalDistance = 0.0;
        state.lastHorizontalSpeed = 0.0;
        state.lastVerticalSpeed = 0.0;
        state.overspeedStreak = 0;
        state.lastVelocity = new Vector();
    }

    /**
     * The next check for this UUID starts from a new ElytraState.
     */
    public static void removeState(UUID uuid) {
        states.remove(uuid);
    }
}
