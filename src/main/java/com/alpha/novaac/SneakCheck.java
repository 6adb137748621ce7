/*
 * Copies each client input packet's movement keys into the player data. It then checks whether a
 * declared sneak agrees with the player's stored velocity. Input is dropped before anything is
 * stored when data is missing, the player is bypassed, movement-exempt or teleporting. Repeated
 * mismatches build up NoSlow violation and, past a limit, are flagged through the plugin.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.util.Vector;

public class SneakCheck implements Listener {
   private final Main plugin;
   private static final double SNEAK_SPEED_THRESHOLD = 0.03D;

   public SneakCheck(Main plugin) {
      this.plugin = plugin;
   }

   @EventHandler
   public void onPlayerInput(PlayerInputEvent event) {
      if (this.plugin.isCheckEnabled("movement", "playerinput")) {
         Player player = event.getPlayer();
         PlayerData data = this.plugin.getPlayerData(player);
         // Null data falls to the else branch and returns, so every later use of data has a
         // non-null value.
         if (data != null && !data.isBypassed()) {
            if (data.isMovementExempt() || data.isTeleporting() || data.hasRecentTeleport()) {
               return;
            }
         } else {
            return;
         }

         boolean isSneaking = event.getInput().isSneak();
         boolean isSprinting = event.getInput().isSprint();
         // Key states are stored on every accepted input, whether or not a sneak check follows.
         data.setSneaking(isSneaking);
         data.setSprinting(isSprinting);
         data.setForward(event.getInput().isForward());
         data.setBackward(event.getInput().isBackward());
         data.setLeft(event.getInput().isLeft());
         data.setRight(event.getInput().isRight());
         this.checkSneakMismatch(player, data, isSneaking);
      }
   }

   /**
    * Only a declared sneak with a stored velocity above 0.03 can add violation. The speed is the
    * horizontal length, vertical part excluded.
    */
   private void checkSneakMismatch(Player player, PlayerData data, boolean isSneaking) {
      if (isSneaking) {
         Location lastLocation = data.getLastLocation();
         // With no last location recorded, nothing is checked.
         if (lastLocation == null) {
            return;
         }

         Vector velocity = data.getVelocityCopy();
         double horizontalSpeed = Math.hypot(velocity.getX(), velocity.getZ());
         if (horizontalSpeed <= SNEAK_SPEED_THRESHOLD) {
            return;
         }

         // Vehicles, gliding and swimming are exempt after the speed test, so a fast sneaking
         // swimmer adds nothing.
         if (player.isInsideVehicle() || player.isGliding() || player.isSwimming()) {
            return;
         }

         // Each mismatched input adds 0.5; the thirteenth in a row reaches 6.5 and flags, and the
         // 2.0 reduction leaves 4.5, so four more mismatches flag again.
         data.addViolation("NoSlow", 0.5D);
         if (data.getViolation("NoSlow") > 6.0D) {
            String detail = String.format("sneak-mismatch (declared=true, speed=%.4f)", horizontalSpeed);
            this.plugin.handleFlag(player, "NoSlow", detail, null);
            data.reduceViolation("NoSlow", 2.0D);
         }
      }

   }
}
