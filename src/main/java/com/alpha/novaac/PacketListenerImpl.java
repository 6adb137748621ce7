package com.alpha.novaac;

import com.alpha.novaac.packet.PacketCorrelationTimeline;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnLivingEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class PacketListenerImpl extends PacketListenerCommon implements PacketListener, Runnable {

    private Main plugin;

    /** Chunk keys whose block cache is currently being built. */
    private static final Set pendingChunkKeys = ConcurrentHashMap.newKeySet();
    /** Async chunk-column builder: keeps block decoding off the packet thread. */
    private static final ExecutorService chunkExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "NovaAC-ChunkBuild");
        t.setDaemon(true);
        return t;
    });
    private static DuplicatePacketsCheck duplicateGuard;
    private volatile boolean enabled = true;
    private static final int MAX_BRAND_LENGTH = 64;
    private static final int MAX_PLUGIN_MESSAGE_LENGTH = 32767;
    private static final ConcurrentHashMap brandByUuid = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap brandTimestamps = new ConcurrentHashMap<>();

    public static String takeBrand(UUID uuid) {
        Long received = (Long) brandTimestamps.remove(uuid);
        String brand = (String) brandByUuid.remove(uuid);
        if (brand == null) {
            return null;
        }
        if (received != null) {
            long age = System.currentTimeMillis() - received;
            if (age > 30000L) {
                return null;
            }
        }
        return brand;
    }

    public PacketListenerImpl(Main plugin) {
        this.plugin = plugin;
        duplicateGuard = new DuplicatePacketsCheck(plugin);
    }

    @Override
    public void run() {
        PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
        plugin.getLogger().info("PacketEvents engine started.");
    }

    public void stop() {
        enabled = false;
        pendingChunkKeys.clear();
        duplicateGuard = null;
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The packet-pipeline switches are read per packet, so a reload only restarts the duplicate
     * packet histories.
     */
    public void refresh() {
        if (enabled) {
            duplicateGuard = new DuplicatePacketsCheck(plugin);
        }
    }

    public static void shutdownExecutor() {
        chunkExecutor.shutdownNow();
    }

    public void onPacketReceive(PacketReceiveEvent event) {
        if (!enabled) {
            return;
        }
        if (event.getPacketType().equals(PacketType.Configuration.Client.PLUGIN_MESSAGE)) {
            try {
                WrapperConfigClientPluginMessage msg = new WrapperConfigClientPluginMessage(event);
                String channel = msg.getChannelName();
                byte[] raw = msg.getData();
                if (channel != null && ("minecraft:brand".equals(channel) || "MC|Brand".equals(channel))) {
                    if (raw != null && raw.length > 0) {
                        if (raw.length > MAX_BRAND_LENGTH) {
                            return;
                        }
                        String brand = plugin.decodeVarintString(raw);
                        if (brand.isEmpty()) {
                            String fallback = new String(raw, StandardCharsets.UTF_8);
                            brand = plugin.sanitizeClientString(fallback);
                        }
                        if (!brand.isEmpty()) {
                            String sanitized = plugin.sanitizeClientString(brand);
                            if (!sanitized.isEmpty()) {
                                UUID uuid = event.getUser() != null ? event.getUser().getUUID() : null;
                                if (uuid != null) {
                                    brandByUuid.put(uuid, sanitized);
                                    brandTimestamps.put(uuid, System.currentTimeMillis());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return;
        }
        Object playerObj = event.getPlayer();
        if (!(playerObj instanceof Player)) {
            return;
        }
        Player player = (Player) playerObj;
        if (plugin.getTransactionTracker() != null) {
            plugin.getTransactionTracker().handlePong(player, event);
        }
        try {
            PlayerData data;
            boolean creative = player.getGameMode() == GameMode.CREATIVE;
            if ((data = plugin.getPlayerData(player)) == null) return;
            if (!plugin.anticheatEnabled) return;
            PacketTypeCommon type = event.getPacketType();
            long eventMs = event.getTimestamp() > 0L ? event.getTimestamp() : System.currentTimeMillis();
            boolean pipelineEnabled = plugin.getConfig().getBoolean("packet-pipeline.enabled", true);
            boolean orderEnabled = pipelineEnabled && plugin.getConfig().getBoolean("packet-pipeline.packet-order.enabled", true);
            boolean badEnabled = pipelineEnabled && plugin.getConfig().getBoolean("packet-pipeline.bad-packets.enabled", true);
            boolean moveEnabled = pipelineEnabled && plugin.getConfig().getBoolean("packet-pipeline.movement.enabled", true);
            boolean combatEnabled = pipelineEnabled && plugin.getConfig().getBoolean("packet-pipeline.combat.enabled", true);
            boolean worldEnabled = pipelineEnabled && plugin.getConfig().getBoolean("packet-pipeline.world.enabled", true);
            if (orderEnabled) {
                CombatPacketChecks.handle(player, data, event, plugin);
            }
            if (badEnabled) {
                BadPacketsCheck.handle(player, data, event, plugin);
            }
            if (plugin.isCheckEnabled("exploit", "duplicatepackets") && duplicateGuard != null) {
                duplicateGuard.handlePacket(player, data, event);
            }
            if (data.getClientVersionName() == null) {
                try {
                    ClientVersion version = event.getUser().getClientVersion();
                    data.setClientVersion(version != null ? version.name() : "Unknown");
                } catch (Throwable ignored) {
                    data.setClientVersion("Unknown");
                }
            }
            if (type.equals(PacketType.Play.Client.PONG)) {
                WrapperPlayClientPong packet = new WrapperPlayClientPong(event);
                data.recordTransactionResponse(packet.getId());
                if (plugin.getPongTracker() != null) {
                    plugin.getPongTracker().handlePong(player, event);
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation packet = new WrapperPlayClientWindowConfirmation(event);
                data.setLastWindowId(packet.getWindowId());
                data.recordTransactionResponse(packet.getActionId());
                return;
            }
            if (type.equals(PacketType.Play.Client.PLAYER_FLYING) ||
                type.equals(PacketType.Play.Client.PLAYER_POSITION) ||
                type.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
                type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                WrapperPlayClientPlayerFlying wrapper;
                long prevPacket;
                if (!moveEnabled) return;
                wrapper = new WrapperPlayClientPlayerFlying(event);
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.MOVE, eventMs, System.currentTimeMillis(), -1);
                PacketIntervalTracker.recordPacket(data, eventMs);
                if (plugin.getActionTracker() != null) plugin.getActionTracker().recordPosition(player, eventMs);
                data.setLastMoveTime(eventMs);
                prevPacket = data.getPreviousPacketTime();
                if (!creative && prevPacket != 0L) {
                    long diffMs = eventMs - prevPacket;
                    data.resetTickWindow();
                    TimerCheck.checkTimer(player, data, diffMs, data.getPingEstimate(), data.getPing(), plugin);
                }
                if (data.isPingSpoofing() && plugin.isCheckEnabled("exploit", "pingspoof")) {
                    data.addViolation("PingSpoof", 0.4);
                    if (data.getViolation("PingSpoof") >= 4.0) {
                        int pendingMs = plugin.getTransactionTracker() != null ? plugin.getTransactionTracker().getOldestPingAge(player) : 0;
                        plugin.handleFlag(player, "PingSpoof", String.format("tx=%d pending=%dms", data.getPendingTxCount(), pendingMs), null);
                        data.reduceViolation("PingSpoof", 2.0);
                    }
                } else {
                    data.decayViolation("PingSpoof", 0.2);
                }
                data.setLastRotationTime(eventMs);
                data.setLastFlyingTime(eventMs);
                data.setTickCount(data.getTickCount() + 1);
                if (plugin.getMovementTracker() != null) plugin.getMovementTracker().onFlying(player);
                if (plugin.getLagCompensator() != null) plugin.getLagCompensator().recordFlying(player, data, eventMs);
                if (plugin.getReachQueue() != null && plugin.getConfig().getBoolean("packet-pipeline.reach-queue.enabled", false)) plugin.getReachQueue().replayEvents(player, data, eventMs);
                data.setFlyingFlag(false);
                if (data.hasGroundContact() || data.isAirborne()) {
                    data.setGroundTicks(data.getGroundTicks() + 1);
                } else {
                    data.setGroundTicks(0);
                }
                if (data.isAirborne()) {
                    data.setFallTicks(data.getFallTicks() + 1);
                } else {
                    data.setFallTicks(0);
                }
                data.setMissedSwingTick(0);
                Location prevLoc = data.getLastLocation();
                try {
                    data.setOnGroundFlag(wrapper.isOnGround());
                    if (plugin.getFlyingSimulator() != null) plugin.getFlyingSimulator().simulate(player, data, wrapper);
                    if (wrapper.hasPositionChanged()) {
                        com.github.retrooper.packetevents.protocol.world.Location loc = wrapper.getLocation();
                        Location lastLoc = data.getLastLocation();
                        if (!creative && lastLoc != null && lastLoc.getWorld() == player.getWorld() && !data.isTeleporting() && !data.hasRecentTeleport() && !player.isInsideVehicle() && !player.isGliding() && !player.isRiptiding() && eventMs - data.getLastSafeTime() >= 3000L && eventMs - data.getLastPositionTime() >= 5000L && plugin.isCheckEnabled("movement", "fly")) {
                            double dx5 = loc.getX() - lastLoc.getX();
                            double dz7 = loc.getY() - lastLoc.getY();
                            double dxz7 = loc.getZ() - lastLoc.getZ();
                            double distSq = dx5 * dx5 + dz7 * dz7 + dxz7 * dxz7;
                            boolean farTeleport = (dz7 > 7.0) || (dx5 * dx5 + dxz7 * dxz7 > 100.0 && dz7 > -1.0);
                            boolean suspiciousVerticalJump = dz7 > 2.5 && (eventMs - data.getLastMoveTimestamp()) < 250L;
                            if (farTeleport || suspiciousVerticalJump) {
                                data.addViolation("PacketTeleportFly", farTeleport ? 4.0 : 1.5);
                                if (data.getViolation("PacketTeleportFly") >= 3.5) {
                                    plugin.handleFlag(player, "Fly", String.format("packet-teleport (dy=%.2f dist=%.2f)", dz7, Math.sqrt(distSq)), null);
                                    data.reduceViolation("PacketTeleportFly", 1.0);
                                }
                            } else {
                                data.decayViolation("PacketTeleportFly", 0.2);
                            }
                        }
                        data.recordPosition(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), wrapper.isHorizontalCollision(), eventMs);
                    }
                } catch (RuntimeException ex) {
                    plugin.getLogger().fine("Unable to read movement packet for " + player.getUniqueId() + ": " + ex.getMessage());
                } catch (Exception exc) {
                    plugin.getLogger().fine("Simulation physics processing error for " + player.getUniqueId() + ": " + exc.getMessage());
                }
                try {
                    // A yaw delta needs a packet that carries a yaw.
                    if (prevLoc != null && wrapper.hasRotationChanged()) {
                        float lastYaw = prevLoc.getYaw();
                        com.github.retrooper.packetevents.protocol.world.Location loc = wrapper.getLocation();
                        float curYaw = loc.getYaw();
                        float yawDiff = Math.abs((float) Statistics.normalizeAngle(curYaw - lastYaw));
                        data.updateYawDelta(yawDiff, data.isClimbing(), data.isInWater(), data.isInLava(), data.isOnIce());
                        data.recordPitchDelta(Math.abs(loc.getPitch() - prevLoc.getPitch()));
                        if (plugin.getKillAuraCheck() != null && plugin.isCheckEnabled("combat", "killaura")) {
                            plugin.getKillAuraCheck().checkRotationReset(player, data, lastYaw, curYaw, eventMs);
                        }
                    }
                } catch (Exception ignored) {}
                // Where this packet leaves the player: the next one's deltas start from it.
                Location at = (prevLoc != null ? prevLoc : player.getLocation()).clone();
                com.github.retrooper.packetevents.protocol.world.Location sent = wrapper.getLocation();
                if (wrapper.hasPositionChanged()) {
                    at.setX(sent.getX());
                    at.setY(sent.getY());
                    at.setZ(sent.getZ());
                }
                if (wrapper.hasRotationChanged()) {
                    at.setYaw(sent.getYaw());
                    at.setPitch(sent.getPitch());
                }
                data.setLastLocation(at);
                return;
            }
            if (type.equals(PacketType.Play.Client.ANIMATION)) {
                int clicks;
                if (!combatEnabled) return;
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.ANIMATION, eventMs, System.currentTimeMillis(), -1);
                data.setLastSwingTime(eventMs);
                data.setFlyingFlag(true);
                data.setSwingTick(data.getCurrentTick());
                data.setLastAnimationTime(eventMs);
                boolean suspiciousClick = data.isPatternFlagged() || data.isBurstFlagged() || data.isSequenceFlagged();
                if (!suspiciousClick && plugin.getActionTracker() != null) {
                    plugin.getActionTracker().recordAnimation(player, eventMs);
                } else if (suspiciousClick) {
                    data.addViolation("AutoclickerPattern", 0.0);
                    data.decayViolation("Autoclicker", 4.0);
                    return;
                }
                long placeDelta = eventMs - data.getLastBlockPlaceTime();
                data.setLastBlockPlaceTime(eventMs);
                if (creative) return;
                if (!plugin.isCheckEnabled("combat", "autoclicker")) return;
                if (data.hasViolationLevel() || data.isBurstFlagged() || data.isPatternFlagged()) return;
                if (player.isGliding()) {
                    ItemStack handItem = player.getInventory().getItemInMainHand();
                    ItemStack offItem = player.getInventory().getItemInOffHand();
                    if ((handItem != null && handItem.getType().name().contains("FIREWORK")) || 
                        (offItem != null && offItem.getType().name().contains("FIREWORK"))) {
                        return;
                    }
                }
                if ((clicks = data.getClickCount()) > 26) {
                    data.addViolation("Autoclicker", 2.0);
                    if (data.getViolation("Autoclicker") > 16.0) {
                        plugin.handleFlag(player, "Autoclicker", String.format("high-cps (cps=%d)", clicks), null);
                        data.reduceViolation("Autoclicker", 8.0);
                    }
                } else {
                    data.decayViolation("Autoclicker", 0.5);
                }
                if (placeDelta >= 1000L || placeDelta <= 0L) return;
                data.setClickInterval((int)placeDelta);
                double variance = data.getClickVariance();
                if (data.actionQueue.size() >= 12 && variance < 8.0 && !data.hasBurstStable()) {
                    data.addViolation("Autoclicker", 3.0);
                    if (data.getViolation("Autoclicker") > 10.0) {
                        plugin.handleFlag(player, "Autoclicker", String.format("blatant-consistency (var=%.3f)", variance), null);
                        data.reduceViolation("Autoclicker", 5.0);
                    }
                } else if (data.actionQueue.size() >= 15 && variance < 18.0 && !data.hasBurstStable()) {
                    data.addViolation("Autoclicker", 1.2);
                    if (data.getViolation("Autoclicker") > 14.0) {
                        plugin.handleFlag(player, "Autoclicker", String.format("consistent (var=%.2f)", variance), null);
                        data.reduceViolation("Autoclicker", 7.0);
                    }
                } else {
                    data.decayViolation("Autoclicker", 0.15);
                }
                if (data.actionQueue.size() >= 30 && !data.hasBurstStable()) {
                    double kurtosis = data.getClickKurtosis();
                    double skewness = data.getClickSkewness();
                    clicks = data.getClickCount();
                    if (clicks >= 10 && variance < 25.0 && kurtosis < 1.5 && kurtosis > 0.1) {
                        data.addViolation("Autoclicker", 2.0);
                        if (data.getViolation("Autoclicker") > 12.0) {
                            plugin.handleFlag(player, "Autoclicker", String.format("pattern-analysis (kurtosis=%.2f)", kurtosis), null);
                            data.reduceViolation("Autoclicker", 6.0);
                        }
                    } else if (clicks >= 11 && variance < 30.0 && Math.abs(skewness) > 4.5 && kurtosis > 0.1 && kurtosis < 2.2) {
                        data.addViolation("Autoclicker", 0.6);
                        if (data.getViolation("Autoclicker") > 18.0) {
                            plugin.handleFlag(player, "Autoclicker", String.format("randomized (skewness=%.2f)", skewness), null);
                            data.reduceViolation("Autoclicker", 8.0);
                        }
                    } else if (Math.abs(skewness) > 3.0) {
                        data.decayViolation("Autoclicker", 0.2);
                    }
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                if (!combatEnabled) return;
                if (creative) return;
                try {
                    WrapperPlayClientInteractEntity interaction = new WrapperPlayClientInteractEntity(event);
                    Player targetPlayer;
                    if (plugin.getActionTracker() != null) {
                        plugin.getActionTracker().recordInteract(player, eventMs);
                    }
                    if (interaction.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.ATTACK, eventMs, System.currentTimeMillis(), interaction.getEntityId());
                        data.setLastInteractTime(eventMs);
                        data.setLastHitTime(eventMs);
                        if (!orderEnabled) {
                            data.recordAttack(eventMs, 200L);
                        }
                        if (plugin.getAttackTracker() != null) {
                            plugin.getAttackTracker().onAttack(player, data, eventMs);
                        }
                        int targetId = interaction.getEntityId();
                        data.setTargetEntityId(targetId);
                        if (plugin.getReachQueue() != null && plugin.getConfig().getBoolean("packet-pipeline.reach-queue.enabled", false)) {
                            plugin.getReachQueue().recordEvent(player, data, targetId, eventMs);
                        }
                        if (data.hasDeathRecord()) {
                            long timeSinceDeath = data.getTimeSinceDeath();
                            boolean deathAttack = timeSinceDeath >= 0L && timeSinceDeath < 1400L && !data.hasViolationLevel() && data.getPing() < 80.0;
                            double current = data.getViolation("Killaura");
                            if (deathAttack) {
                                if (current >= 8.0) {
                                    plugin.handleFlag(player, "Killaura (B)", "attack-while-dead (timeSinceDeath=" + timeSinceDeath + "ms)", null);
                                    data.reduceViolation("Killaura", 4.0);
                                } else {
                                    data.addViolation("Killaura", 1.0);
                                }
                            }
                        }
                        if (!data.isTeleporting()) {
                            long timeSinceTeleport = data.getTimeSinceTeleport();
                            if (timeSinceTeleport >= 0L && timeSinceTeleport < 500L) {
                                data.addViolation("PostTeleportAttack", 2.0);
                                if (data.getViolation("PostTeleportAttack") >= 6.0) {
                                    plugin.handleFlag(player, "PostTeleportAttack", "attack-immediately-after-teleport (time=" + timeSinceTeleport + "ms)", null);
                                    data.reduceViolation("PostTeleportAttack", 3.0);
                                }
                            } else {
                                data.decayViolation("PostTeleportAttack", 0.5);
                            }
                        }
                        PositionSnapshot frozenTargetSnapshot = data.getPositionSnapshot(targetId);
                        if (frozenTargetSnapshot != null) {
                            data.updateEntitySnapshot(targetId, frozenTargetSnapshot);
                        }
                        targetPlayer = player;
                        long timestamp = eventMs;
                        PlayerData attackerData = data;
                        int finalTargetId = targetId;
                        PositionSnapshot finalSnapshot = frozenTargetSnapshot;
                        if (!plugin.isEnabled()) {
                            return;
                        }
                        if (!plugin.getConfig().getBoolean("packet-pipeline.prefer-packet-combat", true)) {
                            return;
                        }
                        if (!plugin.getConfig().getBoolean("packet-pipeline.defer-bukkit-combat-sync", true)) {
                            return;
                        }
                        if (plugin.getConfig().getBoolean("packet-pipeline.reach-queue.enabled", false)) {
                            return;
                        }
                        Location playerLoc = targetPlayer.getLocation().clone();
                        Location targetLoc;
                        if (finalSnapshot != null) {
                            targetLoc = finalSnapshot.toLocation(targetPlayer.getWorld());
                        } else {
                            targetLoc = null;
                        }
                        try {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                if (!targetPlayer.isOnline()) {
                                    return;
                                }
                                Entity targetEntity = Main.entitiesById.get(finalTargetId);
                                Location hitLoc = targetLoc;
                                boolean stale = finalSnapshot != null && timestamp - finalSnapshot.getTimestamp() > 300L;
                                if (stale) {
                                    hitLoc = null;
                                }
                                if (hitLoc == null && targetEntity != null) {
                                    hitLoc = targetEntity.getLocation();
                                }
                                if (targetEntity == null || !targetEntity.isValid()) {
                                    return;
                                }
                                Location authoritative = targetEntity.getLocation();
                                attackerData.updateEntityPosition(finalTargetId, authoritative.getX(), authoritative.getY(), authoritative.getZ(), authoritative.getYaw(), authoritative.getPitch());
                                if (plugin.getCombatTracker() != null) {
                                    plugin.getCombatTracker().syncAttack(targetPlayer, attackerData, timestamp, attackerData.getLastTickValue());
                                }
                                // BackTrack: the attack came after a pause in the movement packets (PacketEventsHandler's job).
                                if (plugin.getExploitProcessor() != null) plugin.getExploitProcessor().checkBackTrack(targetPlayer, attackerData, timestamp, attackerData.getPreviousPacketTime());
                                plugin.getEventLogger().logHit(targetPlayer, targetEntity, hitLoc, playerLoc);
                            });
                        } catch (Exception exc) {}
                    }
                } catch (Exception ignored) {
                }
                if (!data.isInventoryOpen() && data.getCurrentTick() - data.getLastSwingTick() > 1) {
                    data.setMissedSwingTick(data.getCurrentTick());
                }
                if (data.isInventoryClickActive() && data.getInventoryOpenTicks() > 5) {
                    data.addViolation("InventoryAura", 2.0);
                    if (data.getViolation("InventoryAura") > 6.0) {
                        plugin.handleFlag(player, "InventoryAura", "attack-while-inventory-open", null);
                        data.reduceViolation("InventoryAura", 3.0);
                    }
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.PLACE, eventMs, System.currentTimeMillis(), -1);
                if (!worldEnabled) return;
                WrapperPlayClientPlayerBlockPlacement placement = new WrapperPlayClientPlayerBlockPlacement(event);
                ItemStack mainItem = player.getInventory().getItemInMainHand();
                ItemStack offItem = player.getInventory().getItemInOffHand();
                Object mainType = mainItem != null ? mainItem.getType() : Material.AIR;
                String mainName = ((Material)mainType).name();
                boolean mainBlock = ((Material)mainType).isEdible() || mainName.contains("SHIELD") || mainName.contains("BOW") || mainName.contains("TRIDENT") || mainName.contains("POTION") || mainName.contains("DRINK") || mainName.contains("STEW");
                Object offType = offItem != null ? offItem.getType() : Material.AIR;
                String offName = ((Material)offType).name();
                boolean offBlock = ((Material)offType).isEdible() || offName.contains("SHIELD") || offName.contains("BOW") || offName.contains("TRIDENT") || offName.contains("POTION") || offName.contains("DRINK") || offName.contains("STEW");
                boolean anyBlock = ((Material)mainType != Material.AIR && ((Material)mainType).isBlock() && ((Material)mainType).isSolid()) || ((Material)offType != Material.AIR && ((Material)offType).isBlock() && ((Material)offType).isSolid());
                boolean isUsingItem = placement.getHand() == InteractionHand.OFF_HAND ? offBlock : mainBlock;
                boolean isBlocking = placement.getHand() == InteractionHand.OFF_HAND ? offName.contains("SHIELD") : mainName.contains("SHIELD");
                if (isUsingItem) {
                    data.setUsingItem(true);
                    data.setLastUseTime(eventMs);
                    data.setBlockingShield(isBlocking);
                } else {
                    data.setUsingItem(false);
                    data.setBlockingShield(false);
                    data.setFallTicks(0);
                }
                if (anyBlock && !isUsingItem && plugin.getActionTracker() != null) {
                    plugin.getActionTracker().recordBlockPlace(player, eventMs);
                }
                try {
                    Vector3f cursor;
                    if (anyBlock && !isUsingItem && (cursor = placement.getCursorPosition()) != null) {
                        float cx = cursor.getX();
                        float cy = cursor.getY();
                        float cz = cursor.getZ();
                        if (!Float.isFinite(cx) || !Float.isFinite(cy) || !Float.isFinite(cz)) {
                            data.addViolation("Scaffold", 5.0);
                            plugin.handleFlag(player, "Scaffold", String.format("invalid-cursor (NaN/Inf cx=%.2f cy=%.2f cz=%.2f)", Float.valueOf(cx), Float.valueOf(cy), Float.valueOf(cz)), null);
                            data.reduceViolation("Scaffold", 2.0);
                        } else {
                            if (cx < -0.0001f || cy < -0.0001f || cz < -0.0001f || cx > 1.0001f || cy > 1.0001f || cz > 1.0001f) {
                                data.addViolation("Scaffold", 3.5);
                                if (data.getViolation("Scaffold") >= 5.0) {
                                    plugin.handleFlag(player, "Scaffold", String.format("out-of-range-cursor (cx=%.4f cy=%.4f cz=%.4f)", Float.valueOf(cx), Float.valueOf(cy), Float.valueOf(cz)), null);
                                    data.reduceViolation("Scaffold", 2.0);
                                }
                            }
                        }
                        data.recordCursor(cx, cy, cz);
                        if (data.getCursorStreak() >= 8 || data.isCursorFixed()) {
                            data.addViolation("Scaffold", 1.8);
                            if (data.getViolation("Scaffold") >= 7.0) {
                                plugin.handleFlag(player, "Scaffold", String.format("fixed-cursor (streak=%d)", data.getCursorStreak()), null);
                                data.reduceViolation("Scaffold", 3.0);
                                data.resetCursorStreak();
                            }
                        }
                    }
                } catch (Throwable throwable) {
                }
                if (anyBlock && !data.hasGroundContact() && !data.isInventoryOpen() && data.getCurrentTick() - data.getLastSwingTick() > 2 && player.getLocation().getPitch() <= 65.0f && data.getNoSwingPlacements() > 0) {
                    data.addViolation("Scaffold", 1.5);
                    if (data.getViolation("Scaffold") > 12.0) {
                        plugin.handleFlag(player, "Scaffold", "no-swing-placement", null);
                        data.reduceViolation("Scaffold", 4.0);
                    }
                } else {
                    data.decayViolation("Scaffold", 0.45);
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.DIG, eventMs, System.currentTimeMillis(), -1);
                if (!worldEnabled) return;
                WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
                DiggingAction action = digging.getAction();
                if (action == DiggingAction.RELEASE_USE_ITEM || action == DiggingAction.DROP_ITEM || action == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                    data.setBlockingShield(false);
                    data.setFallTicks(0);
                }
                if (action == DiggingAction.START_DIGGING || action == DiggingAction.CANCELLED_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
                    data.resetDigState();
                    data.addViolation("AutoclickerPattern", 0.0);
                    data.decayViolation("Autoclicker", 2.0);
                    data.actionQueue.clear();
                    if (plugin.getActionTracker() != null) plugin.getActionTracker().recordBlockDigging(player, eventMs);
                    if (action == DiggingAction.START_DIGGING) {
                        data.startDigging();
                    } else if (action == DiggingAction.FINISHED_DIGGING || action == DiggingAction.CANCELLED_DIGGING) {
                        data.finishDigging();
                    }
                    if (action == DiggingAction.START_DIGGING) {
                        data.setDigLocation(new Location(player.getWorld(), digging.getBlockPosition().getX(), digging.getBlockPosition().getY(), digging.getBlockPosition().getZ()));
                    }
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    WrapperPlayClientClientStatus status = new WrapperPlayClientClientStatus(event);
                    if (status.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
                return;
            }
            if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                data.setUsingItem(false);
                data.setBlockingShield(false);
                data.setFallTicks(0);
                data.setLastHeldChange(eventMs);
                return;
            }
            if (type.equals(PacketType.Play.Client.PLUGIN_MESSAGE)) {
                try {
                    WrapperPlayClientPluginMessage msg = new WrapperPlayClientPluginMessage(event);
                    String channel = msg.getChannelName();
                    byte[] raw = msg.getData();
                    if (channel == null || channel.length() > 64 || raw != null && raw.length > MAX_PLUGIN_MESSAGE_LENGTH) {
                        event.setCancelled(true);
                        data.addViolation("BadPackets", 10.0);
                        return;
                    }
                    if ("minecraft:brand".equals(channel) || "MC|Brand".equals(channel)) {
                        if (raw != null && raw.length == 0) {
                            data.addViolation("BadPackets", 2.0);
                            return;
                        }
                        if (raw != null && raw.length > 64) {
                            data.addViolation("BadPackets", 2.0);
                            if (plugin.getChannelLogger() != null) plugin.getChannelLogger().checkBrand(player, "sent " + raw.length + " bytes as brand");
                            return;
                        }
                        if (raw == null || raw.length <= 0) return;
                        String decoded = plugin.decodeVarintString(raw);
                        if (decoded.isEmpty()) {
                            String fallback = new String(raw, StandardCharsets.UTF_8);
                            decoded = plugin.sanitizeClientString(fallback);
                        }
                        if (decoded.isEmpty()) return;
                        String brand = plugin.sanitizeClientString(decoded);
                        if (brand.isEmpty()) brand = "Vanilla";
                        if (data.getClientBrand() != null && !"Unknown".equals(data.getClientBrand()) && !"Vanilla".equals(data.getClientBrand())) return;
                        data.setClientBrand(brand);
                        if (plugin.getChannelLogger() != null) plugin.getChannelLogger().checkBrand(player, brand);
                        return;
                    }
                    if (!"minecraft:register".equals(channel) && !"REGISTER".equals(channel)) return;
                    if (raw == null) return;
                    if (raw.length <= 0) return;
                    String channels = new String(raw, StandardCharsets.UTF_8);
                    String[] chans = channels.split("\u0000");
                    if (plugin.getChannelLogger() == null) return;
                    plugin.getChannelLogger().checkChannels(player, Arrays.asList(chans));
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.USE_ITEM)) {
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.USE_ITEM, eventMs, System.currentTimeMillis(), -1);
                try {
                    WrapperPlayClientUseItem useItem = new WrapperPlayClientUseItem(event);
                    if (useItem.getSequence() < 0) {
                        event.setCancelled(true);
                        data.addViolation("BadPackets", 10.0);
                        if (data.getViolation("BadPackets") > 10.0) {
                            plugin.handleFlag(player, "BadPackets", "negative-sequence", null);
                            data.reduceViolation("BadPackets", 5.0);
                        }
                    }
                    return;
                } catch (Exception exc) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION)) {
                if (player.getGameMode() != GameMode.CREATIVE) {
                    event.setCancelled(true);
                    data.addViolation("BadPackets", 15.0);
                    if (data.getViolation("BadPackets") > 10.0) {
                        plugin.handleFlag(player, "BadPackets", "creative-action-not-creative", null);
                        data.reduceViolation("BadPackets", 5.0);
                    }
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.CLIENT_SETTINGS)) {
                try {
                    WrapperPlayClientSettings settings = new WrapperPlayClientSettings(event);
                    if (settings.getViewDistance() < 2) {
                        data.addViolation("BadPackets", 5.0);
                        if (data.getViolation("BadPackets") > 10.0) {
                            plugin.handleFlag(player, "BadPackets", String.format("invalid-view-distance (%d)", settings.getViewDistance()), null);
                            data.reduceViolation("BadPackets", 5.0);
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.TAB_COMPLETE)) {
                try {
                    WrapperPlayClientTabComplete complete = new WrapperPlayClientTabComplete(event);
                    String text = complete.getText();
                    int len = text == null ? 0 : text.length();
                    boolean tooLong = len > 256;
                    boolean hasSuspiciousLong = len > 64 && (text.indexOf(' ') == -1 || text.indexOf(' ') >= 64);
                    if (tooLong || hasSuspiciousLong) {
                        event.setCancelled(true);
                        data.addViolation("BadPackets", 10.0);
                        if (data.getViolation("BadPackets") > 10.0) {
                            plugin.handleFlag(player, "BadPackets", String.format("invalid-tab-complete (len=%d)", len), null);
                            data.reduceViolation("BadPackets", 5.0);
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.SELECT_BUNDLE_ITEM)) {
                try {
                    WrapperPlayClientSelectBundleItem bundle = new WrapperPlayClientSelectBundleItem(event);
                    if (bundle.getSelectedItemIndex() < -1) {
                        event.setCancelled(true);
                        data.addViolation("BadPackets", 10.0);
                        if (data.getViolation("BadPackets") > 10.0) {
                            plugin.handleFlag(player, "BadPackets", String.format("invalid-bundle-slot (%d)", bundle.getSelectedItemIndex()), null);
                            data.reduceViolation("BadPackets", 5.0);
                        }
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
            if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                data.getPacketTimeline().record(PacketCorrelationTimeline.Kind.WINDOW_CLICK, eventMs, System.currentTimeMillis(), -1);
                try {
                    WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(event);
                    int windowId = click.getWindowId();
                    int button = click.getButton();
                    int slot = click.getSlot();
                    WrapperPlayClientClickWindow.WindowClickType clickType = click.getWindowClickType();
                    boolean badMode = clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE || clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP;
                    boolean badSlot = windowId >= 0 && badMode && button < 0;
                    boolean badDrop = windowId >= 0 && clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP && slot < 0;
                    if (badSlot || badDrop) {
                        event.setCancelled(true);
                        data.addViolation("BadPackets", 10.0);
                        if (data.getViolation("BadPackets") > 10.0) {
                            plugin.handleFlag(player, "BadPackets", String.format("invalid-click (button=%d slot=%d)", button, slot), null);
                            data.reduceViolation("BadPackets", 5.0);
                        }
                    }
                } catch (Exception ignored) {
                }
                data.setInventoryOpen(true);
                data.setLastClickTime(eventMs);
            }
        } catch (Throwable e) {
            reportError(e, "PacketEvents_Receive");
        }
    }

    public void onPacketSend(PacketSendEvent event) {
        if (!enabled) {
            return;
        }
        try {
            Object playerObj;
            if (!plugin.anticheatEnabled) {
                return;
            }
            if (!((playerObj = event.getPlayer()) instanceof Player)) {
                return;
            }
            Player player = (Player) playerObj;
            if (plugin.hasBypassPermission(player)) return;
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            if (event.getPacketType().equals(PacketType.Play.Server.PING)) {
                // Every ping sent, whoever sent it: a pong answering none of them is forged.
                data.recordTransactionSent(new WrapperPlayServerPing(event).getId());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                WrapperPlayServerWindowConfirmation confirm = new WrapperPlayServerWindowConfirmation(event);
                data.setWindowConfirmSent(confirm.getActionId());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage pluginMessage = new WrapperPlayServerPluginMessage(event);
                String channel = pluginMessage.getChannelName();
                if ("minecraft:register".equals(channel) || "REGISTER".equals(channel)) {
                    byte[] original = pluginMessage.getData();
                    if (original != null) {
                        byte[] filtered = PacketListenerImpl.filterBrandChannels(original);
                        pluginMessage.setData(filtered);
                    }
                }
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_METADATA)) {
                applyHpIndicator(event, player);
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport teleport = new WrapperPlayServerEntityTeleport(event);
                if (teleport.getEntityId() == player.getEntityId()) {
                    data.resetTracking();
                    int pingId = (int)(Math.random() * 30000.0) + 1000;
                    data.setPendingTeleport(new Location(player.getWorld(), teleport.getPosition().getX(), teleport.getPosition().getY(), teleport.getPosition().getZ()), pingId);
                    WrapperPlayServerPing ping = new WrapperPlayServerPing(pingId);
                    PacketEvents.getAPI().getPlayerManager().sendPacket(player, ping);
                }
                data.updateEntityPosition(teleport.getEntityId(), teleport.getPosition().getX(), teleport.getPosition().getY(), teleport.getPosition().getZ(), teleport.getYaw(), teleport.getPitch());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_ENTITY)) {
                WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(event);
                data.updateEntityPosition(spawn.getEntityId(), spawn.getPosition().getX(), spawn.getPosition().getY(), spawn.getPosition().getZ(), spawn.getYaw(), spawn.getPitch());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_LIVING_ENTITY)) {
                WrapperPlayServerSpawnLivingEntity spawn = new WrapperPlayServerSpawnLivingEntity(event);
                data.updateEntityPosition(spawn.getEntityId(), spawn.getPosition().getX(), spawn.getPosition().getY(), spawn.getPosition().getZ(), spawn.getYaw(), spawn.getPitch());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(event);
                PositionSnapshot snapshot = data.getPositionSnapshot(move.getEntityId());
                int entityId = move.getEntityId();
                if (snapshot != null) {
                    data.updateEntityCoordinates(entityId, snapshot.getPosX() + move.getDeltaX(), snapshot.getPosY() + move.getDeltaY(), snapshot.getPosZ() + move.getDeltaZ());
                }
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation move = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                PositionSnapshot snapshot = data.getPositionSnapshot(move.getEntityId());
                int entityId = move.getEntityId();
                if (snapshot != null) {
                    data.updateEntityPosition(entityId, snapshot.getPosX() + move.getDeltaX(), snapshot.getPosY() + move.getDeltaY(), snapshot.getPosZ() + move.getDeltaZ(), move.getYaw(), move.getPitch());
                }
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                WrapperPlayServerEntityRotation rot = new WrapperPlayServerEntityRotation(event);
                PositionSnapshot snapshot = data.getPositionSnapshot(rot.getEntityId());
                if (snapshot != null) {
                    snapshot.setYaw(rot.getYaw());
                    snapshot.setPitch(rot.getPitch());
                }
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                WrapperPlayServerEntityVelocity velocity = new WrapperPlayServerEntityVelocity(event);
                if (velocity.getEntityId() == player.getEntityId()) {
                    Vector3d v = velocity.getVelocity();
                    Vector vec = new Vector(v.getX(), v.getY(), v.getZ());
                    if (data.checkVelocityKnown(vec)) return;
                    int vId = ThreadLocalRandom.current().nextInt(1000, 30000);
                    int vIdMax = ThreadLocalRandom.current().nextInt(30000, 60000);
                    data.setVelocityTimers(vec, vId, vIdMax, false);
                    PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(vId));
                    PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(vIdMax));
                    data.recordVelocity(vec);
                }
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.CHUNK_DATA)) {
                WrapperPlayServerChunkData packet = new WrapperPlayServerChunkData(event);
                int chunkX = packet.getColumn().getX();
                int chunkZ = packet.getColumn().getZ();
                UUID worldUid = player.getWorld().getUID();
                UUID playerUuid = player.getUniqueId();
                BlockDataKey key = new BlockDataKey(playerUuid, worldUid, chunkX, chunkZ);
                boolean need = BlockDataCache.getInstance().get(playerUuid, worldUid, chunkX, chunkZ) == null && pendingChunkKeys.add(key);
                int minY = player.getWorld().getMinHeight();
                BaseChunk[] chunks = need ? packet.getColumn().getChunks() : null;
                if (need) {
                    chunkExecutor.execute(() -> {
                        try {
                            if (BlockDataCache.getInstance().get(playerUuid, worldUid, chunkX, chunkZ) != null) return;
                            ChunkColumn column = new ChunkColumn();
                            for (int s = 0; s < chunks.length; ++s) {
                                BaseChunk section = chunks[s];
                                if (section == null) continue;
                                int baseY = (s << 4) + minY;
                                for (int x = 0; x < 16; ++x) {
                                    int wx = (chunkX << 4) + x;
                                    for (int z = 0; z < 16; ++z) {
                                        int wz = (chunkZ << 4) + z;
                                        for (int y = 0; y < 16; ++y) {
                                            int stateId = BlockMaterialCache.stateToId(section.get(x, y, z).getGlobalId());
                                            if (stateId == 0 || stateId == BlockMaterialCache.toId(Material.AIR)) continue;
                                            column.setBlockId(wx, baseY + y, wz, stateId);
                                        }
                                    }
                                }
                            }
                            BlockDataCache.getInstance().store(playerUuid, worldUid, chunkX, chunkZ, column);
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[WorldCache] Failed to build chunk " + key + ": " + t.getMessage());
                        } finally {
                            pendingChunkKeys.remove(key);
                        }
                    });
                }
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.BLOCK_CHANGE)) {
                WrapperPlayServerBlockChange change = new WrapperPlayServerBlockChange(event);
                Vector3i loc = change.getBlockPosition();
                BlockDataCache.getInstance().update(player.getUniqueId(), player.getWorld().getUID(), loc.getX(), loc.getY(), loc.getZ(), BlockMaterialCache.stateToId(change.getBlockId()));
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.MULTI_BLOCK_CHANGE)) {
                WrapperPlayServerMultiBlockChange change = new WrapperPlayServerMultiBlockChange(event);
                UUID worldUid = player.getWorld().getUID();
                for (WrapperPlayServerMultiBlockChange.EncodedBlock eb : change.getBlocks()) {
                    BlockDataCache.getInstance().update(player.getUniqueId(), worldUid, eb.getX(), eb.getY(), eb.getZ(), BlockMaterialCache.stateToId(eb.getBlockId()));
                }
            }
        } catch (Throwable e) {
            reportError(e, "PacketEvents_Send");
        }
    }

    private void reportError(Throwable throwable, String context) {
        if (isClosedFileSystemError(throwable)) {
            enabled = false;
            plugin.disablePacketPipeline("");
            return;
        }
        plugin.reportError(throwable, context);
    }

    private boolean isClosedFileSystemError(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("zip file closed")
                    || normalized.contains("zipfilesystem closed")
                    || normalized.contains("jar file closed")) {
                return true;
            }
        }
        return false;
    }

    /** Keeps only vanilla, bungeecord and REGISTER entries of a register payload. */
    private static byte[] filterBrandChannels(byte[] original) {
        String raw = new String(original, StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        for (String channel : raw.split("\u0000")) {
            if (!channel.startsWith("minecraft:") && !channel.startsWith("bungeecord:") && !channel.equals("REGISTER")) continue;
            if (!result.isEmpty()) {
                result.append('\u0000');
            }
            result.append(channel);
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void applyHpIndicator(PacketSendEvent event, Player receiver) {
        Player target;
        if (!plugin.getConfig().getBoolean("protections.hp-indicator.enabled", true)) {
            return;
        }
        WrapperPlayServerEntityMetadata meta = new WrapperPlayServerEntityMetadata(event);
        List<EntityData> allData = meta.getEntityMetadata();
        if (allData == null || allData.isEmpty()) {
            return;
        }
        boolean hasHealth = false;
        for (EntityData entry : allData) {
            if (entry == null || entry.getIndex() != 9 || entry.getType() != EntityDataTypes.FLOAT) continue;
            hasHealth = true;
            break;
        }
        if (!hasHealth) {
            return;
        }
        if ((target = this.findPlayerByEntityId(meta.getEntityId())) == null || target.getEntityId() == receiver.getEntityId()) {
            return;
        }
        float fakeHealth = (float)Math.max(1.0, Math.min(20.0, this.plugin.getConfig().getDouble("protections.hp-indicator.fake-health", 20.0)));
        boolean changed = false;
        ArrayList<EntityData> out = new ArrayList<EntityData>(allData.size());
        for (EntityData entry : allData) {
            if (entry != null && entry.getIndex() == 9 && entry.getType() == EntityDataTypes.FLOAT
                    && !(entry.getValue() instanceof Float && (Float) entry.getValue() <= 0f)) {
                out.add(new EntityData(entry.getIndex(), entry.getType(), Float.valueOf(fakeHealth)));
                changed = true;
                continue;
            }
            out.add(entry);
        }
        if (changed) {
            meta.setEntityMetadata(out);
        }
    }

    private Player findPlayerByEntityId(int entityId) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getEntityId() != entityId) continue;
            return other;
        }
        return null;
    }

    public void forgetPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        brandByUuid.remove(playerUuid);
        brandTimestamps.remove(playerUuid);
        if (duplicateGuard != null) {
            duplicateGuard.forgetPlayer(playerUuid);
        }
    }
}
