/*
 * Tracks swing, attack, digging and use-item packets per player to catch attacks without a recent
 * swing and too many attacks in one tick. The animation handler stamps the swing time and tick
 * into PlayerData, which the attack handler then reads; the digging and use-item handlers only
 * record timestamps. Players flagged as lag spiking or mobile are skipped entirely. Alerts are
 * throttled through per-check buffers that are cut back after each alert.
 */
package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.List;

import org.bukkit.entity.Player;

public class PacketOrderCheck {
    /**
     * One server tick in milliseconds, used as the window for counting same-tick attacks.
     */
    private static final long TICK_DURATION_MS = 50;
    /**
     * Number of earlier attacks in one tick at which the current attack is flagged; reaching it
     * means at least three attacks within 50 ms.
     */
    private static final int MAX_ATTACKS_PER_TICK = 2;

    public static void handlePacketReceive(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Skip packet checks while lag spiking or on mobile clients
        if (data.isLagSpiking() || data.isMobile()) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            handleAnimationPacket(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            handleInteractPacket(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            handlePlayerDiggingPacket(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            handleUseItemPacket(player, data, event, plugin);
        }
    }

    private static void handleAnimationPacket(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        data.setLastAnimationTime(System.currentTimeMillis());
        data.setSwungThisTick(true);
        data.setLastSwingTick(data.getTickCount());
    }

    private static void handleInteractPacket(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
        WrapperPlayClientInteractEntity.InteractAction action = wrapper.getAction();

        long now = System.currentTimeMillis();
        long timeSinceAnimation = now - data.getLastAnimationTime();

        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            checkActionInteractOrder(player, data, timeSinceAnimation, event, plugin);
            checkMultipleHit(player, data, now, event, plugin);
        }
    }

    private static void checkActionInteractOrder(Player player, PlayerData data,
            long timeSinceAnimation, PacketReceiveEvent event, Main plugin) {
        // No swing has been recorded yet, so there is nothing to compare against.
        if (data.getLastAnimationTime() == 0) return;

        boolean validSwing;

        // PvP swing "cycle" check only.
        validSwing = (data.getTickCount() - data.getLastSwingTick() <= 1) || timeSinceAnimation < 500;

        if (!validSwing) {
            data.incrementBuffer("NoSwing", 0.5);
            // With no valid attacks in between, 31 misses from zero are needed to pass 15 (30 ×
            // 0.5 is exactly 15); after the reset to 5, 21 more bring the next alert.
            if (data.getBuffer("NoSwing") > 15) {
                plugin.sendAlert(player, "Killaura (B)",
                        "NoSwing (no animation for >500ms)", null);
                data.setBuffer("NoSwing", 5);
            }
        } else {
            data.decrementBuffer("NoSwing", 0.2);
        }

        if (timeSinceAnimation > 20) {
            data.setSwungThisTick(false);
        }
    }

    private static void checkMultipleHit(Player player, PlayerData data, long now,
            PacketReceiveEvent event, Main plugin) {
        List<Long> attackTimes = data.getAttackTimes();

        // Prunes entries older than 200 ms from the list getAttackTimes returns. The current
        // attack is appended only at the end, so it is never counted against itself.
        attackTimes.removeIf(t -> now - t > 200);

        // Count earlier attacks within the last 50ms (one tick)
        long hitsInSameTick = attackTimes.stream()
                .filter(t -> now - t < TICK_DURATION_MS)
                .count();

        // Each such attack adds 2.5, so five from zero pass 10 (four reach exactly 10), and after
        // the reset to 5 three more trigger again; nothing here lowers this buffer.
        if (hitsInSameTick >= MAX_ATTACKS_PER_TICK) {
            data.incrementBuffer("MultipleHit", 2.5);
            if (data.getBuffer("MultipleHit") > 10) {
                // The +1 includes the current attack, which is not yet in the list.
                plugin.sendAlert(player, "Killaura (B)",
                        "MultipleHit (" + (hitsInSameTick + 1)
                                + " attacks in same tick)", null);

                data.setBuffer("MultipleHit", 5);
            }
        }

        attackTimes.add(now);
    }

    private static void handlePlayerDiggingPacket(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);

        // Only start, cancel and finish mark a block interaction; other digging actions are
        // ignored.
        if (wrapper.getAction() == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING ||
                wrapper.getAction() == com.github.retrooper.packetevents.protocol.player.DiggingAction.CANCELLED_DIGGING
                ||
                wrapper.getAction() == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {

            data.setLastBlockInteractionTime(System.currentTimeMillis());
        }
    }

    private static void handleUseItemPacket(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        data.setLastUseItemTime(System.currentTimeMillis());
    }
}
