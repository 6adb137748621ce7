/*
 * Keeps one player's trap-block placements in placement order and computes the signals the trap
 * check combines: placement rate, alignment of consecutive blocks, grouping around their centroid,
 * stacking in the placer's own column, and whether another player is close. Blocks older than two
 * seconds are pruned only when a new block is added, so countRecent filters by the current time.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

class TrapTracker {

    private final List<PlacedBlock> blocks;

    public TrapTracker() {
        this.blocks = new ArrayList<>();
    }

    public void addBlock(Location loc, long time, Material mat) {
        blocks.add(new PlacedBlock(loc, time, mat));
        pruneOld(time);
    }

    public int countRecent(int ms) {
        // Counts entries strictly newer than now minus ms, measured against the clock rather than
        // the newest block.
        long cutoff = System.currentTimeMillis() - ms;
        int count = 0;
        for (PlacedBlock b : blocks) {
            if (b.getTime() > cutoff) count++;
        }
        return count;
    }

    public double averageInterval() {
        if (blocks.size() < 3) return 1000;
        long first = blocks.get(0).getTime();
        long last = blocks.get(blocks.size() - 1).getTime();
        // Example: five blocks placed from 0 to 400 ms give an average of 100 ms.
        return (last - first) / (double)(blocks.size() - 1);
    }

    public double alignmentRatio() {
        if (blocks.size() < 4) return 0;
        int sameX = 0;
        int sameY = 0;
        for (int i = 1; i < blocks.size(); i++) {
            Location a = blocks.get(i - 1).getLocation();
            Location b = blocks.get(i).getLocation();
            // A pair in the same x/z column counts as vertical; otherwise, a pair on the same y
            // counts as horizontal. Four blocks in a row on one level give 3 / 3 = 1.
            if (a.getBlockX() == b.getBlockX() && a.getBlockZ() == b.getBlockZ()) sameX++;
            else if (a.getBlockY() == b.getBlockY()) sameY++;
        }
        return (sameX + sameY) / (double)(blocks.size() - 1);
    }

    public double centroidCompactness() {
        if (blocks.size() < 3) return 0;
        Location center = centroid();
        double totalDist = 0;
        for (PlacedBlock b : blocks) {
            totalDist += b.getLocation().distance(center);
        }
        double avgDist = totalDist / blocks.size();
        // An average distance of 2.5 blocks from the centroid gives 0.5, and 5 blocks or more
        // gives 0.
        return Math.max(0, 1 - avgDist / 5.0);
    }

    public boolean isSurroundingPattern(Location playerLoc) {
        if (blocks.size() < 3 || playerLoc == null) return false;

        int sameColumn = 0;
        int sameShell = 0;
        int sameFloor = 0;

        for (int i = 0; i < blocks.size(); i++) {
            Location block = blocks.get(i).getLocation();
            // The column is the first remaining block's x/z, and that block counts toward itself.
            if (block.getBlockX() == blocks.get(0).getLocation().getBlockX()
                    && block.getBlockZ() == blocks.get(0).getLocation().getBlockZ()) {
                sameColumn++;
            }

            // Block location coordinates are corners, so adding 0.5 compares the block's centre
            // with the player. Within 1.15 on both axes means the player's own column or a
            // neighbouring one.
            double dx = Math.abs((block.getX() + 0.5) - playerLoc.getX());
            double dz = Math.abs((block.getZ() + 0.5) - playerLoc.getZ());
            if (dx < 1.15 && dz < 1.15) sameShell++;

            if (i > 0) {
                Location previous = blocks.get(i - 1).getLocation();
                if (previous.getBlockX() == block.getBlockX()
                        && previous.getBlockZ() == block.getBlockZ()
                        && Math.abs(previous.getBlockY() - block.getBlockY()) <= 1) {
                    sameFloor++;
                }
            }
        }

        double size = blocks.size();
        // Example: three blocks stacked at the player's x/z at heights 64, 65 and 66 give column
        // 3/3, shell 3/3 and two adjacent pairs, which meets size - 2 = 1.
        return (sameColumn / size) >= 0.75
                && (sameShell / size) >= 0.75
                && sameFloor >= blocks.size() - 2;
    }

    public boolean hasNearbyPlayer(Player player) {
        if (player == null || blocks.isEmpty()) return false;
        Location center = centroid();
        for (Player nearby : player.getWorld().getPlayers()) {
            if (nearby.equals(player)) continue;
            if (!nearby.isOnline() || nearby.isDead()) continue;
            if (nearby.getGameMode() == GameMode.CREATIVE || nearby.getGameMode() == GameMode.SPECTATOR) continue;
            if (nearby.getLocation().distanceSquared(center) <= 16.0) return true;
        }
        return false;
    }

    private Location centroid() {
        double x = 0;
        double y = 0;
        double z = 0;
        for (PlacedBlock b : blocks) {
            Location loc = b.getLocation();
            x += loc.getX();
            y += loc.getY();
            z += loc.getZ();
        }
        // Uses the first block's world and averages the corner coordinates, so callers must ensure
        // the list is not empty.
        return new Location(blocks.get(0).getLocation().getWorld(),
                x / blocks.size(), y / blocks.size(), z / blocks.size());
    }

    private void pruneOld(long now) {
        blocks.removeIf(b -> now - b.getTime() > 2000);
    }
}
