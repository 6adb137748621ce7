/*
 * Holds identification and aim data gathered for one client: the brand, client type and mod list
 * strings, yaw and pitch divisor and variance values, a move-to-attack gap, a resolved client name
 * with a confidence, and two string sets. No method validates or derives anything. Each setter
 * stores its argument as given and each getter returns it, so the ranges and meaning of the values
 * are decided by whoever fills them.
 */
package com.alpha.novaac;

import java.util.HashSet;
import java.util.Set;

public class ClientProfile {
   private String brand;
   private String clientType;
   private String modList;
   /**
    * Raw HashSet, so any object type is accepted; adding the same reason twice leaves one entry.
    */
   private final Set alertReasons = new HashSet();
   /**
    * Same rules as alertReasons; membership here is what isExempt reports.
    */
   private final Set exemptions = new HashSet();
   private double yawGcd;
   private double pitchGcd;
   private double yawVariance;
   private double pitchVariance;
   /**
    * Stays 0 until set, like the double fields default to 0.0, so an unfilled profile cannot be
    * told apart from a measured zero.
    */
   private long moveAttackGap;
   private String resolvedClient;
   private double confidence;

   public void setBrand(String brand) {
      this.brand = brand;
   }

   public String getBrand() {
      return this.brand;
   }

   public void setClientType(String clientType) {
      this.clientType = clientType;
   }

   public String getClientType() {
      return this.clientType;
   }

   public void setModList(String modList) {
      this.modList = modList;
   }

   public String getModList() {
      return this.modList;
   }

   public void addAlertReason(String reason) {
      this.alertReasons.add(reason);
   }

   /**
    * Returns the live set rather than a copy, so changes made by callers affect this profile.
    */
   public Set getAlertReasons() {
      return this.alertReasons;
   }

   public void addExemption(String exemption) {
      this.exemptions.add(exemption);
   }

   /**
    * Exact, case-sensitive match through HashSet.contains, so "Speed" and "speed" are different
    * exemptions.
    */
   public boolean isExempt(String exemption) {
      return this.exemptions.contains(exemption);
   }

   /**
    * Like getAlertReasons, returns the live set, so callers can grant or revoke exemptions by
    * editing it directly.
    */
   public Set getExemptions() {
      return this.exemptions;
   }

   public void setYawGcd(double yawGcd) {
      this.yawGcd = yawGcd;
   }

   public double getYawGcd() {
      return this.yawGcd;
   }

   public void setPitchGcd(double pitchGcd) {
      this.pitchGcd = pitchGcd;
   }

   public double getPitchGcd() {
      return this.pitchGcd;
   }

   public void setYawVariance(double yawVariance) {
      this.yawVariance = yawVariance;
   }

   public double getYawVariance() {
      return this.yawVariance;
   }

   public void setPitchVariance(double pitchVariance) {
      this.pitchVariance = pitchVariance;
   }

   public double getPitchVariance() {
      return this.pitchVariance;
   }

   public void setMoveAttackGap(long moveAttackGap) {
      this.moveAttackGap = moveAttackGap;
   }

   public long getMoveAttackGap() {
      return this.moveAttackGap;
   }

   public void setResolvedClient(String resolvedClient) {
      this.resolvedClient = resolvedClient;
   }

   public String getResolvedClient() {
      return this.resolvedClient;
   }

   public void setConfidence(double confidence) {
      this.confidence = confidence;
   }

   public double getConfidence() {
      return this.confidence;
   }
}
