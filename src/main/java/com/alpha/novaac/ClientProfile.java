package com.alpha.novaac;

import java.util.HashSet;
import java.util.Set;

/**
 * A mutable holder with no synchronization. Callers sharing one instance across threads must
 * coordinate access themselves.
 */
public class ClientProfile {
   private String checkName;
   private String checkType;
   private String checkDetail;
   /**
    * Raw sets compared by equality, so adding the same reason or exemption twice stores it once.
    */
   private final Set alertReasons = new HashSet();
   private final Set exemptions = new HashSet();
   private double lastDistance;
   private double lastHeight;
   private double lastSpeed;
   private double lastYaw;
   private long lastTimestamp;
   private String lastWorld;
   private double violationLevel;

   public void setCheckName(String checkName) {
      this.checkName = checkName;
   }

   public String getCheckName() {
      return this.checkName;
   }

   public void setCheckType(String checkType) {
      this.checkType = checkType;
   }

   public String getCheckType() {
      return this.checkType;
   }

   public void setCheckDetail(String checkDetail) {
      this.checkDetail = checkDetail;
   }

   public String getCheckDetail() {
      return this.checkDetail;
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

   public boolean isExempt(String exemption) {
      return this.exemptions.contains(exemption);
   }

   /**
    * Returns the live set, so an exemption removed through it stops matching in isExempt.
    */
   public Set getExemptions() {
      return this.exemptions;
   }

   public void setLastDistance(double lastDistance) {
      this.lastDistance = lastDistance;
   }

   public double getLastDistance() {
      return this.lastDistance;
   }

   public void setLastHeight(double lastHeight) {
      this.lastHeight = lastHeight;
   }

   public double getLastHeight() {
      return this.lastHeight;
   }

   public void setLastSpeed(double lastSpeed) {
      this.lastSpeed = lastSpeed;
   }

   public double getLastSpeed() {
      return this.lastSpeed;
   }

   public void setLastYaw(double lastYaw) {
      this.lastYaw = lastYaw;
   }

   public double getLastYaw() {
      return this.lastYaw;
   }

   public void setLastTimestamp(long lastTimestamp) {
      this.lastTimestamp = lastTimestamp;
   }

   public long getLastTimestamp() {
      return this.lastTimestamp;
   }

   public void setLastWorld(String lastWorld) {
      this.lastWorld = lastWorld;
   }

   public String getLastWorld() {
      return this.lastWorld;
   }

   public void setViolationLevel(double violationLevel) {
      this.violationLevel = violationLevel;
   }

   public double getViolationLevel() {
      return this.violationLevel;
   }
}
