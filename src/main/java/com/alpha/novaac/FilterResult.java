/*
 * Outcome of DataStore.evaluate: whether the alert was suppressed, and the confidence and trust
 * multiplier when allowed.
 */
package com.alpha.novaac;

public class FilterResult {
   public final boolean filtered;
   public final double confidence;
   public final String verdict;
   public final double trustMultiplier;

   public FilterResult(boolean filtered, double confidence, String verdict, double trustMultiplier) {
      this.filtered = filtered;
      this.confidence = confidence;
      this.verdict = verdict;
      this.trustMultiplier = trustMultiplier;
   }

   /**
    * Filtered results carry zero confidence and a neutral multiplier of 1.0.
    */
   public static FilterResult filteredResult() {
      return new FilterResult(true, 0.0D, "Filtered", 1.0D);
   }

   public static FilterResult allowedResult(double confidence, double trustMultiplier) {
      return new FilterResult(false, confidence, "Allowed", trustMultiplier);
   }
}
