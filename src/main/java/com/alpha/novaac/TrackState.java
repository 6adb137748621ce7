/*
 * Holds mutable per-track movement counters and last-move values with package access.
 * lastGroundTick starts at -1000, and every other field starts at zero or false.
 */
package com.alpha.novaac;

final class TrackState {
   double lastDeltaX;
   double lastDeltaZ;
   boolean wasOnGround;
   int lastGroundTick = -1000;
   double speedAccumulator = 0.0D;
   int jumpTicks = 0;
   int slipTicks = 0;
   int sprintTicks = 0;
   int sneakTicks = 0;
   double peakSpeed = 0.0D;
   double lastSpeed = 0.0D;
   int streakCount = 0;

   TrackState() {
   }
}
