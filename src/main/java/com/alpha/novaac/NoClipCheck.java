/*
 * Detects moves that place a survival player's bounding box inside solid blocks. Each move event
 * is handled by the listener method, and the check hook does nothing. A small move has the
 * player's box shifted by the move delta and shrunk slightly, then tested against the collision
 * shapes of nearby blocks. Consecutive overlapping moves raise a counter held in the player data,
 * and after six of them each one adds violation. Once the violation passes seven, the move is
 * flagged through the plugin and the player is sent back. Every skipped or clear case resets the
 * counter and adds suspicion instead.
 */
package com.alpha.novaac;

import java.util.Collection;
import java.util.Iterator;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public class NoClipCheck extends Check implements Listener {
   private final Main plugin;

   public NoClipCheck(Main plugin) {
      this.plugin = plugin;
   }

   @Override
   public String getCheckName() {
      return "NoClip";
   }

   @Override
   public String getDescription() {
      return "movement";
   }

   @Override
   public void runCheck(Player player, PlayerData data, Object event) {
   }

   @EventHandler
   public void onPlayerMove(PlayerMoveEvent event) {
      // Both the global switch and the movement/noclip setting must be on; otherwise the event is
      // ignored with no state change.
      if (plugin.isCheckingActive() && plugin.isCheckEnabled("movement", "noclip")) {
         Player player = event.getPlayer();
         if (player.getGameMode() == GameMode.SURVIVAL) {
            PlayerData data = this.plugin.getPlayerData(player);
            if (data != null) {
               Location to = event.getTo();
               Location from = event.getFrom();
               // A move with identical from and to returns without resetting the counter, so a
               // standing player keeps any streak.
               if (from.equals(to)) {
                  return;
               }

               if (!player.isInsideVehicle()) {
                  if (!data.isTeleporting() && !data.hasRecentTeleport()) {
                     // Data younger than 35 ticks is not tested, and so are players recently hit,
                     // in the branch below; both break the streak.
                     if (data.getAgeTicks() < 35) {
                        data.resetNoClipCount();
                        data.addSuspicion("NoClip", 0.6D);
                     } else if (AttackWindowListener.wasHit(player)) {
                        data.resetNoClipCount();
                        data.addSuspicion("NoClip", 0.6D);
                     } else {
                        double dy = to.getY() - from.getY();
                        double dxz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
                        double absDy = Math.abs(dy);
                        double absDxz = Math.abs(dxz);
                        // Only small moves are tested: at most 0.08 vertical or at most 0.55
                        // horizontal. A move with dy 0.42 and dxz 0.6 skips the block test and
                        // adds 0.4 suspicion.
                        if (absDy <= 0.08D || absDxz <= 0.55D) {
                           // The player's current box is moved by the full delta so it represents
                           // the box at the destination.
                           BoundingBox box = player.getBoundingBox().clone().shift(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
                           // Shrinking each side by 0.06 keeps a player standing flush against a
                           // wall or on a floor from counting as an overlap.
                           BoundingBox shrunkBox = box.clone().expand(-0.06D, -0.06D, -0.06D);
                           if (this.collidesWithBlocks(shrunkBox, to)) {
                              data.incrementNoClipCount();
                              // The counter must exceed 6, so violation starts on the seventh
                              // consecutive overlapping move.
                              if (data.getNoClipCount() > 6) {
                                 data.addViolation("NoClip", 1.0D);
                                 // Each counted move adds 1.0, and flagging needs more than 7; the
                                 // 2.0 reduction drops 8 to 6, so the next flag comes two counted
                                 // moves later.
                                 if (data.getViolation("NoClip") > 7.0D) {
                                    String detail = String.format("phase-through (count=%d)", data.getNoClipCount());
                                    this.plugin.handleFlag(player, "NoClip", detail, event);
                                    data.reduceViolation("NoClip", 2.0D);
                                    // Setting the destination back to the origin undoes the move
                                    // for this event.
                                    event.setTo(from);
                                 }
                              }
                           } else {
                              data.resetNoClipCount();
                              data.addSuspicion("NoClip", 0.1D);
                           }

                        } else {
                           data.resetNoClipCount();
                           data.addSuspicion("NoClip", 0.4D);
                        }
                     }
                  } else {
                     data.resetNoClipCount();
                     data.addSuspicion("NoClip", 0.6D);
                  }
               }
            }
         }
      }
   }

   /**
    * Scans every block cell touching the box and reports true at the first overlap with a non-air,
    * non-liquid block's collision shape.
    */
   private boolean collidesWithBlocks(BoundingBox box, Location location) {
      // Floor and ceil with inclusive loops scan one extra cell on the upper side; a box spanning
      // x 10.2 to 10.8 checks x 10 and 11.
      int minX = (int)Math.floor(box.getMinX());
      int maxX = (int)Math.ceil(box.getMaxX());
      int minY = (int)Math.floor(box.getMinY());
      int maxY = (int)Math.ceil(box.getMaxY());
      int minZ = (int)Math.floor(box.getMinZ());
      int maxZ = (int)Math.ceil(box.getMaxZ());

      for(int x = minX; x <= maxX; ++x) {
         for(int y = minY; y <= maxY; ++y) {
            for(int z = minZ; z <= maxZ; ++z) {
               Block block = new Location(location.getWorld(), x, y, z).getBlock();
               if (!block.getType().isAir() && !this.isPassable(block.getType())) {
                  try {
                     // Collision boxes are relative to the block corner, so each is shifted by x,
                     // y, z before the overlap test.
                     Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
                     if (!boxes.isEmpty()) {
                        boolean collides = false;
                        Iterator<BoundingBox> iterator = boxes.iterator();

                        while(iterator.hasNext()) {
                           BoundingBox collisionBox = iterator.next();
                           if (box.overlaps(collisionBox.shift(x, y, z))) {
                              collides = true;
                              break;
                           }
                        }

                        if (collides) {
                           return true;
                        }
                     }
                  } catch (Throwable t) {
                     // Collision shape unavailable: treat solid blocks as full cubes
                     if (block.getType().isSolid() && !this.isPassable(block.getType())) {
                        // Fallback box is the whole unit cube of the cell.
                        BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
                        if (box.overlaps(blockBox)) {
                           return true;
                        }
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Air types are matched directly; the rest match on name substrings, so any material whose
    * name contains one of these words is skipped, not only the exact blocks.
    */
   private boolean isPassable(Material material) {
      String name = material.name();
      return material.isAir() || name.contains("WATER") || name.contains("LAVA") || name.contains("BUBBLE_COLUMN");
   }
}
