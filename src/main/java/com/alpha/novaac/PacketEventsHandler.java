/*
 * Feeds per-player anticheat state from PacketEvents traffic in both directions and runs several
 * buffered checks inline. Each incoming packet goes to the transaction-ping manager, then
 * PacketOrderCheck and BadPacketsProcessor, then a dispatch on packet type that updates PlayerData
 * (movement timing, swings, attacks, placements, digging, inventory and held-item state) and
 * raises alerts through Main. Each outgoing packet can record a transaction id, filter a channel
 * registration list, mask another player's health, mirror entity positions into the receiver's
 * cache, or tag the receiver's own teleport or velocity with a ping id. Main must be set, through
 * the constructor or init, before run registers the listener; stop unregisters it.
 */
package com.alpha.novaac;

import com.alpha.novaac.checks.BadPacketsProcessor;
import com.alpha.novaac.checks.PacketOrderCheck;
import com.alpha.novaac.checks.TimerCheck;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Registers itself as a single listener for both directions; run does the registration, so the
 * object must be fully initialised before run is invoked.
 */
public class PacketEventsHandler extends PacketListenerCommon implements PacketListener, Runnable {
    /**
     * Source of player data, config, alerts and the optional sub-managers; every handler
     * dereferences it without a null check, so it must be assigned before run.
     */
    private Main main;

    /**
     * Leaves main null; init must be called before run, or run fails when it logs through main.
     */
    public PacketEventsHandler() {}

    public PacketEventsHandler(Main main) {
        this.main = main;
    }

    public void init(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        // From this point both onPacketReceive and onPacketSend are invoked by PacketEvents, which
        // may happen off the server thread, so world access in the attack branch is deferred
        // through the scheduler.
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
        main.getLogger().info("PacketEvents engine started.");
    }

    public void stop() {
        // Any failure is swallowed, so stop never throws, whether or not run was called first.
        try { PacketEvents.getAPI().getEventManager().unregisterListener(this); } catch (Throwable ignored) {}
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // A null player ends handling before any state is touched.
        Player player = (Player)event.getPlayer();
        if (player == null) return;

        // Transaction handling runs before the creative-mode and enabled checks below, so ping
        // tracking continues for creative players and while the anticheat is switched off.
        if (main.getTransactionPingManager() != null) {
            main.getTransactionPingManager().handleTransaction(player, event);
        }

        // Everything from here is guarded; any Throwable is passed to reportCriticalError under
        // the PacketEvents_Receive tag instead of leaving the listener.
        try {
            Object pObj = event.getPlayer();
            if (!(pObj instanceof Player)) return;
            player = (Player) pObj;

            // Creative players skip every check and state update below, including PONG and
            // window-confirmation bookkeeping.
            if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
                return;
            }

            PlayerData data = main.getData(player);
            if (data == null || !main.anticheatEnabled) return;

            PacketTypeCommon packetType = event.getPacketType();
            // A positive event timestamp is preferred, otherwise wall-clock time is used; every
            // time field written below uses this one value, so intervals within one packet stay
            // consistent.
            long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();

            // Both processors see every packet type, including PONG and window confirmation, which
            // return before the type dispatch below.
            PacketOrderCheck.handlePacketReceive(player, data, event, main);
            BadPacketsProcessor.handle(player, data, event, main);

            // Resolved once, on the first packet after creation; a null version or any failure
            // stores "Unknown", which is non-null, so the lookup is not repeated.
            if (data.getClientVersion() == null) {
                try {
                    com.github.retrooper.packetevents.protocol.player.ClientVersion cv = event.getUser().getClientVersion();
                    data.setClientVersion(cv != null ? cv.name() : "Unknown");
                } catch (Throwable e) {
                    data.setClientVersion("Unknown");
                }
            }

            if (packetType.equals(PacketType.Play.Client.PONG)) {
                // The PONG id confirms a pending transaction; returning keeps the packet out of
                // the movement and combat branches.
                WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
                data.confirmTransaction(pong.getId());
                return;
            }

            if (packetType.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation tx = new WrapperPlayClientWindowConfirmation(event);
                // The action id is recorded as an acknowledgement (paired with
                // recordTransactionSent in onPacketSend) and also confirmed through the same path
                // PONG uses.
                data.recordTransactionAck(tx.getActionId());
                data.confirmTransaction(tx.getActionId());
                return;
            }

            // All four movement variants count as one client tick for timing and per-tick flags.
            if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
                if (main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().recordPosition(player, now);
                }
                // Zero means no earlier movement packet, so the first one only sets the baseline;
                // for moves at 1000 ms and then 1050 ms, TimerCheck receives an interval of 50.
                long lastMoveTime = data.getLastMovePacketTime();
                if (lastMoveTime != 0) {
                    long interval = now - lastMoveTime;
                    data.isMobile();
                    // Lag-spike state is refreshed before TimerCheck receives the interval
                    // together with ping and ping variance.
                    data.updateLagSpike(); 
                    TimerCheck.processTimer(player, data, interval, data.getPing(), data.getPingVariance(), main);
                }
                // Stamped after the timer check so the next movement packet measures its interval
                // against this one.
                data.setLastMovePacketTime(now);
                data.setLastPacketTime(now);
                data.setMovePackets(data.getMovePackets() + 1);
                // Clearing here makes the swung flag mean "an animation arrived since the last
                // movement packet", which the attack and placement branches rely on.
                data.setSwungThisTick(false);
                
                // Counts consecutive movement packets while the blocking flag is set; the flag is
                // set by placements with a use item and cleared by release or drop digging actions
                // and by held-item changes.
                if (data.isBlockingPacketLevel()) {
                    data.setUsingItemTicks(data.getUsingItemTicks() + 1);
                } else {
                    data.setUsingItemTicks(0);
                }

                // A pending attack set by an unswung attack lives only until the next movement
                // packet.
                data.setPendingAttackTick(0);
                try { data.setClientOnGround(flying.isOnGround()); } catch (Exception ignored) {}
            }
            else if (packetType.equals(PacketType.Play.Client.ANIMATION)) {
                // The tick index lets the attack and placement branches measure how many ticks
                // have passed since the last swing.
                data.setLastAnimationTime(now);
                data.setSwungThisTick(true);
                data.setLastAnimationTick(data.getTickCount());

                // Swings while digging or just after a block break are treated as mining, not as
                // clicks.
                boolean digging = data.isDigging() || data.wasBlockBrokenRecently();

                // Swing statistics are handled by the packet fingerprint
                if (!digging) { 
                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().recordAnimation(player, now);
                    }
                } else {
                    // Swings while digging are not tracked as clicks; reset the autoclicker buffers.
                    data.setBuffer("AutoclickerPattern", 0);
                    data.decrementBuffer("AutoClicker", 2.0);
                }
                // Measured before lastSwingTime is overwritten; intervals of zero or less, or of
                // 1000 ms and more, are discarded by the sampling filter below.
                long timeSinceLastSwing = now - data.getLastSwingTime();
                data.setLastSwingTime(now);

                // Swing timing is updated before this gate, so turning the check on later starts
                // from current timestamps.
                if (!main.isCheckEnabled("combat", "autoclicker")) {
                    return;
                }
                
                // Lag spikes and mining also end handling here, after swing timing has been
                // updated.
                if (data.isLagSpiking() || data.wasBlockBrokenRecently() || data.isDigging()) return;
                // Gliding players swinging with a firework in either hand are skipped entirely.
                if (player.isGliding()) {
                    org.bukkit.inventory.ItemStack mainHand = player.getInventory().getItemInMainHand();
                    org.bukkit.inventory.ItemStack offHand = player.getInventory().getItemInOffHand();
                    if ((mainHand != null && mainHand.getType().name().contains("FIREWORK")) ||
                        (offHand != null && offHand.getType().name().contains("FIREWORK"))) {
                        return; // Legit rocket usage
                    }
                }

                int currentCPS = data.getCPS();
                
                // The AutoClicker buffer is shared by the high-cps, consistency and pattern rules,
                // so they add to one score. From 0, each swing above 26 cps adds 2: the ninth
                // reaches 18, passes 16 and alerts, resetting to 8, after which five more such
                // swings (8 to 18) alert again.
                if (currentCPS > 26) { 
                    data.incrementBuffer("AutoClicker", 2.0);
                    if (data.getBuffer("AutoClicker") > 16.0) {
                        main.sendAlert(player, "AutoClicker", String.format("high-cps (cps=%d)", currentCPS), null);
                        data.setBuffer("AutoClicker", 8.0); 
                    }
                } else {
                    // Any swing at 26 cps or less lets the buffer decay by 0.5.
                    data.decrementBuffer("AutoClicker", 0.5);
                }
                
                // Robust Consistency
                if (timeSinceLastSwing < 1000 && timeSinceLastSwing > 0) {
                     data.addClickSample((int)timeSinceLastSwing);
                     double variance = data.getClickVariance(); 
                     
                     // The tighter tier needs 12 samples and variance under 8 and adds 3; from 0,
                     // the fourth such swing reaches 12, passes 10, alerts and resets to 5. The
                     // looser tier needs 15 samples and variance under 15, adds 1.5 and alerts
                     // above 12. Mobile players are excluded from both, and anything else decays
                     // the buffer by 0.1.
                     if (data.clickSamples.size() >= 12 && variance < 8.0 && !data.isMobile()) {
                         data.incrementBuffer("AutoClicker", 3.0);
                         if (data.getBuffer("AutoClicker") > 10.0) {
                             main.sendAlert(player, "AutoClicker", String.format("blatant-consistency (var=%.3f)", variance), null);
                             data.setBuffer("AutoClicker", 5.0);
                         }
                     } else if (data.clickSamples.size() >= 15 && variance < 15.0 && !data.isMobile()) {
                         data.incrementBuffer("AutoClicker", 1.5);
                         if (data.getBuffer("AutoClicker") > 12.0) {
                             main.sendAlert(player, "AutoClicker", String.format("consistent (var=%.2f)", variance), null);
                             data.setBuffer("AutoClicker", 6.0);
                         }
                     } else {
                         data.decrementBuffer("AutoClicker", 0.1);
                     }

                     // Advanced pattern analysis
                     if (data.clickSamples.size() >= 30 && !data.isMobile()) {
                         double kurtosis = data.getCPSKurtosis();
                         double skewness = data.getCPSSkewness();
                         
                         if (kurtosis < 1.5 && kurtosis > 0.1) {
                             // Light-tailed interval distribution
                             data.incrementBuffer("AutoClicker", 2.0);
                             if (data.getBuffer("AutoClicker") > 12.0) {
                                 main.sendAlert(player, "AutoClicker", String.format("pattern-analysis (kurtosis=%.2f)", kurtosis), null);
                                 data.setBuffer("AutoClicker", 6.0);
                             }
                         } else if (Math.abs(skewness) > 3.0) {
                             // Highly asymmetric (unnatural clicking)
                             data.incrementBuffer("AutoClicker", 1.5);
                             if (data.getBuffer("AutoClicker") > 10.0) {
                                 main.sendAlert(player, "AutoClicker", String.format("randomized (skewness=%.2f)", skewness), null);
                                 data.setBuffer("AutoClicker", 5.0);
                             }
                         }
                     }
                }
            }
            else if (packetType.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                 // Failures while reading or processing the attack are swallowed here, so the
                 // no-swing and inventory checks after the catch still run.
                 try {
                    WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
                    // Every interact action is fingerprinted, not only attacks.
                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().recordInteract(player, now);
                    }
                    // Only attacks update the last target and run the combat checks below.
                    if (interact.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        data.setLastUseEntityTime(now);
                        int targetEntityId = interact.getEntityId();
                        data.setLastTargetId(targetEntityId);
                        
                        // Check recent death state
                        if (data.isInDeathWindow()) {
                            // The attack counts only if it falls in the 0 to 1399 ms window after
                            // death and the network looks stable (no lag spike, ping variance
                            // under 80). The buffer is compared before it is raised: from 0, eight
                            // qualifying attacks bring it to 8, the ninth alerts and resets to 4,
                            // and after that four more raise it back to 8, so the fifth alerts.
                            long timeSinceDeath = data.getTimeSinceDeath();
                            // Skip if latency/lag spike/suspicious ping to avoid false positives
                            boolean validWindow = timeSinceDeath >= 0 && timeSinceDeath < 1400;
                            boolean network = !data.isLagSpiking() && data.getPingVariance() < 80;
                            
                            if (validWindow && network) {
                                double currentBuffer = data.getBuffer("Killaura");
                                if (currentBuffer >= 8.0) {
                                    main.sendAlert(player, "Killaura (B)", "attack-while-dead (timeSinceDeath=" + timeSinceDeath + "ms)", null);
                                    data.setBuffer("Killaura", 4.0);
                                } else {
                                    data.incrementBuffer("Killaura", 1.0);
                                }
                            }
                        }
                        
                        // Teleport-exempt players skip this rule entirely, leaving its buffer
                        // untouched.
                        if (!data.isTeleportExempt()) {
                            long timeSinceTeleport = data.getTimeSinceTeleport();
                            // Attacks 0 to 499 ms after a teleport add 2; from 0 the third reaches
                            // 6 and alerts, resetting to 3, after which the second such attack (3
                            // to 5 to 7) alerts again. Later attacks decay the buffer by 0.5.
                            if (timeSinceTeleport >= 0 && timeSinceTeleport < 500) {
                                // Attacking very soon after teleport is suspicious
                                data.incrementBuffer("PostTeleportAttack", 2.0);
                                double teleBuffer = data.getBuffer("PostTeleportAttack");
                                if (teleBuffer >= 6.0) {
                                    main.sendAlert(player, "PostTeleportAttack", "attack-immediately-after-teleport (time=" + timeSinceTeleport + "ms)", null);
                                    data.setBuffer("PostTeleportAttack", 3.0);
                                }
                            } else {
                                data.decrementBuffer("PostTeleportAttack", 0.5);
                            }
                        }
                        
                        // Update latest known entity position from cache
                        PositionSnapshot cachedPos = data.getPositionSnapshot(targetEntityId);
                        if (cachedPos != null) {
                            data.updateEntitySnapshot(targetEntityId, cachedPos);
                        }

                        // Exploit and combat checks run on the main thread via the scheduler
                        final Player finalPlayer = player;
                        final long finalTime = now;
                        final PlayerData finalData = data;
                        final int finalTargetEntityId = targetEntityId;
                        final PositionSnapshot finalCachedPos = cachedPos;
                        // Bukkit refuses to schedule tasks for a disabled plugin; returning here
                        // also ends onPacketReceive, so the no-swing and inventory checks below
                        // are skipped in that case.
                        if (!main.isEnabled()) return;
                        // Cloned now so the hit log records the attacker's position at packet
                        // receipt rather than when the task runs.
                        final org.bukkit.Location playerLoc = finalPlayer.getLocation().clone();
                        
                        try {
                            // Deferred to the server thread, where world and entity access is
                            // allowed.
                            main.getServer().getScheduler().runTask(main, () -> {
                                // The attacker may have left between packet receipt and task
                                // execution.
                                if (!finalPlayer.isOnline()) return;
                                
                                // Resolve target entity
                                org.bukkit.entity.Entity targetEntity = null;
                                org.bukkit.Location targetPos = null;
                                
                                // The cached position, when present, wins over the live entity
                                // location found in the scan below.
                                if (finalCachedPos != null) {
                                    targetPos = finalCachedPos.toLocation(finalPlayer.getWorld());
                                }
                                
                                // Find the target in the world; use its location if it was not cached
                                for (org.bukkit.entity.Entity e : finalPlayer.getWorld().getEntities()) {
                                    if (e.getEntityId() == finalTargetEntityId) {
                                        targetEntity = e;
                                        if (targetPos == null) targetPos = e.getLocation();
                                        break;
                                    }
                                }

                                // Backtrack checking and hit logging run only when the target
                                // still exists and is valid.
                                if (targetEntity != null && targetEntity.isValid()) {
                                    // Update cache if it was null
                                    if (finalCachedPos == null && targetPos != null) {
                                        // Seeding the cache from the live location lets later
                                        // relative-move packets for this entity be applied.
                                        finalData.updateEntityPosition(finalTargetEntityId, targetPos.getX(), targetPos.getY(), targetPos.getZ(), targetPos.getYaw(), targetPos.getPitch());
                                    }
                                    
                                    if (main.getExploitProcessor() != null) {
                                        // The backtrack check receives both the attack time and
                                        // the time of the last movement packet.
                                        main.getExploitProcessor().checkBackTrack(finalPlayer, finalData, finalTime, finalData.getLastPacketTime());
                                    }
                                    main.getEventLogger().logHit(finalPlayer, targetEntity, targetPos, playerLoc);
                                }
                            });
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}

                // An attack with no swing since the last movement packet, and a last animation
                // more than one tick old, marks a pending attack; at tickCount 100 with
                // lastAnimationTick 98 the gap is 2, so pendingAttackTick becomes 100.
                if (!data.isSwungThisTick() && data.getTickCount() - data.getLastAnimationTick() > 1) {
                    data.setPendingAttackTick(data.getTickCount());
                }
                
                // Attacks more than 5 ticks after the inventory opened add 2 with no decay here;
                // from 0 the fourth reaches 8, passes 6 and alerts, resetting to 3, and the second
                // after that (3 to 5 to 7) alerts again.
                if (data.isInventoryOpen() && data.getTicksSinceInventoryOpen() > 5) {
                    data.incrementBuffer("InventoryAura", 2.0);
                    if (data.getBuffer("InventoryAura") > 6.0) {
                        main.sendAlert(player, "InventoryAura", "attack-while-inventory-open", null);
                        data.setBuffer("InventoryAura", 3.0);
                    }
                }
            }
            else if (packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                if (main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().recordBlockPlace(player, now);
                }
                // A hand counts as holding a use item if the material is edible or its name
                // contains one of the listed substrings, so any material whose name merely
                // contains BOW, such as CROSSBOW, matches too.
                org.bukkit.inventory.ItemStack mainHand = player.getInventory().getItemInMainHand();
                org.bukkit.inventory.ItemStack offHand = player.getInventory().getItemInOffHand();

                boolean isMainHandUseItem = false;
                if (mainHand != null) {
                    org.bukkit.Material type = mainHand.getType();
                    String name = type.name();
                    isMainHandUseItem = type.isEdible() || 
                           name.contains("SHIELD") || name.contains("BOW") ||
                           name.contains("TRIDENT") || name.contains("POTION") || 
                           name.contains("DRINK") || name.contains("STEW");
                }

                boolean isOffHandUseItem = false;
                if (offHand != null) {
                    org.bukkit.Material type = offHand.getType();
                    String name = type.name();
                    isOffHandUseItem = type.isEdible() || 
                           name.contains("SHIELD") || name.contains("BOW") ||
                           name.contains("TRIDENT") || name.contains("POTION") || 
                           name.contains("DRINK") || name.contains("STEW");
                }

                // Either hand is enough to set both flags; nothing in this branch clears them,
                // which only release or drop digging actions and held-item changes do.
                if (isMainHandUseItem || isOffHandUseItem) {
                    data.setUsingItem(true);
                    data.setBlockingPacketLevel(true);
                }

                // A placement with no swing since the last movement packet and no animation for
                // more than 2 ticks counts only when pitch is at most 65 degrees, that is, not
                // looking steeply down. Each adds 1.5 with no decay here; from 0 the sixth reaches
                // 9, alerts and resets to 4, then the third after that (5.5, 7, 8.5) alerts again.
                if (!data.isSwungThisTick() && data.getTickCount() - data.getLastAnimationTick() > 2) {
                    if (player.getLocation().getPitch() <= 65.0f) {
                        data.incrementBuffer("Scaffold", 1.5);
                        if (data.getBuffer("Scaffold") > 8.0) {
                            main.sendAlert(player, "Scaffold", "no-swing-placement", null);
                            data.setBuffer("Scaffold", 4.0);
                        }
                    }
                }
            }
            else if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
                com.github.retrooper.packetevents.protocol.player.DiggingAction action = digging.getAction();

                // Releasing a use item or dropping items ends the use and blocking state.
                if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.RELEASE_USE_ITEM ||
                    action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM ||
                    action == com.github.retrooper.packetevents.protocol.player.DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                    data.setBlockingPacketLevel(false);
                }

                // Starting, cancelling or finishing a break resets click statistics, so the
                // consistency tiers and pattern analysis need 12, 15 or 30 fresh samples again.
                if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING ||
                    action == com.github.retrooper.packetevents.protocol.player.DiggingAction.CANCELLED_DIGGING ||
                    action == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {
                    
                    data.updateBlockBreak();
                    // Clear click samples when starting, cancelling or finishing a block break
                    data.setBuffer("AutoclickerPattern", 0);
                    data.decrementBuffer("AutoClicker", 2.0);
                    data.clickSamples.clear(); 

                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().recordBlockDigging(player, now);
                    }
                    
                    if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING ||
                        action == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {
                        // Cancelling refreshes block-break state but not digging state.
                        data.updateDigging();
                    }
                    
                    if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.START_DIGGING) {
                        // The dig start position is kept in world coordinates for later checks.
                        data.setLastDigBlock(new org.bukkit.Location(player.getWorld(), digging.getBlockPosition().getX(), digging.getBlockPosition().getY(), digging.getBlockPosition().getZ()));
                    } else if (action == com.github.retrooper.packetevents.protocol.player.DiggingAction.FINISHED_DIGGING) {
                        org.bukkit.Location loc = new org.bukkit.Location(player.getWorld(), digging.getBlockPosition().getX(), digging.getBlockPosition().getY(), digging.getBlockPosition().getZ());
                        // A finished break is assumed to leave air; the cached block and its
                        // neighbours within one block are marked or invalidated so later lookups
                        // don't use the old state.
                        BlockCache.getInstance().updateBlock(loc, org.bukkit.Material.AIR);
                        BlockCache.getInstance().invalidateAround(loc, 1);
                    }
                }
            }
            else if (packetType.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus status = new com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus(event);
                    // Only the inventory-open status sets the flag; other status actions leave it
                    // as is.
                    if (status.getAction() == com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                    }
                } catch (Exception ignored) {}
            }
            else if (packetType.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                // A window click also marks the inventory open; only CLOSE_WINDOW clears it.
                data.setInventoryOpen(true);
                double horizontalSpeed = data.getLastHorizontalDistance();
                // Skipped for velocity- or teleport-exempt and mobile players, and during the
                // first 3 ticks after opening. A click while moving faster than 0.06 horizontally
                // or airborne for more than one tick adds 2 with no decay here; from 0 the third
                // click reaches 6, alerts and resets to 2, then the second after that alerts
                // again.
                if (main.isCheckEnabled("movement", "guimove") && !data.isVelocityExempt() && !data.isTeleportExempt()
                    && !data.isMobile() && data.getTicksSinceInventoryOpen() > 3) {
                    if (horizontalSpeed > 0.06 || data.getAirTicks() > 1) {
                        data.incrementBuffer("GuiMove", 2.0);
                        if (data.getBuffer("GuiMove") > 4.0) {
                            main.sendAlert(player, "GuiMove", String.format("click-move (spd=%.2f)", horizontalSpeed), null);
                            data.setBuffer("GuiMove", 2.0);
                        }
                    }
                }
            }
            else if (packetType.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
            }
            else if (packetType.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                // Switching slots ends any item use or blocking and stamps the switch time.
                data.setUsingItem(false);
                data.setBlockingPacketLevel(false);
                data.setLastItemSwitch(now);
            }
        } catch (Throwable t) {
            main.reportCriticalError(t, "PacketEvents_Receive");
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            // With the anticheat off, outgoing packets pass untouched, including health masking
            // and channel filtering.
            if (!main.anticheatEnabled) return;
            
            Object pObj = event.getPlayer();
            if (!(pObj instanceof Player)) return;
            Player player = (Player) pObj;
            
            // Authorized receivers get no masking, filtering or transaction, teleport and velocity
            // tracking.
            if (main.isAuthorized(player)) return;
            
            PlayerData data = main.getData(player);
            if (data == null) return;

            if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                WrapperPlayServerWindowConfirmation tx = new WrapperPlayServerWindowConfirmation(event);
                // Pairs with recordTransactionAck on receive, both keyed by action number.
                data.recordTransactionSent(tx.getActionId());
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage pkt = new WrapperPlayServerPluginMessage(event);
                String channel = pkt.getChannelName();
                // Keep only minecraft:, bungeecord: and REGISTER entries in channel registrations
                if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
                    byte[] rawData = pkt.getData();
                    if (rawData != null) {
                        // The payload is a NUL-separated list of channel names. For
                        // "minecraft:brand\0foo:bar\0bungeecord:main" the packet is rewritten to
                        // "minecraft:brand\0bungeecord:main"; if no entry survives, the payload
                        // becomes empty.
                        String channels = new String(rawData, StandardCharsets.UTF_8);
                        StringBuilder approved = new StringBuilder();
                        for (String ch : channels.split("\0")) {
                            if (ch.startsWith("minecraft:") || ch.startsWith("bungeecord:") || ch.equals("REGISTER")) {
                                if (approved.length() > 0) approved.append("\0");
                                approved.append(ch);
                            }
                        }
                        pkt.setData(approved.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_METADATA)) {
                // Masking applies to every metadata packet sent to this receiver, subject to the
                // checks inside.
                maskPlayerHealthMetadata(event, player);
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(event);
                
                // Add teleport transaction for anti-exploit
                if (teleport.getEntityId() == player.getEntityId()) {
                    // Math.random is in [0, 1), so the id falls between 1000 and 30999 inclusive.
                    int txId = (int)(Math.random() * 30000) + 1000;
                    // The teleport target is stored with its id; the ping below carries the same
                    // id, which the client echoes in the PONG handled by confirmTransaction on
                    // receive.
                    data.addTeleportEntry(new org.bukkit.Location(player.getWorld(), teleport.getPosition().getX(), teleport.getPosition().getY(), teleport.getPosition().getZ()), txId);
                    
                    // Immediately send a ping to track when client processes this teleport
                    com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing ping = new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing(txId);
                    PlayerManager pm = PacketEvents.getAPI().getPlayerManager();
                    pm.sendPacket(player, ping);
                }

                // Update position cache for any entity
                data.updateEntityPosition(teleport.getEntityId(), 
                    teleport.getPosition().getX(), 
                    teleport.getPosition().getY(), 
                    teleport.getPosition().getZ(), 
                    teleport.getYaw(), 
                    teleport.getPitch());
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                // Relative moves are applied only on top of an existing snapshot; with no entry
                // yet, the move is dropped until a teleport or an attack seeds one.
                WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(event);
                PositionSnapshot pos = data.getPositionSnapshot(move.getEntityId());
                if (pos != null) {
                    data.updateEntityPosition(move.getEntityId(), 
                        pos.getPosX() + move.getDeltaX(), 
                        pos.getPosY() + move.getDeltaY(), 
                        pos.getPosZ() + move.getDeltaZ());
                }
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation move = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                PositionSnapshot pos = data.getPositionSnapshot(move.getEntityId());
                if (pos != null) {
                    data.updateEntityPosition(move.getEntityId(), 
                        pos.getPosX() + move.getDeltaX(), 
                        pos.getPosY() + move.getDeltaY(), 
                        pos.getPosZ() + move.getDeltaZ(),
                        move.getYaw(),
                        move.getPitch());
                }
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                // Rotation-only packets change the existing snapshot in place and never create
                // one.
                WrapperPlayServerEntityRotation rot = new WrapperPlayServerEntityRotation(event);
                PositionSnapshot pos = data.getPositionSnapshot(rot.getEntityId());
                if (pos != null) {
                    pos.setYaw(rot.getYaw());
                    pos.setPitch(rot.getPitch());
                }
            }
            else if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                WrapperPlayServerEntityVelocity velocity = new WrapperPlayServerEntityVelocity(event);
                // Only velocity aimed at the receiver itself is tracked; the id range and ping
                // pairing match the teleport branch.
                if (velocity.getEntityId() == player.getEntityId()) {
                    // Create Bukkit vector for logic
                    com.github.retrooper.packetevents.util.Vector3d v = velocity.getVelocity();
                    org.bukkit.util.Vector vec = new org.bukkit.util.Vector(v.getX(), v.getY(), v.getZ());

                    // Add velocity transaction for anti-exploit
                    int txId = (int)(Math.random() * 30000) + 1000;
                    data.addVelocityEntry(vec, txId);
                    
                    // Immediately send a ping to track when client processes this velocity
                    com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing ping = new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing(txId);
                    PlayerManager pm = PacketEvents.getAPI().getPlayerManager();
                    pm.sendPacket(player, ping);
                    
                    // Update server-sent velocity in PlayerData for velocity check
                    data.recordServerVelocity(vec);
                }
            }
        } catch (Throwable t) {
            main.reportCriticalError(t, "PacketEvents_Send");
        }
    }

    /**
     * Masks enemy player health metadata to reduce HP-indicator leaks.
     * Keeps internal combat logic unaffected because we only rewrite outgoing packet data.
     */
    private void maskPlayerHealthMetadata(PacketSendEvent event, Player receiver) {
        // Masking defaults to on when the config key is absent.
        if (!main.getConfig().getBoolean("protections.hp-indicator.enabled", true)) return;

        WrapperPlayServerEntityMetadata metaPacket = new WrapperPlayServerEntityMetadata(event);
        // Only online players are masked; metadata for other entities passes through unchanged.
        Player target = getPlayerByEntityId(metaPacket.getEntityId());
        if (target == null) return;
        if (target.getEntityId() == receiver.getEntityId()) return; // Do not affect self metadata

        // The configured value is clamped to 1 to 20: 0.5 becomes 1.0, 35 becomes 20, and a
        // missing key gives 20.
        float fakeHealth = (float) Math.max(1.0, Math.min(20.0, main.getConfig().getDouble("protections.hp-indicator.fake-health", 20.0)));
        List<com.github.retrooper.packetevents.protocol.entity.data.EntityData> metadata = metaPacket.getEntityMetadata();
        if (metadata == null || metadata.isEmpty()) return;

        boolean replaced = false;
        List<com.github.retrooper.packetevents.protocol.entity.data.EntityData> updated = new ArrayList<>(metadata.size());

        for (com.github.retrooper.packetevents.protocol.entity.data.EntityData data : metadata) {
            // Null entries are kept so the rewritten list keeps the original order and size.
            if (data == null) {
                updated.add(null);
                continue;
            }

            // Entity index 9 = LivingEntity#health (FLOAT)
            if (data.getIndex() == 9 && data.getType() == com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes.FLOAT
                    && !(data.getValue() instanceof Float && (Float) data.getValue() <= 0f)) {
                updated.add(new com.github.retrooper.packetevents.protocol.entity.data.EntityData(
                        data.getIndex(),
                        data.getType(),
                        fakeHealth
                ));
                replaced = true;
            } else {
                updated.add(data);
            }
        }

        // The packet is rewritten only when a health entry was actually replaced.
        if (replaced) {
            metaPacket.setEntityMetadata(updated);
        }
    }

    /**
     * Resolve entity id through online players list.
     */
    private Player getPlayerByEntityId(int entityId) {
        // Linear scan of online players for each metadata packet; returns null when the id belongs
        // to no online player.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getEntityId() == entityId) {
                return online;
            }
        }
        return null;
    }
}
