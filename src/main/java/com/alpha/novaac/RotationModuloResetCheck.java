/*
 * Detects a turn of at least 100 degrees followed, within 400 ms, by a return to within 6 degrees
 * of the yaw held before the turn. checkRotationReset runs per rotation and runCheck does nothing.
 * Without a baseline, a large turn within 400 ms of the last rotation time records one; with a
 * baseline, a close revert scores and clears it, while an expired window or a streak mismatch
 * clears it without scoring. Exempt, bypassing and teleporting players are skipped.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RotationModuloResetCheck extends Check {
   private static final long RESET_WINDOW_MS = 400L;
   private static final long REVERT_WINDOW_MS = 400L;
   private static final double LARGE_TURN_DEG = 100.0;
   private static final double MAX_REVERT_DEG = 6.0;

   @Override
   public void runCheck(Player player, PlayerData data, Object event) {
   }

   public void checkRotationReset(Player player, PlayerData data, float lastYaw, float currentYaw, long ts) {
      if (data != null) {
         if (!data.isExempt() && !data.hasBypass()) {
            if (!data.isTeleporting() && !data.hasRecentTeleport()) {
               if (data.hasRotationBaseline()) {
                  long dt = ts - data.getRotationBaselineTime();
                  // The revert is only tested while the streak equals the count stored alongside
                  // the baseline.
                  boolean match = data.getRotationStreak() == data.getRotationCount();
                  if (match && dt <= REVERT_WINDOW_MS) {
                     double yawOffset = Math.abs(Statistics.normalizeAngle(currentYaw - data.getBaselineYaw()));
                     // A revert further than 6 degrees inside the window leaves the baseline in
                     // place for a later rotation.
                     if (yawOffset <= MAX_REVERT_DEG) {
                        // Starting from zero, the fourth revert passes 3 and flags; the buffer
                        // then drops by 1.2, so one more revert flags again.
                        data.addBuffer("Killaura-RotationReset", 1.0);
                        if (data.getBuffer("Killaura-RotationReset") > 3.0) {
                           JavaPlugin.getPlugin(Main.class).handleFlag(
                              player,
                              "Killaura (D)",
                              String.format("rotation-reset (baseline=%.1f revert=%.2f)", data.getBaselineYaw(), yawOffset),
                              null
                           );
                           data.reduceBuffer("Killaura-RotationReset", 1.2);
                        }

                        data.addBuffer("Killaura", 0.4);
                        // Clearing after a scored revert stops the same baseline from scoring
                        // twice.
                        data.resetRotationTracking();
                     }
                  } else {
                     data.resetRotationTracking();
                  }
               } else {
                  long dtRecord = ts - data.getLastRotationTime();
                  // Rotations timestamped before the last rotation time, or more than 400 ms after
                  // it, record nothing.
                  if (dtRecord >= 0L && dtRecord <= RESET_WINDOW_MS) {
                     if (data.getRotationCount() <= 0) {
                        return;
                     }

                     // A large turn right after a hit becomes the baseline for a later revert
                     double turn = Math.abs(Statistics.normalizeAngle(currentYaw - lastYaw));
                     if (turn >= LARGE_TURN_DEG) {
                        // The baseline stores the yaw before the turn, so a later revert is
                        // measured against where the player faced originally.
                        data.recordRotation(lastYaw, ts, data.getRotationCount());
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public String getCheckName() {
      return "RotationModuloReset";
   }

   @Override
   public String getDescription() {
      return "combat";
   }
}
