/*
 * Scores how well a player's recent horizontal steps can be explained by legitimate inputs, as a
 * beam search over simulated movement. buildWaypoints strings recent locations together with from
 * and to. For each step, every surviving node is expanded over sprint and sneak toggles, up to
 * three candidate yaws from collectYaws, and a 3×3 grid of strafe and forward inputs. Each
 * candidate's predicted horizontal velocity is compared with the observed step, and the error is
 * accumulated as cost, keeping only the cheapest maxBreadth nodes. The result carries the best
 * path's average cost per step, the step count and the number of evaluations. Vertical motion only
 * decides whether a step is treated as grounded.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class PathPredictor {
    private static final int DEFAULT_DEPTH = 3;
    private static final int DEFAULT_BREADTH = 32;
    /**
     * The cap applies per step, not per call. One parent yields 4 × 3 × 9 = 108 candidates, but 32
     * parents would yield 3456, so the cap binds once the beam fills.
     */
    private static final int MAX_EVALUATIONS = 384;

    private PathPredictor() {
    }

    public static PathResult simulatePath(Player player, PlayerData data, Location from, Location to, boolean ladderLike, int depth, int breadth) {
        if (player == null || data == null || from == null || to == null || depth < 2) {
            return PathResult.empty();
        }
        int maxDepth = depth > 0 ? depth : DEFAULT_DEPTH;
        int maxBreadth = breadth > 0 ? breadth : DEFAULT_BREADTH;
        // Depth is held at 4 or below, and breadth is clamped into [8, 48]. Example: a breadth of
        // 0 becomes 32, 100 becomes 48 and 4 becomes 8.
        maxDepth = Math.min(maxDepth, 4);
        maxBreadth = Math.min(Math.max(maxBreadth, 8), 48);

        List<Location> frames = buildWaypoints(data, from, to, maxDepth);
        // The frames always contain from and to. Without at least one earlier location there is
        // only one transition, and the call returns an empty result.
        int steps = Math.min(maxDepth, frames.size() - 1);
        if (steps < 2) {
            return PathResult.empty();
        }

        // Only the last `steps` transitions, which end at `to`, are simulated. Example: 5 frames
        // with depth 3 give steps 3 and startIndex 1, covering transitions 1→2, 2→3 and 3→4.
        int startIndex = frames.size() - steps - 1;
        List<PathNode> current = new ArrayList<PathNode>(1);
        // The root node starts at zero velocity with the player's current sprint and sneak flags.
        current.add(new PathNode(0.0D, 0.0D, 0.0D, player.isSprinting(), player.isSneaking()));
        int evaluations = 1;

        double friction = 0.6D;
        if (data.getWorldSnapshot().isSolidAt(
                (int) Math.floor(from.getX()),
                (int) Math.floor(from.getY()) - 1,
                (int) Math.floor(from.getZ()))) {
            friction = PhysicsUtil.getBlockFriction(data.getWorldSnapshot()
                    .getMaterial(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ()).name());
        }
        // Grounded steps decay the previous velocity by friction × 0.91. With the 0.6 default this
        // is 0.546.
        double drag = friction * 0.91F;
        double baseSpeed = 0.1D;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2F) {
            baseSpeed *= (double) (walkSpeed / 0.2F);
        }
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            baseSpeed *= 1.0D + 0.2D * (double) (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            baseSpeed *= Math.max(0.0D, 1.0D - 0.15D * (double) (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1));
        }

        float[] candidateYaws = collectYaws(player, data);
        double[] strafeSamples = new double[]{-1.0D, 0.0D, 1.0D};

        // Beam search over input combinations, keeping the lowest-cost candidates for each step
        for (int index = startIndex; index < frames.size() - 1; index++) {
            Location fromFrame = frames.get(index);
            Location toFrame = frames.get(index + 1);
            double dx = toFrame.getX() - fromFrame.getX();
            double dz = toFrame.getZ() - fromFrame.getZ();
            // The first test implies the second, so in effect a step is grounded unless the frame
            // falls by 0.08 blocks or more. Rising steps count as grounded.
            boolean grounded = Math.abs(toFrame.getY() - fromFrame.getY()) < 0.001D || toFrame.getY() > fromFrame.getY() - 0.08D;
            // The reversed comparison makes this a max-heap, so peek is the worst kept candidate,
            // and a cheaper candidate can evict it once the beam is full.
            PriorityQueue<PathNode> best = new PriorityQueue<PathNode>(maxBreadth + 1, new Comparator<PathNode>() {
                @Override
                public int compare(PathNode a, PathNode b) {
                    return Double.compare(b.cost, a.cost);
                }
            });

            int localEvaluations = 0;
            for (PathNode node : current) {
                double decay = grounded ? drag : 0.91D;
                double vx = node.x * decay;
                double vz = node.z * decay;
                // Each parent tries keeping and flipping both sprint and sneak, which gives four
                // input states.
                boolean[] sprintStates = new boolean[]{node.sprinting, !node.sprinting};
                boolean[] sneakStates = new boolean[]{node.sneaking, !node.sneaking};
                for (boolean sprinting : sprintStates) {
                    for (boolean sneaking : sneakStates) {
                        // Airborne steps pass only the sprint flag to getMoveSpeedFactor, so walk
                        // speed and potions do not enter their speed here.
                        double speed = grounded ? PhysicsUtil.getFrictionFactor(baseSpeed, friction, sprinting) : PhysicsUtil.getMoveSpeedFactor(sprinting);
                        if (sneaking) {
                            speed *= 0.3D;
                        }
                        if (ladderLike) {
                            speed *= 0.8D;
                        }
                        for (float yaw : candidateYaws) {
                            double sin = Math.sin(Math.toRadians((double) yaw));
                            double cos = Math.cos(Math.toRadians((double) yaw));
                            for (double rightInput : strafeSamples) {
                                for (double forwardInput : strafeSamples) {
                                    double predictedX = vx;
                                    double predictedZ = vz;
                                    if (rightInput != 0.0D || forwardInput != 0.0D) {
                                        double strafeMagnitude = rightInput * rightInput + forwardInput * forwardInput;
                                        // Diagonal inputs have a squared magnitude of 2, so both
                                        // components are scaled by 1/√2 ≈ 0.707. Diagonal input
                                        // then moves no faster than straight input.
                                        double strafeRatio = strafeMagnitude > 1.0D ? 1.0D / Math.sqrt(strafeMagnitude) : 1.0D;
                                        double unitRight = rightInput * strafeRatio;
                                        double unitForward = forwardInput * strafeRatio;
                                        // The input is rotated by yaw. Example: at yaw 0, forward
                                        // input adds speed to X only, while at yaw 90 it adds
                                        // speed to Z only.
                                        predictedX += (unitForward * cos - unitRight * sin) * speed;
                                        predictedZ += (unitRight * cos + unitForward * sin) * speed;
                                    }
                                    // Cost is the horizontal distance between the observed step
                                    // and the prediction, summed along each path.
                                    double error = Math.hypot(dx - predictedX, dz - predictedZ);
                                    PathNode candidate = new PathNode(predictedX, predictedZ, node.cost + error, sprinting, sneaking);
                                    if (best.size() < maxBreadth) {
                                        best.offer(candidate);
                                    } else if (candidate.cost < best.peek().cost) {
                                        best.poll();
                                        best.offer(candidate);
                                    }
                                    localEvaluations++;
                                    evaluations++;
                                    if (localEvaluations >= MAX_EVALUATIONS) {
                                        // Reaching the cap breaks out of every nested loop,
                                        // parents included, so the remaining parents are not
                                        // expanded on this step.
                                        break;
                                    }
                                }
                                if (localEvaluations >= MAX_EVALUATIONS) {
                                    break;
                                }
                            }
                            if (localEvaluations >= MAX_EVALUATIONS) {
                                break;
                            }
                        }
                        if (localEvaluations >= MAX_EVALUATIONS) {
                            break;
                        }
                    }
                    if (localEvaluations >= MAX_EVALUATIONS) {
                        break;
                    }
                }
                if (localEvaluations >= MAX_EVALUATIONS) {
                    break;
                }
            }

            if (best.isEmpty()) {
                return PathResult.empty();
            }
            // The survivors become the parents for the next step, ordered cheapest first so the
            // evaluation cap reaches the best nodes before the worse ones.
            current = new ArrayList<PathNode>(best);
            current.sort(Collections.reverseOrder(best.comparator()));
        }

        // The cheapest survivor's total is averaged per step. Example: a cost of 0.06 over 3 steps
        // returns 0.02.
        double bestCost = Double.POSITIVE_INFINITY;
        for (PathNode candidate : current) {
            if (candidate.cost < bestCost) {
                bestCost = candidate.cost;
            }
        }
        // The evaluation count includes the root node plus every candidate scored over all steps.
        return new PathResult(bestCost / (double) steps, steps, evaluations);
    }

    public static PathResult simulatePath(Player player, PlayerData data, Location from, Location to, boolean ladderLike) {
        return simulatePath(player, data, from, to, ladderLike, DEFAULT_DEPTH, DEFAULT_BREADTH);
    }

    /**
     * Recent locations are read only when the teleport history holds at least two entries. Indices
     * are walked from min(depth, size - 1) down to 0, skipping nulls and any point within 1e-4
     * blocks of one already kept.
     */
    private static List<Location> buildWaypoints(PlayerData data, Location from, Location to, int depth) {
        List<Location> frames = new ArrayList<Location>(depth + 2);
        int historySize = data.getTeleportHistory().size();
        if (historySize >= 2) {
            int start = Math.min(depth, historySize - 1);
            for (int index = start; index >= 0; index--) {
                Location candidate = data.getRecentLocation(index);
                if (candidate == null) {
                    continue;
                }
                boolean duplicate = false;
                for (Location existing : frames) {
                    if (existing.distanceSquared(candidate) < 1.0E-8D) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    frames.add(candidate);
                }
            }
        }
        // `from` is appended unless the last kept frame already coincides with it, and `to` is
        // always appended last.
        if (frames.isEmpty() || frames.get(frames.size() - 1).distanceSquared(from) > 1.0E-8D) {
            frames.add(from.clone());
        }
        frames.add(to.clone());
        return frames;
    }

    /**
     * Returns the current yaw followed by up to two yaws from the action deque. Each differs by at
     * least 0.5° from the yaws before it: the second from the base, and the third from both the
     * base and the second.
     */
    private static float[] collectYaws(Player player, PlayerData data) {
        float base = player.getLocation().getYaw();
        float second = base;
        float third = base;
        int count = 1;
        for (YawSample sample : data.getActionDeque()) {
            float yaw = sample.getYaw();
            if (Math.abs(wrapDegrees(yaw - base)) < 0.5F) {
                continue;
            }
            if (count == 1) {
                second = yaw;
                count = 2;
                continue;
            }
            if (Math.abs(wrapDegrees(yaw - second)) >= 0.5F) {
                third = yaw;
                count = 3;
                break;
            }
        }
        if (count == 1) {
            return new float[]{base};
        }
        if (count == 2) {
            return new float[]{base, second};
        }
        return new float[]{base, second, third};
    }

    /**
     * Maps an angle into [-180, 180). Example: 350 becomes -10, -190 becomes 170 because Java's %
     * keeps the sign, and 540 becomes -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
