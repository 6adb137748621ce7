/*
 * Immutable record of one allowed alert: severity, reason and recording time in milliseconds.
 */
package com.alpha.novaac;

public class AlertRecord {
   public final double value;
   public final String reason;
   public final long timestamp;

   public AlertRecord(double value, String reason, long timestamp) {
      this.value = value;
      this.reason = reason;
      this.timestamp = timestamp;
   }
}
