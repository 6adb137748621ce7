/*
 * Runs packet-level combat checks on PacketEvents receive events. handle dispatches by client
 * packet type. Animation, digging, use-item and slot-switch packets only write timestamps into
 * PlayerData. Attack interactions, block placements and window clicks compare those timestamps to
 * detect attacks without swings, several attacks close together, and actions packed right after
 * attacks or switches. Each check raises a named buffer on suspicious input and usually lowers it
 * otherwise. Past a threshold it calls Main.handleFlag and drops the buffer to a lower value.
 * Packet order matters, because later checks read the stamps that earlier packets wrote.
 */
package com.alpha.novaac;

import com.alpha.novaac.packet.PacketCorrelationTimeline;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CombatPacketChecks {

    /**
     * More than 2 attacks within the 200 ms window counts as a multiple hit.
     */
    private static final int MULTIPLE_HIT_THRESHOLD = 2;

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        // For exempt or suspended players nothing is checked and no timestamps are written.
        if (data.isExempt()) return;
        if (data.isSuspended()) return;

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            handleAnimation(player, data, event, main);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            handleInteract(player, data, event, main);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            handleDigging(player, data, event, main);
        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            handleUseItem(player, data, event, main);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            handleBlockPlace(player, data, event, main);
        } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            data.setLastSlotSwitchTime(System.currentTimeMillis());
        } else if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
            handleClickWindow(player, data, event, main);
        }
    }

    private static void handleAnimation(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        // Uses the packet's own timestamp when it is positive, and the wall clock otherwise.
        long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();
        data.setLastAnimationTime(now);
        data.setLastSwingTime(now);
        // The swinging flag stays set until checkNoSwing sees an attack more than 80 ms after the
        // last animation.
        data.setSwinging(true);
        data.setLastAnimationTick(data.getCurrentTick());
    }

    private static void handleInteract(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
        WrapperPlayClientInteractEntity.InteractAction action = wrapper.getAction();
        long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();

        long sinceLast = now - data.getLastAnimationTime();

        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            checkNoSwing(player, data, sinceLast, now, event, main);

            // With packet order on, this path counts the attack (the listener does when it is off).
            data.recordAttack(now, 200L);
            // The count covers the attack just recorded, so a lone attack gives 1.
            int attacksInWindow = data.countAttacks(now, 200L);
            checkMultipleHit(player, data, attacksInWindow, event, main);
            checkSwitchAndUseAttack(player, data, now, event, main);
        }
    }

    private static void checkNoSwing(Player player, PlayerData data, long sinceLast, long now,
                                      PacketReceiveEvent event, Main main) {
        if (data.getLastAnimationTime() == 0) return;

        // Block-place times are stamped from the wall clock, so this gap is measured on the wall
        // clock too.
        long sinceBlockPlace = System.currentTimeMillis() - data.getLastBlockPlaceTime();
        // Gives the ticks since the more recent of the last animation and the last action. For
        // example, current tick 100, animation tick 90 and action tick 98 give 2, which counts as
        // a recent swing since it is 3 or less.
        int noBlockVL = Math.min(data.getCurrentTick() - data.getLastAnimationTick(), data.getCurrentTick() - data.getLastActionTick());
        boolean timelineHasAnimation = data.getPacketTimeline().hasRecent(PacketCorrelationTimeline.Kind.ANIMATION, now, 500L);
        boolean clickActive = sinceLast < 500L || sinceBlockPlace < 500L || data.isSwinging() || timelineHasAnimation;
        boolean recentlySwung = noBlockVL <= 3 || clickActive;

        // The buffer grows only for players with ping under 45 and a hit streak above 4. Each
        // suspicious attack adds 0.35 and each other attack removes 0.45, so attacks without
        // swings must dominate.
        if (!recentlySwung && data.getPing() < 45.0D && data.getHitStreak() > 4) {
            data.increaseBuffer("NoSwing", 0.35D);
            if (data.getBuffer("NoSwing") > 20.0D) {
                main.handleFlag(player, "Killaura (B)", "NoSwing (no animation for >500ms)", null);
                data.setBuffer("NoSwing", 8.0D);
            }
        } else {
            data.decreaseBuffer("NoSwing", 0.45D);
        }

        // Clears the swinging flag once an attack comes over 80 ms after the last animation, so an
        // old swing does not keep clickActive true.
        if (sinceLast > 80L) {
            data.setSwinging(false);
        }
    }

    private static void checkMultipleHit(Player player, PlayerData data, int attackCount,
                                          PacketReceiveEvent event, Main main) {
        // For example, three attacks within 200 ms give a count of 3, which is above 2 and adds
        // 2.5.
        if (attackCount > MULTIPLE_HIT_THRESHOLD) {
            data.increaseBuffer("MultipleHit", 2.5D);
            if (data.getBuffer("MultipleHit") > 10.0D) {
                main.handleFlag(player, "Killaura (B)", "MultipleHit (" + attackCount + " attacks in same tick)", null);
                data.setBuffer("MultipleHit", 5.0D);
            }
        } else {
            data.decreaseBuffer("MultipleHit", 0.2D);
        }
    }

    private static void handleDigging(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
        // Only start, cancel and finish update the dig time. Other digging actions leave it
        // unchanged.
        if (wrapper.getAction() == DiggingAction.START_DIGGING ||
            wrapper.getAction() == DiggingAction.CANCELLED_DIGGING ||
            wrapper.getAction() == DiggingAction.FINISHED_DIGGING) {
            data.setLastDigTime(System.currentTimeMillis());
        }
    }

    private static void handleUseItem(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        data.setLastUseItemTime(System.currentTimeMillis());
    }

    private static void handleBlockPlace(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        long now = System.currentTimeMillis();
        // Placements without a solid block in hand are treated as item use
        if (!holdingSolidBlock(player)) {
            data.setLastUseItemTime(now);
            // Lowers both placement buffers. This early path is the only place the MultiAction
            // buffer decreases.
            data.decreaseBuffer("PacketOrder-Place", 0.9D);
            data.decreaseBuffer("PacketOrder-MultiAction", 0.35D);
            return;
        }

        long sinceAttack = now - data.getLastAnimationTime();
        long sinceUse = now - data.getLastUseItemTime();
        // A gap that is negative (a stamp later than now) or 900 ms or more does not count as
        // recent use.
        boolean recentUse = sinceUse >= 0L && sinceUse < 900L;

        // Raises the buffer when there is no recent item use, an animation has been seen before
        // but more than 650 ms ago, the pitch is under 70 degrees (not looking steeply down) and
        // the ping is under 65.
        if (!recentUse && !data.isSuspended() && data.getLastAnimationTime() > 0L && sinceAttack > 650L && player.getLocation().getPitch() < 70.0F && data.getPing() < 65.0D) {
            data.increaseBuffer("PacketOrder-Place", 0.75D);
            if (data.getBuffer("PacketOrder-Place") > 8.0D) {
                main.handleFlag(player, "PacketOrder (Place)", "block place without recent animation", null);
                data.setBuffer("PacketOrder-Place", 4.0D);
            }
        } else {
            data.decreaseBuffer("PacketOrder-Place", 0.15D);
        }

        long sinceInteract = now - data.getLastInteractTime();
        // A placement within 35 ms of the last entity interaction with ping under 70 raises the
        // buffer. Other placements leave it unchanged here.
        if (sinceInteract < 35L && data.getPing() < 70.0D) {
            data.increaseBuffer("PacketOrder-MultiAction", 1.0D);
            if (data.getBuffer("PacketOrder-MultiAction") > 7.0D) {
                main.handleFlag(player, "PacketOrder (MultiAction)", "place immediately after entity interact", null);
                data.setBuffer("PacketOrder-MultiAction", 3.5D);
            }
        }
    }

    private static boolean holdingSolidBlock(Player player) {
        return isSolidBlock(player.getInventory().getItemInMainHand()) || isSolidBlock(player.getInventory().getItemInOffHand());
    }

    private static boolean isSolidBlock(ItemStack item) {
        // A null item or air counts as an empty hand.
        if (item == null || item.getType() == Material.AIR) return false;
        Material type = item.getType();
        return type.isBlock() && type.isSolid();
    }

    private static void handleClickWindow(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        long now = System.currentTimeMillis();
        long sinceInteract = now - data.getLastInteractTime();
        // Raises the buffer for a window click within 75 ms of the last interaction for an
        // unsuspended player with ping under 70.
        if (sinceInteract < 75L && !data.isSuspended() && data.getPing() < 70.0D) {
            data.increaseBuffer("PacketOrder-Inventory", 1.25D);
            if (data.getBuffer("PacketOrder-Inventory") > 6.0D) {
                main.handleFlag(player, "PacketOrder (Inventory)", "window click directly after attack", null);
                data.setBuffer("PacketOrder-Inventory", 3.0D);
            }
        } else {
            data.decreaseBuffer("PacketOrder-Inventory", 0.2D);
        }
    }

    private static void checkSwitchAndUseAttack(Player player, PlayerData data, long now, PacketReceiveEvent event, Main main) {
        if (data.isSuspended() || data.isExempt()) return;

        long sinceSwitch = now - data.getLastSlotSwitchTime();
        // The gap must lie in [0, 20) ms. A negative gap, from a switch stamped after now, does
        // not count.
        if (sinceSwitch >= 0L && sinceSwitch < 20L && data.getPing() < 60.0D) {
            data.increaseBuffer("PacketOrder-SwitchAttack", 1.0D);
            if (data.getBuffer("PacketOrder-SwitchAttack") > 7.0D) {
                main.handleFlag(player, "PacketOrder (SwitchAttack)", "attack in same tick as held item switch", null);
                data.setBuffer("PacketOrder-SwitchAttack", 3.5D);
            }
        } else {
            data.decreaseBuffer("PacketOrder-SwitchAttack", 0.15D);
        }

        long sinceUse = now - data.getLastUseItemTime();
        // The use-item check also needs the use state to have lasted more than 2 ticks.
        if (sinceUse >= 0L && sinceUse < 35L && data.getUseItemTicks() > 2 && data.getPing() < 70.0D) {
            data.increaseBuffer("PacketOrder-UseAttack", 1.2D);
            if (data.getBuffer("PacketOrder-UseAttack") > 7.0D) {
                main.handleFlag(player, "PacketOrder (UseAttack)", "attack while use-item state is active", null);
                data.setBuffer("PacketOrder-UseAttack", 3.5D);
            }
        } else {
            data.decreaseBuffer("PacketOrder-UseAttack", 0.15D);
        }
    }
}
