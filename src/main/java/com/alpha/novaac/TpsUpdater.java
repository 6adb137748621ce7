/*
 * Estimates server TPS from the wall-clock time between runs, then lets the owner adjust its
 * limits. The formula treats each run as 20 ticks, so 1000 ms gives 20 and 1250 ms gives 16.
 */
package com.alpha.novaac;

class TpsUpdater implements Runnable {
        final EntityLimitListener owner;
        long lastTickTime;
        TpsUpdater(EntityLimitListener owner) { this.owner = owner; lastTickTime = System.currentTimeMillis(); }
        @Override
        public void run() {
            owner.tickCounter++;
            long now = System.currentTimeMillis();
            long elapsed = now - lastTickTime;
            if (elapsed > 0) { owner.tps = Math.min(20.0, 20000.0 / elapsed); }
            lastTickTime = now;
            if (owner.itemsEnabled) { owner.adjustLimits(); }
        }
    }
