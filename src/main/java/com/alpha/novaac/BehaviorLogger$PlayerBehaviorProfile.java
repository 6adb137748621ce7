package com.alpha.novaac;

import org.bukkit.Location;

/**
 * Mutable counters owned by BehaviorLogger, which also updates some fields directly.
 */
public class BehaviorLogger$PlayerBehaviorProfile {
        int moveCount = 0;
        int jumpCount = 0;
        int sneakCount = 0;
        int sprintCount = 0;
        int interactionCount = 0;
        double totalDistance = 0;
        double peakHeight = 0;
        double totalFallDistance = 0;

        Location lastLocation = null;
        String lastInteractionType = "NONE";
        long lastInteractionTime = 0;

        void recordMovement(Location from, Location to, boolean sprinting, boolean sneaking) {
            totalDistance += from.distance(to);

            if (sprinting)
                sprintCount++;
            if (sneaking)
                sneakCount++;

            double yDelta = to.getY() - from.getY();
            // Any upward step counts as a jump, including stairs. peakHeight starts at 0, so
            // heights below 0 never register.
            if (yDelta > 0) {
                jumpCount++;
                if (to.getY() > peakHeight) {
                    peakHeight = to.getY();
                }
            }
            if (yDelta < 0) {
                totalFallDistance += Math.abs(yDelta);
            }

            lastLocation = to;
        }
    }
