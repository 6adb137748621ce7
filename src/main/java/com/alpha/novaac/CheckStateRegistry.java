/*
 * Scores one movement step of a player against expected ground and air physics, and reports
 * lasting mismatches to SimCorroborationBridge on the GENERAL axis. check is the single entry
 * point. It drops steps that change world, cross unloaded snapshot areas or come from exempt
 * players, then updates a per-player MovementState2 held in a static map keyed by UUID. The
 * expected-speed helpers read and advance that state, and lastDeltaY is overwritten only after
 * they run. A report needs three scored steps, each within 500 ms of the one before; removeState
 * is the only way an entry leaves the map.
 */
package com.alpha.novaac;

import com.alpha.novaac.simulation.SimCorroborationBridge;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class CheckStateRegistry {
    /**
     * One state per player, created lazily on the first checked move and kept through exemptions
     * until removeState drops it.
     */
    private static final ConcurrentHashMap<UUID, MovementState2> states = new ConcurrentHashMap<>();

    /**
     * Takes the previous and new position of one move; any null argument or a world change ends
     * the step without touching state.
     */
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
        MovementState2 state = states.computeIfAbsent(id, k -> new MovementState2());

        // Скип для исключений
        if (isExempt(player, pd)) {
            resetState(state);
            return;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // Определяем состояние
        boolean onGround = isOnGround(player, pd, to);
        // Going by the code, movingTicks counts consecutive grounded steps and idleTicks
        // consecutive airborne steps; each zeroes the other, and the deviation checks below gate
        // on idleTicks.
        if (onGround) {
            state.movingTicks++;
            state.idleTicks = 0;
        } else {
            state.idleTicks++;
            state.movingTicks = 0;
        }

        // Smart: используем MovementStateTracker
        double smartScore = 0.0;
        
        // Высокий пинг увеличивает допуск
        if (pd.getPing() > 40.0) {
            // smartScore ranges from 0 to 0.08 (0.04 + 0.025 + 0.015) and is only handed to
            // VelocityPredictor; it never enters score directly.
            smartScore += 0.04; // Высокий пинг = допуск на задержку
        }
        MovementState movState = MovementStateTracker.updateState(player, pd, from, to);
        if (movState.directionChanged) smartScore += 0.025;
        if (movState.speedChanged) smartScore += 0.015;

        // Используем VelocityPredictor для прогнозирования
        VelocityResult vres = VelocityPredictor.predictVelocity(player, pd, from, to, smartScore);

        // Двигаем ожидаемые скорости через унифицированную физику
        double expectedHorizontalSpeed = getExpectedHorizontalSpeed(player, pd, from, to, state, onGround);
        double expectedVerticalSpeed = getExpectedVerticalSpeed(player, pd, from, to, state, onGround);

        double actualHorizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double horizontalError = Math.abs(actualHorizontalSpeed - expectedHorizontalSpeed);
        double verticalError = Math.abs(dy - expectedVerticalSpeed);

        // Режим нулевой терпимости
        double score = 0.0;
        String reason = null;
        // Micro checks only run when the predictor enables zero tolerance; e.g. microHorizontal
        // 0.05 after three airborne steps adds 0.325, below the 0.5 flag threshold on its own.
        if (vres.zeroTolerance) {
            // Микро-скорость
            if (vres.microHorizontal > 0.006 && state.idleTicks > 2) {
                score += vres.microHorizontal * 6.5;
                reason = "zero-tolerance-micro-speed";
            }
            // Микро-полет
            if (vres.microVertical > 0.005 && !onGround) {
                score += vres.microVertical * 7.5;
                reason = reason == null ? "zero-tolerance-micro-fly" : reason + "+micro-fly";
            }
        }

        // Проверка отклонения
        if (horizontalError > 0.12 && state.idleTicks > 2) {
            score += horizontalError * 2.4;
            reason = reason == null ? "horizontal-deviation" : reason;
        }

        // Vertical error is compared with a prediction built from last step's dy; e.g. an error of
        // 0.2 adds 0.6, which alone passes the 0.5 threshold.
        if (verticalError > 0.09 && state.idleTicks > 1 && !onGround) {
            score += verticalError * 3.0;
            reason = reason == null ? "vertical-deviation" : reason + "+vertical";
        }

        // Проверка прыжков
        if (dy > 0.42 && onGround && !hasJumpBoost(player)) {
            score += 1.8;
            reason = reason == null ? "invalid-jump" : reason + "+jump";
        }

        // Проверка бега
        if (actualHorizontalSpeed > 0.32 && onGround && player.isSprinting() && !hasSpeedEffect(player)) {
            if (actualHorizontalSpeed > 0.3473) {
                score += (actualHorizontalSpeed - 0.2873) * 3.5;
                reason = reason == null ? "invalid-sprint" : reason + "+sprint";
            }
        }

        // Сохраняем для следующего тика
        state.lastDeltaY = dy;

        // Защита от ложных срабатываний: требуем стабильный score
        if (score > 0.5) {
            long now = System.currentTimeMillis();
            if (now - state.lastFlagTime < 500) {
                state.flagStreak++;
            } else {
                state.flagStreak = 1;
            }
            state.lastFlagTime = now;

            // Confidence is score * 0.3 capped at 1.0; e.g. score 2.0 reports 0.6, and any score
            // of about 3.34 or more reports 1.0.
            if (state.flagStreak >= 3) { // Требуем минимум 3 флейга
                SimCorroborationBridge.report(player, pd,
                        SimCorroborationBridge.SimAxis.GENERAL,
                        Math.min(1.0, score * 0.3),
                        reason != null ? reason : "general-violation");
            }
        } else {
            state.flagStreak = Math.max(0, state.flagStreak - 1);
        }
    }

    /**
     * Any true test skips the step. Ping above 80 exempts outright, while ping above 40 only
     * loosens the prediction in check; the first five ticks after a teleport are also skipped.
     */
    private static boolean isExempt(Player player, PlayerData pd) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (player.isInsideVehicle() || player.isGliding()) return true;
        if (pd.isCheckExempt() || pd.isSetbackPending() || pd.isFrozen()) return true;
        if (pd.isLagging() || pd.getPing() > 80.0) return true; // Скип при лагах или высоком пинге
        if (pd.getTicks() - pd.getLastTeleportTick() < 5) return true; // Скип после телепорта
        if (isOnClimbable(player, pd)) return true; // Скип для лестниц/веревок
        if (isInVerticalCurrent(player, pd)) return true; // Скип для пузырьков/магмы
        return false;
    }

    /**
     * Reads the player's current location rather than the move's endpoints and tests the block at
     * the feet and the one above; the name matches also catch the stem variants of twisting and
     * weeping vines.
     */
    private static boolean isOnClimbable(Player player, PlayerData pd) {
        Location loc = player.getLocation();
        Material block = pd.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material blockAbove = pd.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        return block == Material.LADDER
                || block == Material.VINE
                || block == Material.SCAFFOLDING
                || block.name().contains("TWISTING_VINES")
                || block.name().contains("WEEPING_VINES")
                || blockAbove == Material.LADDER
                || blockAbove == Material.VINE
                || blockAbove == Material.SCAFFOLDING
                || blockAbove.name().contains("TWISTING_VINES")
                || blockAbove.name().contains("WEEPING_VINES");
    }

    /**
     * A bubble column or magma block at the feet or one block below exempts the step.
     */
    private static boolean isInVerticalCurrent(Player player, PlayerData pd) {
        Location loc = player.getLocation();
        Material block = pd.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material blockBelow = pd.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        return block == Material.BUBBLE_COLUMN || blockBelow == Material.BUBBLE_COLUMN
                || block == Material.MAGMA_BLOCK || blockBelow == Material.MAGMA_BLOCK;
    }

    /**
     * The player data's ground flag wins; otherwise a collision test against the snapshot at the
     * destination decides.
     */
    private static boolean isOnGround(Player player, PlayerData pd, Location loc) {
        if (pd.isOnGround()) return true;
        return CollisionUtil.isStandingOn(pd.getWorldSnapshot(), loc.getX(), loc.getY(), loc.getZ());
    }

    private static double getExpectedHorizontalSpeed(Player player, PlayerData pd, Location from, Location to, MovementState2 state, boolean onGround) {
        Material blockBelow = pd.getWorldSnapshot().getMaterial(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        // Friction comes from the block under the starting position; a missing material passes
        // null to PhysicsUtil.
        double friction = PhysicsUtil.getBlockFriction(blockBelow != null ? blockBelow.name() : null);
        double speed = 0.1;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2f) speed *= walkSpeed / 0.2f;

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            speed *= 1.0 + (amplifier + 1) * 0.2;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            speed *= Math.max(0.0, 1.0 - (amplifier + 1) * 0.15);
        }
        if (player.isBlocking() || pd.isUsingItem()) {
            speed *= 0.2;
        }

        // On ground, momentum decays by friction * 0.91 each step but never drops below this
        // step's expected speed. In air, momentum is read but not updated, so every airborne step
        // uses 0.91 of the last grounded value plus the air-control term.
        if (onGround) {
            double expected = PhysicsUtil.getFrictionFactor(speed, friction, player.isSprinting());
            if (player.isSneaking()) expected *= 0.3;
            state.horizontalMomentum = Math.max(expected, state.horizontalMomentum * friction * 0.91f);
            return Math.max(expected, state.horizontalMomentum);
        } else {
            double carriedOver = state.horizontalMomentum * 0.91f;
            double airControl = PhysicsUtil.getMoveSpeedFactor(player.isSprinting());
            if (player.isSneaking()) airControl *= 0.3;
            return Math.max(carriedOver + airControl, airControl);
        }
    }

    /**
     * A grounded step after an upward dy above 0.1 is treated as a jump: 0.42 plus 0.1 per jump
     * boost level, so amplifier 1 (level 2) gives 0.62.
     */
    private static double getExpectedVerticalSpeed(Player player, PlayerData pd, Location from, Location to, MovementState2 state, boolean onGround) {
        if (onGround && state.lastDeltaY > 0.1) {
            int jumpBoostLevel = 0;
            if (hasJumpBoost(player)) jumpBoostLevel = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            return 0.42 + jumpBoostLevel * 0.1;
        }

        double expected;
        // Otherwise the next dy is derived from last step's dy: levitation goes through
        // smoothSpeed, and everything else goes through applyDecay with a floor of 0.08. That
        // floor drops to 0.01 while slow falling and not rising, and slow falling never expects a
        // fall faster than -0.04.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            int amplifier = player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier();
            expected = PhysicsUtil.smoothSpeed(state.lastDeltaY, amplifier);
        } else {
            double slowFallingFloor = 0.08;
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && state.lastDeltaY <= 0.0) {
                slowFallingFloor = 0.01;
            }
            expected = PhysicsUtil.applyDecay(state.lastDeltaY, player.hasGravity(), slowFallingFloor);
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                expected = Math.max(expected, -0.04);
            }
        }

        // Expected descent is capped at -3.92 per step, and a grounded step never expects a
        // negative dy.
        if (expected < -3.92) expected = -3.92;
        if (onGround && expected < 0) expected = 0;
        return expected;
    }

    private static boolean hasJumpBoost(Player player) {
        return player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }

    private static boolean hasSpeedEffect(Player player) {
        return player.hasPotionEffect(PotionEffectType.SPEED);
    }

    /**
     * Restores the same defaults a new MovementState2 starts with, apart from lastFlagTime.
     */
    private static void resetState(MovementState2 state) {
        state.lastDeltaY = 0.0;
        state.horizontalMomentum = 0.1;
        state.idleTicks = 0;
        state.movingTicks = 0;
        state.flagStreak = 0;
    }

    /**
     * The next check for this UUID starts from fresh defaults.
     */
    public static void removeState(UUID uuid) {
        states.remove(uuid);
    }
}
