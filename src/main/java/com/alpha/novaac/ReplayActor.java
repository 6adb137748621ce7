/*
 * Contract for a replay figure: moveTo reports success as a boolean, despawn removes it.
 */
package com.alpha.novaac;

import org.bukkit.Location;

interface ReplayActor {
   boolean moveTo(Location location, boolean onGround);

   void despawn();
}
