/*
 * An entity id paired with the time it was recorded, queued per attacker by ReplayBuffer.
 */
package com.alpha.novaac;

final class TimedEntityRef {
   final int entityId;
   final long timestamp;

   TimedEntityRef(int entityId, long timestamp) {
      this.entityId = entityId;
      this.timestamp = timestamp;
   }
}
