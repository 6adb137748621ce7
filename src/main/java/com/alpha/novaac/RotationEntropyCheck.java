/*
 * Scores an attack as suspicious when the mean yaw step is below a threshold, the first step
 * exceeds 0.8, and another aim buffer is already above 1. The threshold comes from the player's
 * decay rate and, when reliable, the behaviour baseline's average rotation. Suspicious runs feed a
 * dedicated buffer that flags above 9 and feeds the general Killaura buffer above 4, and other
 * runs decay it. Nothing happens until enough rotation and aim samples exist.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RotationEntropyCheck extends Check {
   private static final double ENTROPY_MIN = 16.0;

   @Override
   public void runCheck(Player player, PlayerData data, Object event) {
      List<Float> yawSteps = data.getRotationSamples();
      if (yawSteps.size() >= 55 && data.getAimSamples().size() >= 12) {
         double meanYawStep = this.calculateAverage(yawSteps);
         double base = 0.18;
         // For example, decay rate 0.5 gives 0.18 × 1.0 = 0.18; a baseline average of 30 doubles
         // it to 0.36, while an average of 3 is clamped to a factor of 0.5.
         double threshold = base * (0.8 + data.getDecayRate() * 0.4);
         Main plugin = JavaPlugin.getPlugin(Main.class);
         BehaviorBaseline baseline = plugin.getBaselineStore().getBaseline(player.getUniqueId());
         if (baseline != null && baseline.isReliable()) {
            double avgRot = baseline.getAvgRotation();
            double rotationFactor = Math.max(0.5, Math.min(2.5, avgRot / 15.0));
            threshold *= rotationFactor;
         }

         double firstYawStep = 0.0F;
         if (!yawSteps.isEmpty()) {
            firstYawStep = Math.abs(yawSteps.get(0));
         }

         boolean auraRisk = data.getBuffer("Killaura-Angle") > 1.0
            || data.getBuffer("AimAssist") > 1.0
            || data.getBuffer("Killaura-Ray") > 1.0;
         boolean flatlinedPacketEntropy = meanYawStep < threshold && firstYawStep > 0.8F && auraRisk;
         long now = System.currentTimeMillis();
         long last = data.getLastRotationTime();
         // Uses wall-clock time, so a last rotation older than 3 seconds suppresses scoring but
         // still skips the decay.
         boolean fresh = now - last < 3000L;
         if (flatlinedPacketEntropy && fresh) {
            // Starting from zero, the 17th consecutive suspicious run passes 9 (17 × 0.55 = 9.35),
            // and the flag then lowers the buffer by 3.5.
            data.addBuffer("Killaura-RotEntropy", 0.55);
            if (data.getBuffer("Killaura-RotEntropy") > 9.0) {
               plugin.handleFlag(
                  player,
                  "Killaura (D)",
                  String.format("rotation-entropy (e=%.3f thr=%.3f)", meanYawStep, threshold),
                  null
               );
               data.reduceBuffer("Killaura-RotEntropy", 3.5);
            }

            // From the 8th run (4.4) onward, each suspicious run also adds 0.3 to the general
            // buffer.
            if (data.getBuffer("Killaura-RotEntropy") > 4.0) {
               data.addBuffer("Killaura", 0.3);
            }
         } else {
            data.decayBuffer("Killaura-RotEntropy", 0.2);
         }
      }
   }

   private double calculateAverage(List<Float> values) {
      return Statistics.mean(values);
   }

   @Override
   public String getCheckName() {
      return "RotationEntropy";
   }

   @Override
   public String getDescription() {
      return "combat";
   }
}
