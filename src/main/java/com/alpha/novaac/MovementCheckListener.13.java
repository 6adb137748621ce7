package com.alpha.novaac;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

// This file is an excerpt of MovementCheckListener. It holds the GUI-movement, scaffold and
// timing checks. Members used here but declared in other parts of the class:
// public boolean isCollidingWithSolid(Location location)
// public boolean isClimbable(Location location)
// public boolean isNearSolid(Location location)
// public boolean hasSolidBelow(Location location)
// private boolean isInFluid(Location location)
// private boolean isNearSpecialBlock(Location location)
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;

    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.9800000190734863;
    private static final double JUMP_VELOCITY = 0.41999998688697815;

    private static final long SHORT_WINDOW_MS  = 2500L;
    private static final long LONG_WINDOW_MS   = 5000L;
    private static final long MEDIUM_WINDOW_MS = 4000L;
    private static final long ELYTRA_GRACE_MS  = 5000L;

    private final ConcurrentHashMap playerStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastCheckTimes = new ConcurrentHashMap<>();

    private static final long CHECK_INTERVAL_MS = 250L;
    private static final int SAMPLE_SIZE = 8;

    private void checkGuiMove(Player player, PlayerData data, Vector displacement, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "guimove")) {
            return;
        }
        // An active WebContext level clears GuiMove completely for this move.
        if (data.getCheckLevel("WebContext") > 0.0) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (isInFluid(event.getFrom()) || isInFluid(event.getTo())) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (!hasNonPlayerInventoryOpen(player)) {
            data.setInGui(false);
            data.addViolation("GuiMove", 1.2);
            return;
        }
        if (!data.isGuiTracked()) {
            data.addViolation("GuiMove", 1.0);
            return;
        }
        // A recent teleport near either end of the move clears the check, because position jumps
        // there are not player movement.
        if (isNearRecentTeleport(player, data, event.getTo()) || isNearRecentTeleport(player, data, event.getFrom())) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (data.isInBlockedState() || data.hasRecentTeleport() || data.isTeleporting() || data.hasViolationRecords() ||
                player.isInsideVehicle() || player.getVehicle() != null || player.isGliding() ||
                player.getGameMode() == GameMode.SPECTATOR || isInWaterFoliage(event.getTo()) ||
                isCollidingWithSolid(event.getTo()) || isClimbable(event.getTo())) {
            data.addViolation("GuiMove", 0.7);
            return;
        }
        long now = System.currentTimeMillis();
        // Movement is judged only when the inventory closed at least 1800 ms ago, opened at least
        // 1600 ms ago, there are 45 or more consecutive ticks, and no damage invulnerability is
        // active.
        boolean guiDwellMet = now - data.getLastInventoryCloseTime() >= 1800L
                && now - data.getLastInventoryOpenTime() >= 1600L
                && data.getConsecutiveTicks() >= 45
                && player.getNoDamageTicks() <= 0;
        if (!guiDwellMet) {
            data.setViolation("GuiMove", 0.0);
            return;
        }

        long ticksSinceGui = now - data.getLastGuiMoveTime();
        int guiTicks = data.getGuiTicks();
        // ticksSinceGui is milliseconds taken from currentTimeMillis. Under 450 ms or fewer than 8
        // GUI ticks is too early to judge.
        if (ticksSinceGui < 450L || guiTicks < 8) {
            data.addViolation("GuiMove", 0.45);
            return;
        }

        double horizontalSpeed = Math.sqrt(displacement.getX() * displacement.getX()
                + displacement.getZ() * displacement.getZ());
        double verticalSpeed = Math.abs(displacement.getY());

        double ping = 0.0;
        // Adds 0.00025 per ms of ping above 80, capped at 0.045 (reached at 260 ms). A ping of 200
        // adds 0.03.
        if (data.getPingEstimate() > 80) ping += Math.min(0.045, (data.getPingEstimate() - 80) * 0.00025);

        double baseThreshold = data.getSprintTicks() > 0 ? 0.135 : 0.115;
        double horizontalThreshold = baseThreshold + ping;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            // Amplifier 0 (Speed I) adds 0.018 and Speed II adds 0.036. hasPotionEffect guards the
            // getPotionEffect call.
            horizontalThreshold += 0.018 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        long timeSincePlaceMs = System.currentTimeMillis() - data.getLastPlacementTime();
        boolean recentPlacement = data.getLastPlacementTime() > 0L && timeSincePlaceMs <= 800L;
        boolean movingFast = horizontalSpeed > horizontalThreshold
                && (recentPlacement || guiTicks > 14 || ticksSinceGui > 750L || horizontalSpeed > 0.18);

        boolean jumpOpen = displacement.getY() > 0.2 && guiTicks > 8
                && (recentPlacement || guiTicks > 18);
        boolean airOpen = data.getSprintTicks() > 5 && horizontalSpeed > Math.max(horizontalThreshold, 0.14)
                && verticalSpeed < 0.35 && (recentPlacement || guiTicks > 18);

        if (movingFast || jumpOpen || airOpen) {
            // Weight ranges from 0.55 up to 0.85 + 0.4 + 0.65 + 0.3 = 2.2.
            double weight = recentPlacement ? 0.8500000000000001 : 0.55;
            if (horizontalSpeed > 0.16) weight += 0.4;
            if (horizontalSpeed > 0.24 || jumpOpen) weight += 0.65;
            if (ticksSinceGui > 900L) weight += 0.3;
            data.raiseViolation("GuiMove", weight);

            // The level drops to 3.0 after flagging rather than to zero.
            if (data.getCheckLevel("GuiMove") >= 7.0) {
                String type = jumpOpen ? "jump-open" : airOpen ? "air-open" : "move-open";
                String detail = String.format("%s (spd=%.3f y=%.3f ticks=%d)", type, horizontalSpeed, displacement.getY(), guiTicks);
                plugin.handleFlag(player, "GuiMove", detail, event);
                data.setViolation("GuiMove", 3.0);
            }
            return;
        }

        data.addViolation("GuiMove", 0.75);
    }

    private boolean hasNonPlayerInventoryOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) return false;
        InventoryType type = player.getOpenInventory().getTopInventory().getType();
        // CRAFTING is the player's own inventory view and CREATIVE the creative one. Only other
        // container views count as a GUI being open.
        return type != InventoryType.CRAFTING && type != InventoryType.CREATIVE;
    }

    private void checkScaffold(Player player, PlayerData data, Vector displacement, Location to, PlayerMoveEvent event, boolean rotating) {
        // Pings over 300, levitation or pending violation records skip every scaffold test.
        if (data.getPingEstimate() > 300 || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.hasViolationRecords()) {
            data.addViolation("Scaffold", 0.05);
            return;
        }

        if (hasEntitySupport(player, to) || hasEntitySupport(player, event.getFrom())) {
            data.setScaffoldStreak(data.getScaffoldStreak());
            data.resetScaffoldStreak();
            data.addViolation("Scaffold", 1.5);
            return;
        }

        if (isNearSpecialBlock(to) || isNearSpecialBlock(player.getLocation())) {
            data.addViolation("Scaffold", 0.35);
        }

        long now = System.currentTimeMillis();
        long tickMs      = now - data.getLastInventoryCloseTime();
        long invOpenMs  = now - data.getLastInventoryOpenTime();
        // True when any quiet period is unmet: the inventory closed within 1000 ms (1600 in slow
        // mode), opened within 900 ms (1400), a jump or sneak within 700 ms, or fewer than 12
        // consecutive ticks.
        boolean nearLandingPad =
            !(tickMs >= (data.isSlowMode() ? 1600L : 1000L) &&
              invOpenMs >= (data.isSlowMode() ? 1400L : 900L) &&
              now - Math.max(data.getLastJumpTime(), data.getLastSneakTime()) >= 700L &&
              data.getConsecutiveTicks() >= 12);

        if (nearLandingPad) {
            data.addViolation("Scaffold", 0.6);
        }

        long lastPlacement = data.getLastPlacedTime();
        // A stored time of 0 means no placement yet. Either that or a gap over 900 ms returns
        // before any pattern check.
        if (lastPlacement == 0L || now - lastPlacement > 900L) {
            data.addViolation("Scaffold", 0.35);
            return;
        }

        long elapsedPlacement       = now - lastPlacement;
        float pitch                 = player.getLocation().getPitch();
        float yaw                   = player.getLocation().getYaw();
        double horizontalSpeed      = Math.sqrt(displacement.getX() * displacement.getX() + displacement.getZ() * displacement.getZ());
        int placements              = data.getScaffoldCount();
        boolean sprinting           = player.isSprinting();

        // Looking down past 58 degrees while slow, with low speed variance and short sprints,
        // marks a player waiting to land rather than bridging.
        boolean awaitingLandingPad =
            pitch > 58.0F && horizontalSpeed < 0.72 &&
                data.getSpeedVariance() < 90.0 &&
                data.getSprintTicks() < 18;

        // Support counts if recorded, directly below, or near a point half a block under the feet.
        boolean hasGroundSupport =
            data.isStandingOnSupport()
                || hasSolidBelow(player.getLocation())
                || isNearSolid(player.getLocation().clone().add(0.0, -0.5, 0.0));

        Location lastBlockTarget = data.getLastPlacedLocation();
        boolean suspectedScaffolding = false;
        if (lastBlockTarget != null) {
            Location belowTarget = lastBlockTarget.clone().subtract(0.0, 1.0, 0.0);
            boolean hasAnchor = BlockAccess.getInstance().getMaterial(belowTarget).isSolid();
            double playerFootY = player.getLocation().getY();
            double targetY = lastBlockTarget.getBlockY();
            // The target must be at the foot block level or one below. With feet at y 64.3, blocks
            // at y 64 or 63 qualify.
            boolean levelScaffoldTarget = targetY <= Math.floor(playerFootY) &&
                    targetY >= Math.floor(playerFootY) - 1.0D;
            if (hasAnchor && levelScaffoldTarget && placements < 5 &&
                    horizontalSpeed < 0.35) {
                suspectedScaffolding = true;
            }
        }

        // Passed on to the sub-checks as steepLookingDown.
        boolean steepPitch = pitch > 48.0F;
        if (data.getSprintTicks() <= 0 && placements < 2) {
            data.addViolation("Scaffold", 0.4);
        }

        if (suspectedScaffolding && placements < 3 && horizontalSpeed < 0.12) {
            data.addViolation("Scaffold", 0.8);
        }

        if (awaitingLandingPad && placements < 6 && horizontalSpeed < 0.35) {
            data.addViolation("Scaffold", 0.5);
            data.setSneaking(player.isSneaking());
        }

        // Twice the excess over 1.0 is raised: a multiplier of 1.5 adds 1.0.
        double variance = SpeedRatioCalculator.computeCorrelationMultiplier(data, now);
        if (variance > 1.0) {
            data.raiseViolation("Scaffold", (variance - 1.0) * 2.0);
        }

        checkScaffoldPatterns(player, data, displacement, pitch, yaw, horizontalSpeed,
                elapsedPlacement, placements, steepPitch, hasGroundSupport,
                rotating, sprinting, data.getPitchHistory(), data.getYawHistory(), event);

        checkScaffoldTiming(player, data, displacement, horizontalSpeed, placements,
                hasGroundSupport, steepPitch, event);

        checkScaffoldRotation(player, data, displacement, pitch, horizontalSpeed, placements,
                hasGroundSupport, rotating, data.getPitchSamples(), event);

        checkScaffoldSignals(player, data, placements, horizontalSpeed, elapsedPlacement, event);

        // This store runs after checkScaffoldPatterns, whose flip-flop test compares the current
        // sneak state with the stored one.
        data.setSneaking(player.isSneaking());
        data.addViolation("Scaffold", 0.1);
        data.addViolation("Scaffold-RotSnap", 0.08);
        data.addViolation("ScaffoldBridge", 0.08);
        data.addViolation("ScaffoldReach", 0.08);
    }

    private void checkScaffoldSignals(Player player, PlayerData data, int placements,
                                      double speed, long timeSincePlacement, PlayerMoveEvent event) {
        // Combined signals are read only when a placement was within 700 ms, there are at least 2
        // placements, and speed is at least 0.05.
        if (timeSincePlacement > 700L || placements < 2 || speed < 0.05) {
            return;
        }
        double sc  = data.getCheckLevel("Scaffold");
        double rot = data.getCheckLevel("Scaffold-RotSnap");
        double br  = data.getCheckLevel("ScaffoldBridge");
        double rch = data.getCheckLevel("ScaffoldReach");

        int elevated = 0;
        if (sc  >= 2.0) elevated++;
        if (rot >= 1.5) elevated++;
        if (br  >= 1.5) elevated++;
        if (rch >= 1.5) elevated++;

        if (elevated >= 2) {
            // Raises 0.75 for two elevated levels, 1.25 for three and 1.75 for four.
            data.raiseViolation("Scaffold", 0.75 + (elevated - 2) * 0.5);
            if (data.getCheckLevel("Scaffold") >= 5.5 && elevated >= 2) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("multi-signal (n=%d main=%.1f rot=%.1f)", elevated, sc, rot), event);
                data.setViolation("Scaffold", 3.5);
            }
        }
    }

    private void checkScaffoldPatterns(Player player, PlayerData data, Vector displacement,
                                       float pitch, float yaw, double horizontalSpeed,
                                       long elapsedPlacement, int placements, boolean steepLookingDown,
                                       boolean hasGroundSupport, boolean rotating, boolean sprinting,
                                       List<Float> pitchHistory, List<Float> yawHistory,
                                       PlayerMoveEvent event) {

        Location lastTargeted = data.getLastPlacedLocation();

        boolean flipFlopMove = player.isSneaking() != data.isSneakingState();
        // Passes when the sneak state changed since the stored value, a block was placed under 150
        // ms ago, and speed is over 0.15.
        if (!(!flipFlopMove || elapsedPlacement >= 150L || horizontalSpeed <= 0.15)) {
            data.addViolation("Scaffold", 0.5);
        }

        // Passes when looking down steeply (pitch over 48) while slower than 0.28, not sprinting,
        // and with fewer than 5 placements.
        if (!(!steepLookingDown || horizontalSpeed >= 0.28 || sprinting || placements >= 5)) {
            data.addViolation("Scaffold", 0.35);
        }

        if (lastTargeted != null && !rotating && !steepLookingDown) {
            double distToLast = lastTargeted.distance(player.getEyeLocation());
            double targetY = lastTargeted.getY();
            double playerY = player.getLocation().getY();
            boolean plausibleTarget = targetY <= playerY + 0.5 && targetY >= playerY - 2.2;

            // Passes only when every condition holds: the target is more than 5.35 from the eye,
            // speed is over 0.28, placement was under 160 ms ago, there are at least 3 placements,
            // and the target lies outside the band from 2.2 below to 0.5 above the feet.
            if (!(distToLast <= 5.35 || horizontalSpeed <= 0.28 || elapsedPlacement >= 160L || placements < 3 || plausibleTarget)) {
                data.raiseViolation("Scaffold", 1.1);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("expand (dist=%.2f spd=%.2f)", distToLast, horizontalSpeed), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
        }

        // Passes when pitch is below -55 (looking steeply up) while placing, moving over 0.15,
        // with more than 3 placements, and placement under 150 ms ago.
        if (!(pitch >= -55.0F || placements <= 3 || horizontalSpeed <= 0.15 || lastTargeted == null || elapsedPlacement >= 150L)) {
            data.raiseViolation("Scaffold", 2.0);
            if (data.getCheckLevel("Scaffold") >= 5.0) {
                plugin.handleFlag(player, "Scaffold", String.format("downward-pitch (p=%.1f spd=%.3f)", pitch, horizontalSpeed), event);
                data.setViolation("Scaffold", 5.0);
            }
        }

        if (pitchHistory.size() >= 8) {
            float first = pitchHistory.get(0);
            int dup8 = 0;
            // The size guard makes this run over 8 samples, comparing 7 of them with the first.
            // dup8 >= 7 means all eight lie within 0.12 of it.
            for (int i = 1; i < Math.min(8, pitchHistory.size()); i++) {
                if (Math.abs(first - pitchHistory.get(i)) < 0.12F) dup8++;
            }
            if (dup8 >= 7 && elapsedPlacement < 220L && horizontalSpeed > 0.28 && !steepLookingDown && !hasGroundSupport
                    && Math.abs(first) < 35.0F && placements > 6) {
                data.raiseViolation("Scaffold", 1.6);
                if (data.getCheckLevel("Scaffold") >= 7.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("equal-pitch (p=%.2f count=%d)", first, dup8), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }

            double iqrPitch = computeSpread(pitchHistory, 8);
            if (iqrPitch < 0.18 && placements > 4 && elapsedPlacement < 280L && horizontalSpeed > 0.2 && !steepLookingDown && !hasGroundSupport) {
                data.raiseViolation("Scaffold", 1.6);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("pitch-iqr-lock (iqr=%.3f)", iqrPitch), event);
                    data.setViolation("Scaffold", 3.0);
                }
            }
        }

        if (pitchHistory.size() >= 6 && elapsedPlacement < 150L && horizontalSpeed > 0.2) {
            boolean constant6 = true;
            float first = pitchHistory.get(0);
            // All six samples must lie within 0.15 of the first. The first larger gap ends the
            // scan.
            for (int i = 1; i < 6; i++) {
                if (Math.abs(first - pitchHistory.get(i)) > 0.15F) { constant6 = false; break; }
            }
            if (constant6 && !steepLookingDown && !hasGroundSupport && placements > 5 && Math.abs(first) < 40.0F) {
                data.raiseViolation("Scaffold", 1.4);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", "static-aim (pitch)", event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (pitchHistory.size() >= 3 && placements > 5 && elapsedPlacement < 120L) {
            // Compares only the first two samples. A gap over 62 degrees counts as a snap.
            float pDiff = Math.abs(pitchHistory.get(0) - pitchHistory.get(1));
            if (pDiff > 62.0F && horizontalSpeed > 0.22 && !steepLookingDown) {
                data.raiseViolation("Scaffold", 2.0);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("pitch-snap (%.1f->%.1f)", pitchHistory.get(1), pitchHistory.get(0)), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (yawHistory.size() >= 10) {
            float yFirst = yawHistory.get(0);
            int dup10 = 0;
            for (int i = 1; i < Math.min(10, yawHistory.size()); i++) {
                if (Math.abs(normalizeAngle(yFirst - yawHistory.get(i))) < 0.18) dup10++;
            }
            if (dup10 >= 9 && horizontalSpeed > 0.28 && !steepLookingDown && !hasGroundSupport && placements > 6 && elapsedPlacement < 220L) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("equal-yaw (y=%.2f count=%d)", yFirst, dup10), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
            double yIqr = computeSpread(yawHistory, 10);
            if (yIqr < 0.25 && placements > 5 && elapsedPlacement < 280L && horizontalSpeed > 0.2 && !steepLookingDown && !hasGroundSupport) {
                data.raiseViolation("Scaffold", 1.4);
                if (data.getCheckLevel("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("yaw-iqr-lock (iqr=%.3f)", yIqr), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (lastTargeted != null && placements > 2 && elapsedPlacement < 200L) {
            Location eyeLoc = player.getEyeLocation();
            // Adds 0.5 on each axis to aim at the block's centre instead of its corner.
            Location targetCenter = lastTargeted.clone().add(0.5, 0.5, 0.5);
            double dx = targetCenter.getX() - eyeLoc.getX();
            double dy = targetCenter.getY() - eyeLoc.getY();
            double dz = targetCenter.getZ() - eyeLoc.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);

            // Skips near-vertical targets, where the horizontal distance is about zero and the
            // required yaw is undefined.
            if (dist > 0.05) {
                float reqYaw   = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Pitch is positive when looking down, so a target below the eye (dy < 0) gives a
                // positive reqPitch. A target 1.62 below the eye at 1.62 horizontal distance needs
                // 45 degrees.
                float reqPitch = (float) Math.toDegrees(-Math.atan2(dy, dist));
                float yawErr   = Math.abs((float) normalizeAngle(yaw - reqYaw));
                float pitErr   = Math.abs(pitch - reqPitch);
                // Only placements at least 0.4 below the feet that need a pitch of 40 degrees or
                // more count. For these, a large pitch or yaw error means the block was placed
                // without looking at it.
                boolean lookingTooSteep = lastTargeted.getY() <= player.getLocation().getY() - 0.4
                        && reqPitch >= 40.0F;

                if (lookingTooSteep && (pitErr > 32.0F || yawErr > 65.0F) && placements > 3 && horizontalSpeed > 0.12 && !steepLookingDown) {
                    data.raiseViolation("Scaffold", 2.0);
                    if (data.getCheckLevel("Scaffold") >= 5.0) {
                        plugin.handleFlag(player, "Scaffold",
                                String.format("look-mismatch (pErr=%.1f yErr=%.1f reqP=%.1f)", pitErr, yawErr, reqPitch), event);
                        data.setViolation("Scaffold", 3.0);
                    }
                }
            }
        }

        if (sprinting && horizontalSpeed > 0.18 && placements > 4 && !rotating) {
            // Heading uses Minecraft's yaw convention (0 faces +Z, 90 faces -X). A move of (0, 0,
            // 1) gives 0 and a move of (-1, 0, 0) gives 90.
            float movementYaw = (float) Math.toDegrees(Math.atan2(-displacement.getX(), displacement.getZ()));
            // Folds the yaw gap into 0..180 degrees. With yaw 10 and movementYaw -170 the sum is
            // 720, 720 % 360 is 0, minus 180 gives -180, and the absolute value is 180: facing
            // straight against the direction of travel.
            float diff = Math.abs((yaw - movementYaw + 180.0F + 360.0F) % 360.0F - 180.0F);
            if (diff > 165.0F && pitch < 75.0F) {
                data.raiseViolation("Scaffold", 3.0);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("sprinting-backward (diff=%.1f)", diff), event);
                    data.setViolation("Scaffold", 2.5);
                }
            }
        }
    }

    private void checkScaffoldTiming(Player player, PlayerData data, Vector displacement,
                                     double horizontalSpeed, int placements, boolean hasGroundSupport,
                                     boolean steepLookingDown, PlayerMoveEvent event) {
        long timeSinceStateChange = System.currentTimeMillis()
                - Math.max(data.getLastJumpTime(), data.getLastSneakTime());
        // A jump or sneak within the last 1400 ms returns before the velocity, click and motion
        // checks run.
        if (timeSinceStateChange < 1400L) {
            data.addViolation("Scaffold", 0.8);
            data.addViolation("ScaffoldBridge", 0.5);
            return;
        }

        // Speed must stay within 0.012 of the previous move's speed to count as constant.
        double speedDiff = Math.abs(horizontalSpeed - data.getPreviousSpeed());
        if (placements > 4 && horizontalSpeed > 0.1 && !hasGroundSupport && speedDiff < 0.012) {
            if (horizontalSpeed > 0.2 && !steepLookingDown) {
                data.raiseViolation("Scaffold", 0.5);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", "constant-velocity", event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        List<Long> intervals = data.getClickIntervals();
        // dupCount includes the first interval itself. With 8 intervals 100, 100, 101, 99, 100,
        // 102, 100, 140, dupCount is 7, which equals size - 1, so one outlier is allowed.
        if (intervals.size() >= 7) {
            long sum = 0;
            long first = intervals.get(0);
            int dupCount = 0;
            for (long interval : intervals) {
                sum += interval;
                if (Math.abs(interval - first) <= 2L) dupCount++;
            }
            double avg = (double) sum / intervals.size();

            if (avg < 90.0 && placements > 5) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("frequency (%.0fms avg)", avg), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }

            // Automation requires near-identical intervals, an average under 180 ms and more than
            // 8 placements.
            if (dupCount >= intervals.size() - 1 && avg < 180.0 && placements > 8) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("click-automation (avg=%.0fms ident=%d)", avg, dupCount), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }

            long maxInterval = 0;
            long minInterval = Long.MAX_VALUE;
            for (long interval : intervals) {
                if (interval > maxInterval) maxInterval = interval;
                if (interval < minInterval) minInterval = interval;
            }
            if (minInterval == Long.MAX_VALUE) minInterval = 0;
            double intervalRangeMs = maxInterval - minInterval;
            // The range check needs at least 8 intervals, one more than the outer guard.
            if (intervalRangeMs < 5.0 && avg < 160.0 && intervals.size() >= 8 && placements > 9) {
                data.raiseViolation("Scaffold", 1.0);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("interval-lock (range=%.0f avg=%.0fms)", intervalRangeMs, avg), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }
        }

        List<Double> speedHistory = data.getSpeedHistory();
        if (speedHistory.size() >= 5) {
            double first = speedHistory.get(0);
            double min = first;
            double max = first;
            double sum = 0.0;
            int same = 0;
            // same also counts index 0, so same >= sample - 1 allows one differing value. max -
            // min < 0.004 still bounds that value, so no sample may stray far.
            int sample = Math.min(8, speedHistory.size());
            for (int i = 0; i < sample; i++) {
                double vel = speedHistory.get(i);
                min = Math.min(min, vel);
                max = Math.max(max, vel);
                sum += vel;
                if (Math.abs(vel - first) < 0.002) same++;
            }

            // Uniform motion needs both the first and the mean speed above 0.12, a total spread
            // under 0.004, and more than 9 placements.
            boolean suspiciouslyUniform = same >= sample - 1
                    && first > 0.12
                    && sum / sample > 0.12
                    && max - min < 0.004
                    && horizontalSpeed > 0.16
                    && placements > 9;

            if (suspiciouslyUniform) {
                data.raiseViolation("Scaffold", 0.85);
                if (data.getCheckLevel("Scaffold") >= 10.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("locked-motion (v=%.4f)", first), event);
                    data.setViolation("Scaffold", 4.0);
                }
            } else {
                data.addViolation("Scaffold", 0.25);
            }
        }
    }
}
