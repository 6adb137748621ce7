/*
 * Inspects incoming client packets for one player and raises named flags through the plugin when
 * packet content or timing departs from a normal client. handle is the single entry point. It
 * picks a timestamp, then sends movement packets to the cadence, rotation, duplicate-position and
 * sneak-sprint checks, dig and place packets to the open-inventory test, and entity interactions
 * to the attack-order check. Each check keeps a named violation score in PlayerData that rises on
 * suspicious packets and decays on normal ones. Past a threshold the check flags and drops the
 * score to a lower value, so one flag is not repeated on every following packet.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Queue;

import org.bukkit.entity.Player;

public class BadPacketsCheck {

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;

        PacketTypeCommon type = event.getPacketType();
        long now = System.currentTimeMillis();
        long packetTimestamp = event.getTimestamp();
        // Prefer the packet's own timestamp when it is within a minute of the server clock
        if (packetTimestamp > 0 && Math.abs(packetTimestamp - now) < 60_000) {
            now = packetTimestamp;
        }

        if (type.equals(PacketType.Play.Client.PLAYER_FLYING) ||
                type.equals(PacketType.Play.Client.PLAYER_POSITION) ||
                type.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
                type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            // Recording happens before the vehicle exit below, so movement packets are timed even
            // while riding.
            data.recordPacketTime(now);

            // Riding zeroes the "BadPackets (B)" score and skips all four movement checks for this
            // packet.
            if (player.isInsideVehicle() || player.getVehicle() != null) {
                data.setViolation("BadPackets (B)", 0.0);
                return;
            }
            data.decayViolation("BadPackets (B)", 0.1);

            checkCadence(player, data, now, plugin);
            checkRotation(player, data, event, plugin);
            checkDuplicatePosition(player, data, event, plugin);
            checkSneakSprint(player, data, now, plugin);
        }

        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING) ||
                type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            // Fewer than two inventory clicks while the inventory is open counts as a dig or place
            // made from a GUI. Starting from 0, each such packet adds 1.4, so the fourth in a row
            // (5.6) flags. The score then drops to 2.5, and two more (5.3) flag again.
            if (data.getInventoryClickCount() < 2 && data.isInventoryOpen()) {
                data.addViolation("BadPackets-GuiInteract", 1.4);
                if (data.getViolation("BadPackets-GuiInteract") > 5) {
                    plugin.handleFlag(player, "BadPackets (C)", "interact while inventory opened", null);
                    data.setViolation("BadPackets-GuiInteract", 2.5);
                }
            } else {
                data.decayViolation("BadPackets-GuiInteract", 0.15);
            }
        }

        if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
            checkAttackOrder(player, data, now, plugin);
        } else if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
            // A window click raises the open-window score to at least 1.0 without lowering a
            // higher value; closing the window clears it.
            data.setViolation("BadPackets-WindowOpen", Math.max(1.0, data.getViolation("BadPackets-WindowOpen")));
        } else if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
            data.setViolation("BadPackets-WindowOpen", 0.0);
        }
    }

    /**
     * Very short gaps (under 4 ms), still gaps of 180 to 650 ms with near-zero velocity, and a
     * high packet rate each add to a pulse score. A triggering packet feeds the cadence score,
     * which is what flags, only while the pulse is above 3.0. Exempt, bypassed, laggy or very fast
     * players only decay both scores.
     */
    private static void checkCadence(Player player, PlayerData data, long now, Main plugin) {
        if (data.isExempt() || data.isBypassed() || data.isLaggyConnection() || data.getHorizontalSpeed() > 80.0) {
            data.decayViolation("BadPackets-Cadence", 0.5);
            data.decayViolation("BadPackets-CadencePulse", 0.8);
            return;
        }

        double latencyPenalty = 1.0;
        int pingEstimate = data.getPingEstimate();
        if (pingEstimate > 150) {
            // High ping shrinks every added weight: ping 400 gives 1 - 250/500 = 0.5, and from
            // ping 450 up the factor stays at the 0.4 floor.
            latencyPenalty = Math.max(0.4, 1.0 - ((pingEstimate - 150) / 500.0));
        }

        boolean triggered = false;
        long lastPacket = data.getLastCadenceTime();
        if (lastPacket > 0) {
            long delta = now - lastPacket;

            // A negative delta matches neither branch and falls through to the decay branch.
            if (delta >= 0 && delta < 4 && data.getHorizontalSpeed() < 45.0) {
                data.addViolation("BadPackets-CadencePulse", 0.45 * latencyPenalty);
                triggered = true;
                data.recordAnomaly("badpackets-anomaly", 0.4, now);
            } else if (delta > 180 && delta < 650 && player.getVelocity().lengthSquared() < 0.01
                    && data.getHorizontalSpeed() < 45.0) {
                data.addViolation("BadPackets-CadencePulse", 0.35 * latencyPenalty);
                triggered = true;
                data.recordAnomaly("badpackets-anomaly", 0.4, now);
            } else {
                data.decayViolation("BadPackets-Cadence", 0.1);
                data.decayViolation("BadPackets-CadencePulse", 0.08);
            }
        }

        Queue<Long> queue = data.getPacketQueue();
        if (queue.size() >= 20) {
            // The rate runs from the oldest queued time to now, clamped to at least 1 ms so the
            // division never divides by zero. For example, 20 entries spanning 400 ms give 50
            // packets per second, above the 45 limit.
            long windowMs = Math.max(1, now - queue.peek());
            double pps = queue.size() * 1000.0 / windowMs;
            if (pps > 45.0 && data.getHorizontalSpeed() < 45.0) {
                data.addViolation("BadPackets-CadencePulse", 0.8 * latencyPenalty);
                triggered = true;
            }
        }

        if (triggered && data.getViolation("BadPackets-CadencePulse") > 3.0) {
            // With a factor of 1.0, 25 escalating packets take the cadence score from 0 past 18
            // (25 × 0.75 = 18.75). After a flag it restarts at 9, so 13 more are needed.
            data.addViolation("BadPackets-Cadence", 0.75 * latencyPenalty);
        }

        if (data.getViolation("BadPackets-Cadence") > 18.0) {
            plugin.handleFlag(player, "BadPackets (Cadence)", "irregular movement packet cadence", null);
            data.setViolation("BadPackets-Cadence", 9.0);
            data.setViolation("BadPackets-CadencePulse", 1.5);
        }
    }

    /**
     * Rejects NaN, infinite or beyond-vertical values at once, then compares the new yaw and pitch
     * with the sample from data.peekFirstAction(). A near-reversal of both yaw and pitch within 60
     * ms of that sample adds 0.75. From 0, the eleventh such packet (8.25) flags, and after the
     * reset to 4, six more (8.5) flag again. Any exception, including one from building the
     * wrapper, ends the check silently.
     */
    private static void checkRotation(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        try {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            float pitch = flying.getLocation().getPitch();
            float yaw = flying.getLocation().getYaw();

            if (Float.isNaN(pitch) || Float.isNaN(yaw) || Float.isInfinite(pitch) || Float.isInfinite(yaw) || Math.abs(pitch) > 90.0001f) {
                // The added 6.0 is overwritten by the set to 3.0 right after the flag, so each
                // invalid rotation flags and leaves the score at 3.0.
                data.addViolation("BadPackets-Rotation", 6.0);
                plugin.handleFlag(player, "BadPackets (Rotation)", "invalid yaw/pitch values", null);
                data.setViolation("BadPackets-Rotation", 3.0);
                return;
            }

            YawSample last = data.peekFirstAction();
            if (last == null || data.isBypassed()) {
                return;
            }

            long yawDelta = System.currentTimeMillis() - data.getLastRotationTime();
            // The comparison below runs only when the stored rotation time is at least 900 ms old;
            // more recent rotations decay the score by 0.8 instead.
            if (yawDelta >= 0 && yawDelta < 900) {
                data.decayViolation("BadPackets-Rotation", 0.8);
                return;
            }

            if (data.isExempt()) {
                data.decayViolation("BadPackets-Rotation", 0.1);
                return;
            }

            // normalizeAngle keeps the yaw step within -180 to 180, so dYaw above 160 means the
            // view swung almost all the way round.
            float dYaw = Math.abs(normalizeAngle(yaw - last.getYaw()));
            float dPitch = Math.abs(pitch - last.getPitch());
            long elapsed = System.currentTimeMillis() - last.timestamp;

            if (dYaw > 160.0f && dPitch > 80.0f && elapsed < 60 && data.getHorizontalSpeed() < 50.0) {
                data.addViolation("BadPackets-Rotation", 0.75);
                if (data.getViolation("BadPackets-Rotation") > 8.0) {
                    plugin.handleFlag(player, "BadPackets (Rotation)", String.format("extreme rotation dy=%.1f dp=%.1f", dYaw, dPitch), null);
                    data.setViolation("BadPackets-Rotation", 4.0);
                }
                return;
            }

            data.decayViolation("BadPackets-Rotation", 0.1);
        } catch (Exception ignored) {
        }
    }

    private static void checkAttackOrder(Player player, PlayerData data, long now, Main plugin) {
        if (data.isExempt() || data.isBypassed()) return;

        // Recent context is any of the following: an attack or block placement within 900 ms, a
        // recent animation, or a swing counter at most 3 ahead of its stored value.
        boolean validContext = (data.getLastAttackTime() > 0 && now - data.getLastAttackTime() <= 900)
                || (data.getLastBlockPlaceTime() > 0 && now - data.getLastBlockPlaceTime() <= 900)
                || data.hasRecentAnimation() || data.getSwingCount() - data.getLastSwingCount() <= 3;
        // Flagging also needs an earlier attack and an attack streak above 4. Each unexplained
        // attack adds 0.55, so 26 in a row (14.3) flag, and after the reset to 6, 15 more (14.25)
        // flag again.
        if (!validContext && data.getLastAttackTime() > 0 && data.getHorizontalSpeed() < 45.0 && data.getAttackStreak() > 4) {
            data.recordAnomaly("badpackets-anomaly", 0.4, now);
            data.addViolation("BadPackets-AttackOrder", 0.55);
            if (data.getViolation("BadPackets-AttackOrder") > 14.0) {
                plugin.handleFlag(player, "BadPackets (AttackOrder)", "attack without recent animation", null);
                data.setViolation("BadPackets-AttackOrder", 6.0);
            }
        } else {
            data.decayViolation("BadPackets-AttackOrder", 0.55);
        }

        // Runs whatever the result above. More than four inventory clicks with the inventory open
        // adds 1.5 per attack: the fifth such attack (7.5) flags, and after the reset to 3, three
        // more (7.5) flag again.
        if (data.isInventoryOpen() && data.getInventoryClickCount() > 4) {
            data.addViolation("BadPackets-InventoryAttack", 1.5);
            if (data.getViolation("BadPackets-InventoryAttack") > 6.0) {
                plugin.handleFlag(player, "BadPackets (InventoryAttack)", "attack while inventory is open", null);
                data.setViolation("BadPackets-InventoryAttack", 3.0);
            }
        }
    }

    /**
     * Counts consecutive airborne packets that repeat the exact stored x, y and z. The stored
     * snapshot is rewritten on every path except the exemption exit and an exception, so each
     * packet is compared with the one before it.
     */
    private static void checkDuplicatePosition(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (data.isExempt() || data.isBypassed() || data.isLaggyConnection() || player.isGliding() || player.isRiptiding() || player.isInsideVehicle()) {
            data.resetDuplicateStreak();
            return;
        }

        try {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            boolean positionChanged = flying.hasPositionChanged();
            boolean rotationChanged = flying.hasRotationChanged();
            boolean onGround = flying.isOnGround();

            // Packets without a position, or on the ground, end the streak. Only the fields this
            // packet actually carries overwrite the stored snapshot.
            if (!positionChanged || onGround) {
                data.resetDuplicateStreak();
                if (positionChanged) {
                    data.setLastX(flying.getLocation().getX());
                    data.setLastY(flying.getLocation().getY());
                    data.setLastZ(flying.getLocation().getZ());
                }
                if (rotationChanged) {
                    data.setLastYaw(flying.getLocation().getYaw());
                    data.setLastPitch(flying.getLocation().getPitch());
                }
                data.setLastOnGround(onGround);
                data.setLastPositionChanged(positionChanged);
                data.setLastRotationChanged(rotationChanged);
                return;
            }

            double x = flying.getLocation().getX();
            double y = flying.getLocation().getY();
            double z = flying.getLocation().getZ();
            // A position-only packet keeps the stored yaw and pitch rather than the wrapper's
            // values.
            float yaw = rotationChanged ? flying.getLocation().getYaw() : data.getLastYaw();
            float pitch = rotationChanged ? flying.getLocation().getPitch() : data.getLastPitch();

            // A match requires the previous packet to have been airborne too, and the coordinates
            // to be exactly equal as doubles. The fortieth consecutive match flags and restarts
            // the count.
            boolean sameSnapshot = !onGround && onGround == data.wasOnGround() && x == data.getLastX() && y == data.getLastY() && z == data.getLastZ();
            if (sameSnapshot) {
                data.incrementDuplicateStreak();
                if (data.getDuplicateStreak() >= 40) {
                    plugin.handleFlag(player, "BadPackets (Duplicate)", "identical airborne position streak=" + data.getDuplicateStreak(), null);
                    data.resetDuplicateStreak();
                }
            } else {
                data.resetDuplicateStreak();
            }

            data.setLastOnGround(onGround);
            data.setLastPositionChanged(positionChanged);
            data.setLastRotationChanged(rotationChanged);
            data.setLastX(x);
            data.setLastY(y);
            data.setLastZ(z);
            data.setLastYaw(yaw);
            data.setLastPitch(pitch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when data reports sneaking and the player is sprinting. It flags at most once per 3 seconds,
     * because the time is stored only when a flag is raised.
     */
    private static void checkSneakSprint(Player player, PlayerData data, long now, Main plugin) {
        if (!data.isSneaking() || !player.isSprinting()) {
            return;
        }
        if (data.isBypassed() || data.isExempt()) {
            return;
        }
        if (now - data.getLastSneakSprintTime() < 3000) {
            return;
        }
        data.setLastSneakSprintTime(now);
        plugin.handleFlag(player, "BadPackets (SneakSprint)", "simultaneous sneak+sprint flags", null);
    }

    /**
     * Java's % keeps the sign of its left operand, giving a value strictly between -360 and 360.
     * The two steps fold that into -180 inclusive to 180 exclusive: 350 becomes -10, -190 becomes
     * 170, and 540 becomes 180, then -180.
     */
    private static float normalizeAngle(float angle) {
        angle = angle % 360.0f;
        if (angle >= 180.0f) angle -= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        return angle;
    }
}
