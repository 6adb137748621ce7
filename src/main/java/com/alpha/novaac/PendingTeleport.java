/*
 * Records one outstanding correction teleport: where it goes, when it was created in epoch
 * milliseconds, its id, and the task that completes it.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

class PendingTeleport {
   final Location location;
   final long createdAt;
   final int id;
   /**
    * Assigned after construction, once the fallback task is scheduled.
    */
   BukkitTask task;

   PendingTeleport(Location location, int id) {
      this.location = location;
      this.createdAt = System.currentTimeMillis();
      this.id = id;
   }
}
