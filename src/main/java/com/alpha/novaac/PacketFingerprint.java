/*
 * Routes incoming packet events for each player into a PacketHistory keyed by UUID. After each
 * recorded packet it runs every registered PacketCheck against that history. Histories are created
 * lazily in a concurrent map and are dropped only by removePlayer() or clear(). Block-digging
 * packets are stored without running checks and purge the stored ANIMATION entries.
 * isOnSolidGround() is a separate helper that probes four blocks around the player.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Advanced packet-level client detection system
 * Analyzes packet timing, sequences, and patterns to identify specific clients
 */
public class PacketFingerprint {
    private final Main plugin;
    private final Map<UUID, PacketHistory> playerHistories;
    
    /**
     * Shared by every instance and filled once by the static block; the checks run in this order
     * on each packet.
     */
    private static final List<PacketCheck> checks = new ArrayList<>();
    
    static {
        checks.add(new WurstKillAuraCheck());
        checks.add(new ScaffoldSnapCheck());
        checks.add(new AutoclickerCheck());
        checks.add(new BlinkCheck());
        checks.add(new GenericAuraCheck());
        checks.add(new VelocityCheck());
    }
    
    public PacketFingerprint(Main plugin) {
        this.plugin = plugin;
        this.playerHistories = new ConcurrentHashMap<>();
    }
    
    public void recordPacket(Player player, PacketType type, long timestamp) {
        UUID uuid = player.getUniqueId();
        // The first packet for a UUID creates its history.
        PacketHistory history = playerHistories.computeIfAbsent(uuid, k -> new PacketHistory());
        
        history.add(type, timestamp);
        
        // Checks run on the calling thread after the packet is stored, so each check sees the
        // packet just added.
        runChecks(player, history);
    }
    
    public void recordAnimation(Player player, long timestamp) {
        recordPacket(player, PacketType.ANIMATION, timestamp);
    }
    
    public void recordInteract(Player player, long timestamp) {
        recordPacket(player, PacketType.INTERACT, timestamp);
    }
    
    public void recordPosition(Player player, long timestamp) {
        // Positions sent on the ground are logged as POSITION and airborne ones as POSITION_LOOK,
        // whatever the packet actually carried.
        PacketType type = player.isOnGround() ? PacketType.POSITION : PacketType.POSITION_LOOK;
        recordPacket(player, type, timestamp);
    }
    
    public void recordBlockPlace(Player player, long timestamp) {
        recordPacket(player, PacketType.BLOCK_PLACE, timestamp);
    }

    public void recordBlockDigging(Player player, long timestamp) {
        UUID uuid = player.getUniqueId();
        PacketHistory history = playerHistories.computeIfAbsent(uuid, k -> new PacketHistory());
        history.add(PacketType.BLOCK_DIGGING, timestamp);
        // Every stored ANIMATION is removed so that digging swings are not later paired with
        // interacts; no checks run on this path.
        history.removeOfType(PacketType.ANIMATION);
    }

    public void recordEntityAction(Player player, long timestamp) {
        recordPacket(player, PacketType.ENTITY_ACTION, timestamp);
    }
    
    private void runChecks(Player player, PacketHistory history) {
        PlayerData data = plugin.getPlayerData(player);
        // Players with no data, or marked exempt, are skipped, but the packet stays in their
        // history.
        if (data == null || data.isExempt()) return;
        
        for (PacketCheck check : checks) {
            check.check(plugin, player, data, history);
        }
    }
    
    public void removePlayer(UUID uuid) {
        playerHistories.remove(uuid);
    }
    
    public void clear() {
        playerHistories.clear();
    }

    // True when the blocks on all four sides, half a block above the feet, are solid
    static boolean isOnSolidGround(Player player) {
        if (player == null) return false;
        Location loc = player.getLocation();
        double footX = 0.35;
        double footZ = 0.35;
        // add() changes the Location it is called on, so each probe starts from its own clone of
        // loc.
        Location minusZ = loc.clone().add(0, 0.5, -footZ);
        Location plusZ = loc.clone().add(0, 0.5, footZ);
        Location plusX = loc.clone().add(footX, 0.5, 0);
        Location minusX = loc.clone().add(-footX, 0.5, 0);
        return isSolidBlock(minusZ) && isSolidBlock(plusZ) && isSolidBlock(plusX) && isSolidBlock(minusX);
    }

    private static boolean isSolidBlock(Location loc) {
        if (loc == null || loc.getBlock() == null) return false;
        return loc.getBlock().getType().isSolid();
    }

    enum PacketType {
        ANIMATION,
        INTERACT,
        POSITION,
        POSITION_LOOK,
        BLOCK_PLACE,
        BLOCK_DIGGING,
        ENTITY_ACTION,
        OTHER
    }
    
}
