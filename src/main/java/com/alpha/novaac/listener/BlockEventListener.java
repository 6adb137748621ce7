/*
 * Scores each survival-mode block placement with a series of buffered checks. Each check keeps a
 * per-player buffer, and an alert is raised through main.sendAlert when the buffer passes its
 * limit. After an alert the buffer is set to a lower value, not zero, so repeat offences alert
 * sooner. FastPlace and Spider run only when an earlier placement time is stored, and they read
 * the delay before this placement is recorded. One eye-to-block-centre distance feeds the reach,
 * BlockReach, ImpossiblePlace and LiquidAirplace checks, and checks 3 to 7 all add to the single
 * shared "Scaffold" buffer.
 */
package com.alpha.novaac.listener;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class BlockEventListener implements Listener {
  private final Main main;

  public BlockEventListener(Main main) {
    this.main = main;
  }

  @EventHandler
  public void onBlockPlace(BlockPlaceEvent e) {
    // The method returns here while the anticheat is off or the player is not in survival, so no
    // placement is recorded in those cases either.
    if (!main.anticheatEnabled)
      return;
    Player p = e.getPlayer();
    if (p.getGameMode() != GameMode.SURVIVAL)
      return;

    PlayerData data = main.getData(p);
    if (data == null)
      return;

    long now = System.currentTimeMillis();
    long lastPlace = data.getLastBlockPlace();

    // A stored time of zero means there is no earlier placement, so the first placement skips both
    // delay-based checks and goes straight to being recorded below.
    if (lastPlace != 0) {
      long delay = now - lastPlace;

      // ==========================================
      // 1. FastPlace Check
      // ==========================================
      if (main.isCheckEnabled("block", "fastplace")) {
        // The allowed gap is 85 ms plus a tenth of the ping. For example, ping 200 gives 105 ms,
        // and ping 1000 would give 185 but is clamped to 180.
        int ping = data.getPing();
        // Threshold grows with ping
        int threshold = 85 + (ping / 10);
        threshold = Math.min(threshold, 180); // Cap max tolerance

        // Fast places add 0.5 and normal places remove 0.8, so the buffer climbs toward 25 only
        // while fast places clearly outnumber normal ones.
        if (delay < threshold) {
          data.incrementBuffer("FastPlace", 0.5);
          if (data.getBuffer("FastPlace") > 25.0) {
            main.sendAlert(p, "FastPlace", delay + "ms (threshold: " + threshold + "ms)", e);
          }
        } else {
          // Slowly reward normal speeds
          data.decrementBuffer("FastPlace", 0.8);
        }
      }

      // ==========================================
      // 2. Spider Check (Verticality Context)
      // ==========================================
      Location blockLoc = e.getBlock().getLocation();
      Location playerLoc = p.getLocation();

      // targetBelow holds when the block sits more than half a block under the feet, e.g. feet at
      // y=70.0 and block at y=69.0. Together with upward motion, more than 8 air ticks and a gap
      // under 85 ms, this marks rapid placing while rising.
      boolean targetBelow = blockLoc.getY() < playerLoc.getY() - 0.5;
      boolean movingUp = data.getLastYMotion() > 0;

      if (targetBelow && movingUp && data.getAirTicks() > 8 && delay < 85 && !data.isMovementExempt()) {
        data.incrementBuffer("Spider", 1.5);
        if (data.getBuffer("Spider") > 8.0) {
          main.sendAlert(p, "Spider", "fastplace-climb", e);
          // From 3.0, four more matching places at +1.5 each (9.0) are needed to pass 8.0 again,
          // since three only reach 7.5.
          data.setBuffer("Spider", 3.0);
        }
      } else {
        data.decrementBuffer("Spider", 0.1);
      }
    }

    // A new Location is taken here because the earlier blockLoc exists only inside the timing
    // block. This one is recorded and is then shifted to the block centre by the distance step
    // below.
    Location blockLoc = e.getBlock().getLocation();
    data.updateBlockPlace(blockLoc);

    // Update block cache (on place)
    data.updateBlockCache(blockLoc, e.getBlock().getType(), e.getBlock().getType().isSolid(),
        e.getBlock().isLiquid(), isClimbableMaterial(e.getBlock().getType()));

    // --- SCAFFOLD: Multi-Layer Detection ---

    // 3. Reach Check (Buffered)
    Location eye = p.getEyeLocation();
    // Moves blockLoc to the block center, which the rotation check below also uses
    double distance = eye.distance(blockLoc.add(0.5, 0.5, 0.5));

    // Buffer scaled by last horizontal movement
    double baseRange = 0.4 + data.getLastHorizontalDistance() * 0.5;

    // Add input lag buffer for mobile
    if (data.isMobile()) {
      baseRange += 0.8;
    }

    // For example, a horizontal movement of 0.3 gives baseRange 0.55 and a limit of 5.75, and the
    // mobile allowance raises the same case to 6.55.
    double maxPlaceRange = baseRange + 5.2;

    if (distance > maxPlaceRange) {
      data.incrementBuffer("Scaffold", 2.0);
      if (data.getBuffer("Scaffold") > 5.0) {
        main.sendAlert(p, "Scaffold", String.format("reach (%.2f > %.1f)", distance, maxPlaceRange), e);
        data.setBuffer("Scaffold", 2.0);
      }
    }

    // 4. Rotation vs Target Check (Buffered)
    Vector dir = eye.getDirection();
    // blockLoc was already moved to the block centre by add, so dot is the cosine between the look
    // direction and the block. A value below 0.75 means the look is more than about 41 degrees off
    // the block.
    Vector targetVec = blockLoc.toVector().subtract(eye.toVector()).normalize();
    double dot = dir.dot(targetVec);

    if (dot < 0.75 && eye.getPitch() < 75) {
      data.incrementBuffer("Scaffold", 2.0);
      if (data.getBuffer("Scaffold") > 5.0) {
        main.sendAlert(p, "Scaffold", String.format("posture-miss (dot=%.2f)", dot), e);
        data.setBuffer("Scaffold", 2.0);
      }
    }

    // 5. Pitch Lock / Specific Pitch Detection (Buffered)
    float pitch = eye.getPitch();
    if (pitch > 70 && pitch < 90) {
      // Only pitches within 0.01 of one of these three fixed values count. Any other pitch between
      // 70 and 90 leaves the buffer unchanged.
      if (Math.abs(pitch - 79.5) < 0.01 || Math.abs(pitch - 82.5) < 0.01 || Math.abs(pitch - 75.0) < 0.01) {
        data.incrementBuffer("Scaffold", 1.5);
        if (data.getBuffer("Scaffold") > 4.0) {
          main.sendAlert(p, "Scaffold", "pitch-snap (" + String.format("%.2f", pitch) + ")", e);
          data.setBuffer("Scaffold", 1.0);
        }
      }
    }

    // 6. Rotation Smoothness (Set Interpolation) - Buffered
    List<Float> yaws = data.getYawHistory();
    // This needs at least three yaw samples and a scaffold streak above 2. Only the first two
    // samples are compared, and the view must also aim almost straight at the block (dot above
    // 0.9).
    if (yaws.size() >= 3 && data.getScaffoldConsecutive() > 2) {
      float deltaYaw = Math.abs(yaws.get(0) - yaws.get(1));
      if (deltaYaw < 0.001 && dot > 0.9) {
        data.incrementBuffer("Scaffold", 0.5); // Slower build for statistical check
        if (data.getBuffer("Scaffold") > 8.0) {
          main.sendAlert(p, "Scaffold", "locked-rotation", e);
          data.setBuffer("Scaffold", 4.0);
        }
      }
    }

    // 7. Consistency Check (Variance) - Buffered
    List<Long> intervals = data.getPlaceIntervals();
    // Population variance of the stored intervals. For example, 100, 101, 100, 101, 100 ms gives
    // an average of 100.4 and a variance of 0.24, which adds 1.2 to the Scaffold buffer.
    if (intervals.size() >= 5) {
      double avg = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
      double variance = 0;
      for (Long l : intervals) {
        variance += Math.pow(l - avg, 2);
      }
      variance /= intervals.size();

      if (variance < 2.0 && avg < 300) {
        data.incrementBuffer("Scaffold", 1.2);
        if (data.getBuffer("Scaffold") > 6.0) {
          main.sendAlert(p, "Scaffold", String.format("constant-delay (var=%.1f)", variance), e);
          data.setBuffer("Scaffold", 2.0);
        }
      }
    }

    // ==========================================
    // 8. BlockReach Check (Server-Side)
    // ==========================================
    if (main.isCheckEnabled("block", "blockreach") && !data.isMobile()) {
      double reachLimit = 5.0 + (data.isMobile() ? 1.0 : 0.0);
      if (distance > reachLimit && !data.isVelocityExempt()) {
        data.incrementBuffer("BlockReach", 2.0);
        // At +2.0 per over-reach, two in a row from an empty buffer pass 3.0. After an alert, the
        // reset to 1.5 lets the next single over-reach (3.5) alert again.
        if (data.getBuffer("BlockReach") > 3.0) {
          main.sendAlert(p, "BlockReach", String.format("dist=%.2f max=%.1f", distance, reachLimit), e);
          data.setBuffer("BlockReach", 1.5);
        }
      } else {
        data.decrementBuffer("BlockReach", 0.2);
      }
    }

    // ==========================================
    // 9. TowerBuild Check
    // Detects fast vertical block stacking while moving upward in air.
    // ==========================================
    if (main.isCheckEnabled("block", "towerbuild")) {
      // True only when the placed block occupies the cell directly beneath the block at the
      // player's feet.
      boolean placingBelow = e.getBlock().getLocation()
          .equals(p.getLocation().getBlock().getRelative(BlockFace.DOWN).getLocation());
      // Upward velocity from the last recorded motion
      boolean isMovingUpRapidly = data.getLastMotion() != null && data.getLastMotion().getY() > 0.3;
      // All three conditions must hold: the block goes under the feet cell, upward motion exceeds
      // 0.3, and the player has at least one air tick. The null check on lastMotion also guards
      // the getY call in the alert text, since that call runs only when isMovingUpRapidly is true.
      if (placingBelow && isMovingUpRapidly && data.getAirTicks() > 0) {
        data.incrementBuffer("TowerBuild", 2.5);
        if (data.getBuffer("TowerBuild") > 8.0) {
          main.sendAlert(p, "TowerBuild", String.format("pillar (yVel=%.3f air=%d)", data.getLastMotion().getY(), data.getAirTicks()),
              e);
          data.setBuffer("TowerBuild", 4.0);
        }
      } else {
        data.decrementBuffer("TowerBuild", 0.4);
      }
    }

    // ==========================================
    // 10. ImpossiblePlace Check
    // Validates the placed block is the result of a real ray-trace hit.
    // ==========================================
    if (main.isCheckEnabled("block", "impossibleplace") && !data.isMobile()) {
      Location eyeLoc = p.getEyeLocation();
      // The trace reaches up to 6 blocks along the view and ignores fluids and passable blocks. A
      // hit counts as valid when it lands on the placed block or on the block it was placed
      // against.
      RayTraceResult ray = p.getWorld().rayTraceBlocks(
          eyeLoc, eyeLoc.getDirection(), 6.0,
          FluidCollisionMode.NEVER, true);
      boolean validHit = false;
      if (ray != null && ray.getHitBlock() != null) {
        Location targetBlock = ray.getHitBlock().getLocation();
        Location placedLoc = e.getBlock().getLocation();
        Location againstLoc = e.getBlockAgainst().getLocation();
        validHit = targetBlock.equals(placedLoc) || targetBlock.equals(againstLoc);
      }
      // Placements within 2.5 blocks of the eye are never flagged here, even without a valid hit.
      // A null trace leaves validHit false.
      if (!validHit && distance > 2.5) {
        data.incrementBuffer("ImpossiblePlace", 2.0);
        if (data.getBuffer("ImpossiblePlace") > 7.0) {
          main.sendAlert(p, "ImpossiblePlace", String.format("no-los (dist=%.2f)", distance), e);
          data.setBuffer("ImpossiblePlace", 3.0);
        }
      } else {
        data.decrementBuffer("ImpossiblePlace", 0.4);
      }
    }

    // ==========================================
    // 11. LiquidAirplace Check
    // Flags placing a block on a liquid surface without a solid support
    // ==========================================
    if (main.isCheckEnabled("block", "liquidairplace") && !data.isMobile()) {
      Block against = e.getBlockAgainst();
      // Only placements against a liquid are examined. The six face neighbours of the new block
      // are then scanned for a solid, non-liquid block, and the scan stops at the first one found.
      if (against.isLiquid()) {
        // Check if there's any solid block adjacent to the placed position
        boolean hasSolidNeighbor = false;
        for (BlockFace face : new BlockFace[] {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
            BlockFace.WEST, BlockFace.UP, BlockFace.DOWN }) {
          Block neighbor = e.getBlock().getRelative(face);
          if (neighbor.getType().isSolid() && !neighbor.isLiquid()) {
            hasSolidNeighbor = true;
            break;
          }
        }
        if (!hasSolidNeighbor) {
          data.incrementBuffer("LiquidAirplace", 3.0);
          // At +3.0 per place, the second unsupported liquid placement in a row (6.0) alerts, and
          // the reset to 2.0 lets the next one (5.0) alert again.
          if (data.getBuffer("LiquidAirplace") > 4.0) {
            main.sendAlert(p, "LiquidAirplace", String.format("against=%s dist=%.2f", against.getType().name(), distance), e);
            data.setBuffer("LiquidAirplace", 2.0);
          }
        } else {
          data.decrementBuffer("LiquidAirplace", 0.5);
        }
      } else {
        data.decrementBuffer("LiquidAirplace", 0.2);
      }
    }
  }

  /**
   * Matching is by substring of the material's enum name, so any material whose name contains one
   * of these fragments counts as climbable, not only an exact name.
   */
  private boolean isClimbableMaterial(Material m) {
    String name = m.name();
    return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD") || name.contains("WEEPING")
        || name.contains("TWISTING");
  }
}
