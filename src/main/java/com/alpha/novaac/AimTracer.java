/*
 * Reconstructs where an attacker looked from and where a target stood at the moment of an attack,
 * then turns the shortest eye-to-hitbox distance into a reach verdict. traceAim rewinds the target
 * by a ping-derived time and builds candidate target positions from its move history:
 * interpolated, neighbouring, extrapolated and raw samples. It builds several look directions from
 * the attacker's recent poses and ray-traces each direction against an expanded box at each
 * candidate. The closest distance is clamped against the primary candidate, compared with the
 * interaction range plus allowances, and mapped to a risk boost, which rises when a solid block
 * lies between eye and hit point. Both move histories must ascend in time before any sample is
 * picked.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class AimTracer {
   /**
    * Caps only the raw history poses that buildCandidates appends last; picked and interpolated
    * samples are not counted against it.
    */
   private static final int MAX_SAMPLES = 12;

   /**
    * Uses a range budget of 1.0 and no options.
    */
   public final TraceResult traceAim(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long now) {
      return this.traceAim(attacker, attackerData, target, targetData, now, 1.0, null);
   }

   public final TraceResult traceAim(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long now, double rangeBudget) {
      return this.traceAim(attacker, attackerData, target, targetData, now, rangeBudget, null);
   }

   /**
    * Returns TraceResult.empty() when attacker, attacker data or target is null, or when the
    * attacker has no move history to take an eye pose from.
    */
   public final TraceResult traceAim(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long now, double rangeBudget, AimOptions options) {
      if (attacker != null && attackerData != null && target != null) {
         // Options can only force sprinting or sneaking on, never off. Sneaking is also taken as
         // true when the attacker is sneaking.
         boolean sprinting = options != null && options.sprinting || attackerData.isSprinting();
         boolean sneaking = options != null && options.sneaking || attacker.isSneaking();
         int attackerPing = Math.max(0, attackerData.getPing());
         // Without target data, the target is assumed to have the attacker's ping.
         int targetPing = targetData != null ? Math.max(0, targetData.getPing()) : attackerPing;
         // Rewind time, for example attacker ping 100 and target ping 300: base 100, extra 150,
         // window min(40, 25) = 25, so tAttacker = now - 125.
         long base = Math.min(400L, attackerPing);
         long extra = Math.min(200L, targetPing / 2L);
         long latencyWindow = 0L;
         if (extra > base) {
            latencyWindow = Math.min(40L, (extra - base) / 2L);
         }

         long tAttacker = now - base - latencyWindow;
         // inAscendingOrder may reverse the history list in place so that it ascends. Every later
         // pick depends on that order.
         List<TimedPose> attackerPoses = inAscendingOrder(attackerData.getMoveHistory());
         List<TimedPose> targetPoses = targetData == null ? Collections.emptyList() : this.inAscendingOrder(targetData.getMoveHistory());
         // The range budget is clamped to [0.3, 1.5] and scales the rewind and the interpolation
         // factor, which together widen the candidate time window.
         double rangeScale = Math.max(0.3, Math.min(1.5, rangeBudget));
         // The eye is taken at the current time, while the target is rewound to tAttacker.
         AimSample eye = this.selectByTime(attackerPoses, now);
         int rewind = (int)Math.round(attackerPing * rangeScale);
         double interpFactor = attackerData.getJitter() * rangeScale;
         List<AimSample> targets = this.buildCandidates(targetPoses, target, tAttacker, rewind, interpFactor);
         if (eye != null && !targets.isEmpty()) {
            // The eye height is added to the pose's foot position according to the eye sample's
            // stance.
            double eyeOff = getEyeOffset(eye, sprinting);
            Vector eyePos = new Vector(eye.x, eye.y + eyeOff, eye.z);
            List<Vector> dirs = this.buildLookDirections(attackerPoses, eye, now);
            double width = target.getBoundingBox().getWidthX();
            // Padding added to every side of the target box: a stance base plus network terms. For
            // example, standing with ping 100, jitter 30, and a target with ping 80 and jitter 0:
            // 0.03 + 0.025 + 0.02 + 0.01 = 0.085.
            double safety = sprinting ? 0.1 : (sneaking ? 0.12 : 0.03);
            double targetJitter = targetData != null ? targetData.getJitter() : 0.0;
            double enemyNetAllowance = Math.min(0.02, targetPing / 8000.0) + Math.min(0.015, targetJitter / 3000.0);
            safety += Math.min(0.05, attackerPing / 4000.0);
            safety += Math.min(0.04, attackerData.getJitter() / 1500.0);
            safety += enemyNetAllowance;
            double min = Double.MAX_VALUE;
            double primaryDist = Double.MAX_VALUE;
            boolean hit = false;
            Vector hitPoint = null;

            for(int i = 0; i < targets.size(); ++i) {
               AimSample s = targets.get(i);
               double height = getEntityHeight(s, target, sprinting);
               // The box stands on the candidate's feet, and the target's X width is used for both
               // X and Z.
               BoundingBox box = (new BoundingBox(s.x - width / 2.0, s.y, s.z - width / 2.0, s.x + width / 2.0, s.y + height, s.z + width / 2.0)).expand(safety);

               for(int j = 0; j < dirs.size(); ++j) {
                  // Rays reach 6 blocks; a miss falls back to the straight-line distance from the
                  // eye to the box.
                  RayTraceResult rt = box.rayTrace(eyePos, dirs.get(j), 6.0);
                  double dist;
                  if (rt != null) {
                     hit = true;
                     dist = rt.getHitPosition().distance(eyePos);
                     // hitPoint changes only when this hit beats the running minimum of all
                     // distances, misses included, so hit can be true while hitPoint stays null,
                     // and then the block test is skipped.
                     if (dist < min) {
                        hitPoint = rt.getHitPosition();
                     }
                  } else {
                     dist = this.distanceToBox(eyePos, box);
                  }

                  // The primary distance comes from the first candidate (the pick at tAttacker)
                  // with the first, exact direction.
                  if (i == 0 && j == 0) {
                     primaryDist = dist;
                  }

                  min = Math.min(min, dist);
               }
            }

            boolean blocked = false;
            if (hit && hitPoint != null && attacker.getWorld() != null) {
               blocked = this.isLineBlocked(attacker.getWorld(), eyePos, hitPoint);
            }

            // Limit how far the closest candidate may undercut the primary candidate
            if (Double.isFinite(primaryDist)) {
               // Worked case with all network terms zero: tol 0.1 and primary 3.4, so allowedMin
               // is 3.3. A min of 3.22 is kept (gap 0.18, not above 0.2), while a min of 3.15 is
               // raised to 3.3 (gap 0.25).
               double tol = 0.1;
               tol += Math.min(0.1, attackerData.getJitter() / 800.0);
               tol += Math.min(0.08, attackerPing / 4000.0);
               tol += Math.min(0.03, targetJitter / 2000.0) + Math.min(0.02, targetPing / 10000.0);
               double allowedMin = primaryDist - tol;
               if (min < allowedMin && primaryDist - min > tol * 2.0) {
                  min = allowedMin;
               }
            }

            // With no target data, recency is assumed; otherwise any target pose within 160 ms of
            // tAttacker is enough.
            boolean hasRecentTargetPos = targetData == null;
            if (targetData != null) {
               Iterator<TimedPose> it = targetPoses.iterator();

               while(it.hasNext()) {
                  TimedPose tp = it.next();
                  if (Math.abs(tp.getTimestamp() - tAttacker) <= 160L) {
                     hasRecentTargetPos = true;
                     break;
                  }
               }
            }

            boolean targetStable = true;
            if (targetData != null && (targetData.getPing() > 350 || !(targetData.getJitter() <= 100.0) || targetData.hasViolations())) {
               targetStable = false;
            }

            // A precise match needs an eye pose close in time, a recent target pose, and both
            // players under the ping, jitter and violation limits.
            boolean preciseMatch = eye.timeDelta <= 140L && hasRecentTargetPos && attackerPing <= 350 && attackerData.getJitter() <= 100.0 && !attackerData.hasViolations() && targetStable;
            double extraMargin = options != null ? Math.max(0.0, Math.min(0.3, options.extraMargin)) : 0.0;
            double sprintBonus = sprinting ? 0.05 : 0.0;
            // The allowance is 0.03 for a precise match at ping ≤60 and jitter ≤25, 0.04 at
            // ≤80/35, 0.05 at ≤120/50, and 0.06 otherwise.
            double maxAllowance = 0.06;
            if (!preciseMatch || attackerPing > 60 || !(attackerData.getJitter() <= 25.0)) {
               if (preciseMatch && attackerPing <= 80 && attackerData.getJitter() <= 35.0) {
                  maxAllowance = 0.04;
               } else if (preciseMatch && attackerPing <= 120 && attackerData.getJitter() <= 50.0) {
                  maxAllowance = 0.05;
               }
            } else {
               maxAllowance = 0.03;
            }

            double interactionRange = this.getInteractionRange(attacker);
            // For example, range 3.0, allowance 0.03 and safety 0.085 capped at 0.04, not
            // sprinting and no extra margin, give dynamicMax 3.07.
            double dynamicMax = interactionRange + maxAllowance + Math.min(0.04, safety) + Math.max(sprintBonus, extraMargin);
            double over = min - dynamicMax;
            double riskBoost = 0.0;
            // Distances of 6 or more and 4.5 or more score 10 and 6 whatever the precision; an
            // imprecise match within 0.25 of dynamicMax scores 0; any other case is graded by how
            // far over the limit it is.
            if (min >= 6.0) {
               riskBoost = 10.0;
            } else if (min >= 4.5) {
               riskBoost = 6.0;
            } else if (!preciseMatch && !(min > dynamicMax + 0.25)) {
               riskBoost = 0.0;
            } else {
               double minOver;
               if (sprinting) {
                  minOver = 0.08;
               } else if (attackerPing <= 80) {
                  minOver = 0.025;
               } else {
                  minOver = 0.04;
               }

               // For example, ping 50 and not sprinting gives minOver 0.025, and an over of 0.1
               // falls in the middle band, scoring 2.5.
               if (over > minOver) {
                  if (over < 0.08) {
                     riskBoost = attackerPing <= 80 ? 1.4 : 1.0;
                  } else if (over < 0.18) {
                     riskBoost = attackerPing <= 80 ? 2.5 : 2.0;
                  } else {
                     riskBoost = 4.5;
                  }
               }
            }

            if (blocked) {
               riskBoost += 1.5;
            }

            return new TraceResult(preciseMatch, hit, min, dynamicMax, over, targets.size(), riskBoost, blocked);
         } else {
            return TraceResult.empty();
         }
      } else {
         return TraceResult.empty();
      }
   }

   /**
    * Returns false for hit points under 0.5 blocks away and for any throwable. The ray stops 0.1
    * short of the hit point, ignores fluids and passable blocks, and only a solid hit block
    * counts.
    */
   private boolean isLineBlocked(World world, Vector start, Vector end) {
      try {
         double dist = start.distance(end);
         if (dist < 0.5) {
            return false;
         } else {
            Vector direction = end.clone().subtract(start).normalize();
            RayTraceResult hit = world.rayTraceBlocks(new Location(world, start.getX(), start.getY(), start.getZ()), direction, dist - 0.1, FluidCollisionMode.NEVER, true);
            return hit != null && hit.getHitBlock() != null && hit.getHitBlock().getType().isSolid();
         }
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Candidate order matters: the pick at tAttacker comes first because traceAim takes its primary
    * distance from index 0, followed by the window edges, the half-window points, interpolated
    * points and raw poses. When the history holds any pose, pickSample always returns a sample, so
    * the fallback to the target's live location only runs on an empty history.
    */
   private List<AimSample> buildCandidates(List<TimedPose> poses, Entity target, long tAttacker, int rewindMs, double interpFactor) {
      List<AimSample> list = new ArrayList();
      if (!poses.isEmpty()) {
         AimSample center = this.pickSample(poses, tAttacker);
         if (center != null) {
            list.add(center);
         }

         // For example, rewind 100 and interpolation factor 20 give 30 + 14 + 8 = 52 ms, and the
         // window never exceeds 120 ms.
         long dynamicWindow = Math.min(120L, 30L + rewindMs / 7L + Math.round(interpFactor / 2.5));
         AimSample before = this.pickSample(poses, tAttacker - dynamicWindow);
         AimSample after = this.pickSample(poses, tAttacker + dynamicWindow);
         if (before != null) {
            list.add(before);
         }

         if (after != null) {
            list.add(after);
         }

         AimSample midBefore = this.pickSample(poses, tAttacker - dynamicWindow / 2L);
         AimSample midAfter = this.pickSample(poses, tAttacker + dynamicWindow / 2L);
         if (midBefore != null) {
            list.add(midBefore);
         }

         if (midAfter != null) {
            list.add(midAfter);
         }

         this.addInterpolatedSamples(poses, list, tAttacker, dynamicWindow);
         int added = 0;
         long tStart = tAttacker - dynamicWindow;
         long tEnd = tAttacker + dynamicWindow;
         Iterator<TimedPose> poseIt = poses.iterator();

         while(poseIt.hasNext()) {
            TimedPose tp = poseIt.next();
            if (added >= MAX_SAMPLES) {
               break;
            }

            if (tp.getTimestamp() < tStart || tp.getTimestamp() > tEnd) {
               continue;
            }

            boolean dup = false;
            Iterator<AimSample> sampleIt = list.iterator();

            while(sampleIt.hasNext()) {
               AimSample s = sampleIt.next();
               // Raw poses are skipped when they match an existing candidate within 1e-6 on every
               // axis.
               if (Math.abs(s.x - tp.getX()) < 1.0E-6 && Math.abs(s.y - tp.getY()) < 1.0E-6 && Math.abs(s.z - tp.getZ()) < 1.0E-6) {
                  dup = true;
                  break;
               }
            }

            if (!dup) {
               list.add(new AimSample(tp.getX(), tp.getY(), tp.getZ(), tp.getYaw(), tp.getPitch(), Math.abs(tAttacker - tp.getTimestamp()), tp.isSneaking(), tp.isSwimming()));
               ++added;
            }
         }
      }

      if (list.isEmpty()) {
         Location loc = target.getLocation();
         list.add(new AimSample(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), 0L, false, false));
      }

      return list;
   }

   /**
    * For each consecutive pose pair overlapping the window, adds points at one third, two thirds
    * and the full step, the last being the next pose itself. Each point skips the list when within
    * 1e-4 of an existing candidate.
    */
   private void addInterpolatedSamples(List<TimedPose> poses, List<AimSample> list, long tAttacker, long dynamicWindow) {
      if (poses.size() < 2) {
         return;
      }

      long tStart = tAttacker - dynamicWindow;
      long tEnd = tAttacker + dynamicWindow;

      for(int i = 0; i < poses.size() - 1; ++i) {
         TimedPose curr = poses.get(i);
         TimedPose next = poses.get(i + 1);
         if (next.getTimestamp() >= tStart && curr.getTimestamp() <= tEnd) {
            int steps = 3;

            for(int step = 1; step <= steps; ++step) {
               double t = (double)step / steps;
               double x = curr.getX() + (next.getX() - curr.getX()) * t;
               double y = curr.getY() + (next.getY() - curr.getY()) * t;
               double z = curr.getZ() + (next.getZ() - curr.getZ()) * t;
               float yaw = curr.getYaw() + (next.getYaw() - curr.getYaw()) * (float)t;
               float pitch = curr.getPitch() + (next.getPitch() - curr.getPitch()) * (float)t;
               boolean dup = false;
               Iterator<AimSample> sampleIt = list.iterator();

               while(sampleIt.hasNext()) {
                  AimSample s = sampleIt.next();
                  if (Math.abs(s.x - x) < 1.0E-4 && Math.abs(s.y - y) < 1.0E-4 && Math.abs(s.z - z) < 1.0E-4) {
                     dup = true;
                     break;
                  }
               }

               if (!dup) {
                  // The time delta is measured from the earlier pose, not from the interpolated
                  // time.
                  list.add(new AimSample(x, y, z, yaw, pitch, Math.abs(tAttacker - curr.getTimestamp()), next.isSneaking(), next.isSwimming()));
               }
            }
         }
      }

   }

   /**
    * Always yields the current yaw and pitch through the exact formula and both lookup tables. It
    * adds the previous yaw with the current pitch when yaw changed, and the previous full pose
    * when yaw or pitch changed, so there are three to seven directions.
    */
   private List<Vector> buildLookDirections(List<TimedPose> poses, AimSample eye, long now) {
      List<Vector> dirs = new ArrayList(6);
      dirs.add(directionFromYawPitch(eye.yaw, eye.pitch));
      dirs.add(lookVectorFast(eye.yaw, eye.pitch));
      dirs.add(lookVectorFastAlt(eye.yaw, eye.pitch));
      TimedPose prev = this.findSampleBefore(poses, now);
      if (prev != null) {
         if (prev.getYaw() != eye.yaw) {
            dirs.add(directionFromYawPitch(prev.getYaw(), eye.pitch));
            dirs.add(lookVectorFast(prev.getYaw(), eye.pitch));
         }

         if (prev.getYaw() != eye.yaw || prev.getPitch() != eye.pitch) {
            dirs.add(directionFromYawPitch(prev.getYaw(), prev.getPitch()));
            dirs.add(lookVectorFast(prev.getYaw(), prev.getPitch()));
         }
      }

      return dirs;
   }

   /**
    * Returns the last pose at or before now and stops at the first later one, so it relies on
    * ascending order; it returns null when every pose is later.
    */
   private TimedPose findSampleBefore(List<TimedPose> poses, long now) {
      TimedPose last = null;
      Iterator<TimedPose> it = poses.iterator();

      while(it.hasNext()) {
         TimedPose p = it.next();
         if (p.getTimestamp() > now) {
            break;
         }

         last = p;
      }

      return last;
   }

   /**
    * Uses the entity interaction range attribute when present and within [1, 32], and 3.0
    * otherwise, including when the name lookup throws.
    */
   private double getInteractionRange(Player player) {
      try {
         AttributeInstance inst = player.getAttribute(Attribute.valueOf("ENTITY_INTERACTION_RANGE"));
         double base = 3.0;
         if (inst != null) {
            double value = inst.getValue();
            if (value >= 1.0 && value <= 32.0) {
               base = value;
            }
         }

         return base;
      } catch (Exception e) {
         return 3.0;
      }
   }

   private AimSample selectByTime(List<TimedPose> poses, long timestamp) {
      return poses != null && !poses.isEmpty() ? this.pickSample(poses, timestamp) : null;
   }

   /**
    * Only the two ends are compared, so a history that is out of order only in the middle is left
    * as it is.
    */
   private List<TimedPose> inAscendingOrder(List<TimedPose> poses) {
      if (poses.size() > 1 && poses.get(0).getTimestamp() > poses.get(poses.size() - 1).getTimestamp()) {
         Collections.reverse(poses);
      }

      return poses;
   }

   /**
    * Interpolates linearly between the poses around t. For example, poses at 1000 (x 0) and 1050
    * (x 1) with t 1020 give f 0.4, x 0.4, and a time delta of min(20, 30) = 20, taking stance
    * flags from the earlier pose. A t before the first pose clamps to it, and a single pose is
    * returned as it is.
    */
   private AimSample pickSample(List<TimedPose> poses, long t) {
      if (poses != null && !poses.isEmpty()) {
         TimedPose before = poses.get(0);

         for(int i = 1; i < poses.size(); ++i) {
            TimedPose after = poses.get(i);
            if (t <= after.getTimestamp()) {
               long span = Math.max(1L, after.getTimestamp() - before.getTimestamp());
               double f = Math.max(0.0, Math.min(1.0, (double)(t - before.getTimestamp()) / span));
               double x = before.getX() + (after.getX() - before.getX()) * f;
               double y = before.getY() + (after.getY() - before.getY()) * f;
               double z = before.getZ() + (after.getZ() - before.getZ()) * f;
               float yaw = before.getYaw() + (after.getYaw() - before.getYaw()) * (float)f;
               float pitch = before.getPitch() + (after.getPitch() - before.getPitch()) * (float)f;
               return new AimSample(x, y, z, yaw, pitch, Math.min(Math.abs(t - before.getTimestamp()), Math.abs(after.getTimestamp() - t)), f < 0.5 ? before.isSneaking() : after.isSneaking(), f < 0.5 ? before.isSwimming() : after.isSwimming());
            }

            before = after;
         }

         // Shortly past the last pose, extrapolate along the last movement if it was steady
         long delta = t - before.getTimestamp();
         // Example: prev at 950 (x 0), last at 1000 (x 0.3), t 1030: delta 30, span 50, step 0.6,
         // so x is 0.48. This needs a movement above 0.01 and below 1.5, a yaw change under 30 and
         // a pitch change under 15.
         if (delta > 0L && delta <= 50L && poses.size() >= 2) {
            TimedPose prev = poses.get(poses.size() - 2);
            long moveSpan = before.getTimestamp() - prev.getTimestamp();
            if (moveSpan > 0L && moveSpan <= 100L) {
               double vx = before.getX() - prev.getX();
               double vy = before.getY() - prev.getY();
               double vz = before.getZ() - prev.getZ();
               double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
               if (speed < 1.5 && speed > 0.01) {
                  double step = (double)delta / moveSpan;
                  float yawDelta = Math.abs(before.getYaw() - prev.getYaw());
                  float pitchDelta = Math.abs(before.getPitch() - prev.getPitch());
                  if (yawDelta < 30.0F && pitchDelta < 15.0F) {
                     double px = before.getX() + vx * step;
                     double py = before.getY() + vy * step;
                     double pz = before.getZ() + vz * step;
                     return new AimSample(px, py, pz, before.getYaw(), before.getPitch(), delta, before.isSneaking(), before.isSwimming());
                  }
               }
            }
         }

         // Otherwise the last pose is held, with the time elapsed since it.
         return this.copyWithTime(before, Math.abs(t - before.getTimestamp()));
      } else {
         return null;
      }
   }

   private AimSample copyWithTime(TimedPose pose, long timeDelta) {
      return new AimSample(pose.getX(), pose.getY(), pose.getZ(), pose.getYaw(), pose.getPitch(), timeDelta, pose.isSneaking(), pose.isSwimming());
   }

   /**
    * Swimming takes priority over sneaking; sneaking gives 1.54 when the caller reports sprinting
    * and 1.27 otherwise.
    */
   public static double getEyeOffset(AimSample sample, boolean sprinting) {
      if (sample.swimming) {
         return 0.4;
      } else if (sample.sneaking) {
         return sprinting ? 1.54 : 1.27;
      } else {
         return 1.62;
      }
   }

   /**
    * Non-players use their own box height when it lies in [0.05, 16]; players, and boxes outside
    * that range, use the stance heights.
    */
   public static double getEntityHeight(AimSample sample, Entity entity, boolean sprinting) {
      if (entity != null && !(entity instanceof Player)) {
         double box = entity.getBoundingBox().getHeight();
         if (box >= 0.05 && box <= 16.0) {
            return box;
         }
      }

      if (sample.swimming) {
         return 0.6;
      } else if (sample.sneaking) {
         return sprinting ? 1.8 : 1.5;
      } else {
         return 1.8;
      }
   }

   /**
    * Yaw 0 with pitch 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0); a positive pitch points
    * down.
    */
   private static Vector directionFromYawPitch(float yaw, float pitch) {
      double yawRad = Math.toRadians(yaw);
      double pitchRad = Math.toRadians(pitch);
      double cosPitch = Math.cos(pitchRad);
      double x = -cosPitch * Math.sin(yawRad);
      double y = -Math.sin(pitchRad);
      double z = cosPitch * Math.cos(yawRad);
      return (new Vector(x, y, z)).normalize();
   }

   /**
    * Expands to the same components as directionFromYawPitch: sin(-yaw - π) equals sin(yaw) and
    * cos(-yaw - π) equals -cos(yaw). It differs only by the table's rounding.
    */
   private static Vector lookVectorFast(float yaw, float pitch) {
      float yawRad = (float)(-yaw * 0.017453292F - Math.PI);
      float pitchRad = -pitch * 0.017453292F;
      float cosPitch = -fastCos(pitchRad);
      float sinPitch = fastSin(pitchRad);
      float sinYaw = fastSin(yawRad);
      float cosYaw = fastCos(yawRad);
      return (new Vector(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch)).normalize();
   }

   /**
    * Same formula as lookVectorFast, but read from the 4096-entry table, so the steps are coarser.
    */
   private static Vector lookVectorFastAlt(float yaw, float pitch) {
      float yawRad = (float)(-yaw * 0.017453292F - Math.PI);
      float pitchRad = -pitch * 0.017453292F;
      float cosPitch = -fastCosCoarse(pitchRad);
      float sinPitch = fastSinCoarse(pitchRad);
      float sinYaw = fastSinCoarse(yawRad);
      float cosYaw = fastCosCoarse(yawRad);
      return (new Vector(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch)).normalize();
   }

   /**
    * The scale turns radians into a table index; the int cast truncates, and the mask wraps
    * negative or large indices into the table.
    */
   private static float fastSin(float rad) {
      return SIN_TABLE[(int)(rad * 10430.378F) & 65535];
   }

   private static float fastCos(float rad) {
      // Adding a quarter of the 65536 entries reads the sine a quarter turn ahead, which gives the
      // cosine.
      return SIN_TABLE[(int)(rad * 10430.378F + 16384.0F) & 65535];
   }

   private static float fastSinCoarse(float rad) {
      return COARSE_SIN_TABLE[(int)(rad * 651.8986F) & 4095];
   }

   private static float fastCosCoarse(float rad) {
      // Shifts the angle by a quarter turn before scaling, so the coarse sine yields the cosine.
      return COARSE_SIN_TABLE[(int)((rad + 1.5707964F) * 651.8986F) & 4095];
   }

   /**
    * Per-axis gap, zero when the point lies within that axis range. For example, a point at the
    * origin and a box spanning x 2..3, y -1..1, z 0..1 gives 2.
    */
   private double distanceToBox(Vector point, BoundingBox box) {
      double dx = Math.max(0.0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
      double dy = Math.max(0.0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
      double dz = Math.max(0.0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
      return Math.sqrt(dx * dx + dy * dy + dz * dz);
   }

   // Sine lookup tables: a fine one and a coarse one
   private static final float[] SIN_TABLE = new float[65536];
   private static final float[] COARSE_SIN_TABLE = new float[4096];

   static {
      int i;
      for(i = 0; i < 65536; ++i) {
         // Entry i holds the sine of i/65536 of a full turn.
         SIN_TABLE[i] = (float)Math.sin(i * Math.PI * 2.0 / 65536.0);
      }

      for(i = 0; i < 4096; ++i) {
         // Each coarse entry samples the centre of its bin.
         COARSE_SIN_TABLE[i] = (float)Math.sin((i + 0.5F) / 4096.0F * 6.2831855F);
      }

   }
}
