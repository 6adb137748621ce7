/*
 * Scores jump timing on move events to spot automated bunny-hopping. Each move passes a chain of
 * exemptions, then counts either as standing, which clears the per-player airborne flag and decays
 * the score, or, if the vertical rise fits a jump, as a takeoff. A takeoff is timed against the
 * last hop time in PlayerData. Very short gaps, and gaps in a narrow regular band, add violation
 * and timed score, and enough of either in a row calls the plugin's flag handler. The airborne
 * flag lets only the first rising move after landing count as a jump.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class AutoJumpCheck implements Listener {

    private final Main plugin;
    /**
     * Gaps between takeoffs shorter than this count as rapid; it is also the lower bound for
     * extending a hop streak.
     */
    private static final long FAST_JUMP_MS = 120L;
    /**
     * Takeoffs 280 to 420 ms apart, both bounds included, count as a suspiciously regular hop.
     */
    private static final long HOP_MIN_MS = 280L;
    private static final long HOP_MAX_MS = 420L;
    /**
     * A hop streak is reset when the gap since the last hop exceeds this, either at takeoff or
     * while standing.
     */
    private static final long RESET_MS = 900L;
    /**
     * Per-player flag set at each counted takeoff and cleared on a standing move; a jump is only
     * counted while it is false.
     */
    private final Map<UUID, Boolean> airborne = new ConcurrentHashMap<>();
    /**
     * Consecutive rapid and regular takeoffs per player; each run is cleared or lowered when its
     * pattern breaks or after a flag.
     */
    private final Map<UUID, Integer> rapidCount = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> perfectCount = new ConcurrentHashMap<>();

    public AutoJumpCheck(Main plugin) { this.plugin = plugin; }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "autojump")) return;
        if (event.getTo() == null) return;

        Player player = event.getPlayer();
        // Players with the bypass permission, flying, or allowed to fly are not scored.
        if (player.hasPermission("novaac.bypass") || player.isFlying() || player.getAllowFlight()) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (data.isTeleporting() || data.hasRecentTeleport() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() || player.isRiptiding()) return;
        // Scoring runs only when the tick counter is at least 40 past the last recorded ground
        // tick.
        if (data.getTickCount() - data.getLastGroundTick() < 40) return;
        if (System.currentTimeMillis() - data.getLastHitTime() < 500) return;
        if (BlockClassifier.intersectsCobweb(event.getFrom()) || BlockClassifier.intersectsCobweb(event.getTo())) return;

        UUID id = player.getUniqueId();
        // isInLiquid reports solid non-fluid blocks at or under either position, and any such hit
        // is treated as ground.
        boolean inFluid = isInLiquid(event.getFrom()) || isInLiquid(event.getTo());
        boolean onGround = inFluid || player.isOnGround();

        // Standing or descending moves (a rise of at most 0.02) end the airborne state and decay
        // the score; a streak idle for over 900 ms is reset here.
        if (onGround && event.getTo().getY() <= event.getFrom().getY() + 0.02) {
            airborne.put(id, false);
            data.decayViolation("AutoJump", 0.08);
            if (data.getLastHopTime() > 0 && System.currentTimeMillis() - data.getLastHopTime() > RESET_MS) {
                data.resetHop();
            }
            return;
        }

        double rise = event.getTo().getY() - event.getFrom().getY();
        int jumpLevel = 0;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpLevel = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
        }
        // The accepted rise per move grows by 0.10 per Jump Boost level: with none it is 0.34 to
        // 0.55, and with Jump Boost II (amplifier 1, level 2) it is 0.54 to 0.75.
        double maxJumpRise = 0.50 + (jumpLevel * 0.10);
        double minJumpRise = 0.34 + (jumpLevel * 0.10);
        if (rise < minJumpRise || rise > maxJumpRise + 0.05) return;

        boolean wasInAir = airborne.getOrDefault(id, false);
        // A takeoff needs the player not already marked airborne, and either grounded or with a
        // landing recorded in PlayerData; other rising moves only decay the score.
        boolean landedForHop = onGround || data.hasPendingLanding() || data.getLandingCount() > 0;
        boolean isJump = !wasInAir && landedForHop;
        if (!isJump) {
            data.decayViolation("AutoJump", 0.20);
            return;
        }
        airborne.put(id, true);

        long now = System.currentTimeMillis();
        long lastHop = data.getLastHopTime();
        // The first takeoff has no previous hop, so it only stores the time.
        if (lastHop > 0) {
            long dt = now - lastHop;
            if (dt < FAST_JUMP_MS) {
                int rc = rapidCount.merge(id, 1, Integer::sum);
                data.addViolation("AutoJump", 0.55);
                data.addTimedScore("auto-jump", 1.0, now);
                // Example: takeoffs at 0, 100, 200 and 300 ms give three rapid gaps; if the score
                // is then above 8 a flag follows, the score drops by 3 and the run restarts.
                if (rc >= 3 && data.getViolation("AutoJump") > 8) {
                    plugin.handleFlag(player, "AutoJump", "rapid jump cadence (" + dt + "ms)", event);
                    data.reduceViolation("AutoJump", 3);
                    rapidCount.put(id, 0);
                }
            } else if (dt >= HOP_MIN_MS && dt <= HOP_MAX_MS) {
                int pc = perfectCount.merge(id, 1, Integer::sum);
                rapidCount.put(id, 0);
                data.addViolation("AutoJump", 0.35);
                data.addTimedScore("auto-jump", 0.6, now);
                // After a regular-interval flag the count restarts at 3, so five more regular
                // takeoffs in a row can flag again.
                if (pc >= 8 && data.getViolation("AutoJump") > 6) {
                    plugin.handleFlag(player, "AutoJump", String.format("perfect hop interval (%dms x%d)", dt, pc), event);
                    data.reduceViolation("AutoJump", 2.5);
                    perfectCount.put(id, 3);
                }
            } else {
                // Gaps of 120 to 279 ms, or above 420 ms, break both runs.
                rapidCount.put(id, 0);
                perfectCount.put(id, 0);
                data.decayViolation("AutoJump", 0.4);
            }
            // Gaps of 120 to 900 ms extend the hop streak; shorter or longer gaps reset it.
            if (dt >= FAST_JUMP_MS && dt <= RESET_MS) data.recordHop();
            else data.resetHop();
        }
        data.setLastHopTime(now);
    }

    // true when the block below or at the location is solid and not a fluid
    private boolean isInLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        Material at = loc.getBlock().getType();
        boolean belowLiquid = below.name().contains("WATER") || below.name().contains("LAVA");
        boolean atLiquid = at.name().contains("WATER") || at.name().contains("LAVA");
        return (below.isSolid() && !belowLiquid) || (at.isSolid() && !atLiquid);
    }
}
