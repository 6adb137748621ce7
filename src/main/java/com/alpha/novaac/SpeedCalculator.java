/*
 * Computes an upper bound on horizontal speed for the next move. The bound is the previous motion
 * decayed by friction plus an acceleration term, taking the largest candidate when sprint state or
 * friction may differ from the given values.
 */
package com.alpha.novaac;

public final class SpeedCalculator {
   private SpeedCalculator() {
   }

   // Acceleration scaled inversely by the cube of the friction, boosted when sprinting
   private static double baseSpeed(double moveSpeed, double friction, boolean sprint) {
      // With friction 0.546 the cube is about 0.16277, so the factor is about 1 and a moveSpeed of
      // 0.1 gives 0.1, or 0.13 while sprinting.
      double move = moveSpeed * (0.16277136D / (friction * friction * friction));
      return sprint ? move * 1.3D : move;
   }

   /**
    * Returns a times b plus c; in maxSpeed this is lastMotion times friction plus the acceleration
    * term.
    */
   private static double linearStep(double a, double b, double c) {
      return a * b + c;
   }

   public static double maxSpeed(SpeedParams params) {
      // Example: lastMotion 0.2, friction 0.546, moveSpeed 0.1, sprinting gives 0.2 × 0.546 + 0.13
      // ≈ 0.239.
      double maxD = linearStep(params.lastMotion, params.friction, baseSpeed(params.movementSpeed, params.friction, params.sprinting));
      if (params.sprintUncertain) {

                 double alternative = baseSpeed(params.movementSpeed, params.friction, !params.sprinting);
                 maxD = Math.max(maxD, linearStep(params.lastMotion, params.friction, alternative));

      }

      // A friction change over 0.001 also tries the previous friction for both decay and
      // acceleration, and the larger bound is kept.
      if (Math.abs(params.previousFriction - params.friction) > 0.001D) {

              maxD = Math.max(maxD, linearStep(params.lastMotion, params.previousFriction,
                      baseSpeed(params.movementSpeed, params.previousFriction, params.sprinting)));

      }

      if (params.addTolerance) {
         // Tolerance is added after all candidates are compared, so it applies once: 0.239 becomes
         // about 0.269 when sprinting.
         maxD += params.sprinting ? 0.03D : 0.015D;
      }

         return maxD;
    }
}
