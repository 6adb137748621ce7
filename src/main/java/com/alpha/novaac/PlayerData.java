/*
 * Stores one player's check state for checks that run on several threads: per-check scores in
 * string-keyed concurrent maps, capped histories, timed evidence and a long list of volatile plain
 * values with getters and setters. Check-keyed families go through addTo, which sums, and
 * takeFrom, which subtracts and stops at zero, and many differently named methods reach the same
 * map, so changing one name's behaviour changes all of them. Histories filled through bounded keep
 * 100 entries oldest first, while positionHistory, teleportHistory, actionDeque and motionHistory
 * are kept newest first. Timed evidence per key is pruned by count and by a 60-second age each
 * time evidence is recorded. Times come from the wall clock, and the "ticks" of several methods
 * are wall-clock milliseconds divided by 50, while counters such as those in tickFlags and
 * setOnGround advance once per call, so calling them twice in one move counts twice.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.bedrock.BedrockInputMode;
import com.alpha.novaac.packet.PacketCorrelationTimeline;
import com.alpha.novaac.predict.MovementPredictor;

/**
 * Holds the per-player check state: buffers and violation levels keyed by check name, timed
 * evidence, short histories and the plain movement/combat values the checks read and write.
 * Touched from several threads, so maps and histories are concurrent and plain values volatile.
 */
public class PlayerData {

    /** Histories keep at most this many entries; older ones are dropped first. */
    private static final int HISTORY_SIZE = 100;
    /** Timed evidence older than this is pruned when new evidence is recorded. */
    private static final long EVIDENCE_KEEP_MS = 60_000L;

    /**
     * May be null: the constructor accepts null, and the methods that ask the server
     * (isClientGround, isExemptFromMovement, getWorldSnapshot) test for it first.
     */
    private final Player player;
    /**
     * Taken once at construction and null when the player is null.
     */
    private final UUID uniqueId;

    /** Click intervals fed by addClickSample and setClickInterval; one collection under both names, read directly. */
    public final Deque<Integer> clickSamples = new ConcurrentLinkedDeque<>();
    /**
     * Not a second deque but the same object as clickSamples, so a sample added through either
     * name shows in both and clearing either clears both.
     */
    public final Deque<Integer> actionQueue = clickSamples;

    // ---- check-keyed values (plain add/subtract; subtracting stops at 0) -------------------

    private final Map<String, Double> buffers = new ConcurrentHashMap<>(); // buffer per check name
    /**
     * The map read by getViolationLevel, getViolation, getCheckLevel and getViolationValue and
     * written by addViolation, raiseViolation, consumeViolation, setViolation and applySimDecay.
     */
    private final Map<String, Double> violationLevels = new ConcurrentHashMap<>(); // violation level per check name
    // The "violations" family: the same levels (FalsePositiveListener decays them).
    private final Map<String, Double> violationScores = violationLevels;
    /**
     * Kept apart from violationLevels: addVl, decayVl and setVl change only this map, and
     * hasViolations reads both.
     */
    private final Map<String, Double> vlScores = new ConcurrentHashMap<>(); // VL per check name
    /**
     * Per-check weights behind addWeight(String, double) and getWeight; the single total changed
     * by addWeight(double) is totalWeight instead.
     */
    private final Map<String, Double> weights = new ConcurrentHashMap<>(); // weight per check name
    /**
     * Cleared by resetFlags but left alone by fullReset.
     */
    private final Map<String, Double> flagWeights = new ConcurrentHashMap<>(); // flag weight per check name
    /**
     * Summed across all checks by getSuspicionScore; neither fullReset nor resetFlags clears it.
     */
    private final Map<String, Double> suspicion = new ConcurrentHashMap<>(); // suspicion per check name
    /**
     * Cleared by both fullReset and resetFlags.
     */
    private final Map<String, Double> flagLevels = new ConcurrentHashMap<>(); // flag level per check name
    /**
     * Cleared by fullReset and by resetCounters.
     */
    private final Map<String, Double> counters = new ConcurrentHashMap<>(); // named counters
    /**
     * One map behind getMetric, getStat, setMetric and addMetricSample, so a stat and a metric
     * with the same key are the same value; no reset clears it.
     */
    private final Map<String, Double> metrics = new ConcurrentHashMap<>(); // named metrics and stats

    /** Timed evidence per key, oldest first. */
    private final Map<String, Deque<TimedEntry>> timedEvidence = new ConcurrentHashMap<>();

    // ---- per-check counters ------------------------------------------------------------------

    private final Map<String, Integer> checkViolationCounts = new ConcurrentHashMap<>();
    /**
     * Raised by recordCheckFlag and read by getFlagCount; cleared by both fullReset and
     * resetFlags.
     */
    private final Map<String, Integer> flagCounts = new ConcurrentHashMap<>();
    /**
     * Only grows through incrementCheckHistory; no reset in this class clears it.
     */
    private final Map<String, Integer> checkHistory = new ConcurrentHashMap<>();
    /**
     * Emptied by clearAlertState together with lastAlertTimes.
     */
    private final Map<String, Integer> consoleWarnCounts = new ConcurrentHashMap<>();
    /**
     * Last alert time per check; a check with no entry reads as 0 through getLastAlertTime.
     */
    private final Map<String, Long> lastAlertTimes = new ConcurrentHashMap<>();
    /**
     * Read by hasToggledChecks and isCheckDisabledForPlayer; a concurrent key set so those reads
     * need no lock.
     */
    private final Set<String> disabledChecks = ConcurrentHashMap.newKeySet();

    // ---- hand-written state ----------------------------------------------------------------

    private volatile double totalWeight;
    /**
     * Starts at 0.0 and is only raised by addMultiplier.
     */
    private volatile double correlationMultiplier;
    /**
     * Counted up by incrementMovementFailedChecks and back to 0 by resetMovementViolations;
     * hasMovementViolations is true while it is above 0.
     */
    private volatile int movementFailedChecks;
    /**
     * addWarnEntry removes from the front until at most this many warnings remain.
     */
    private static final int MAX_WARN_LOGS = 50;
    /**
     * A copy-on-write list, so readers iterating the warn log see a fixed snapshot while
     * addWarnEntry appends and trims.
     */
    private final List<WarnEntry> warnLogs = new CopyOnWriteArrayList<>();
    /**
     * Newest first, unlike the bounded histories: addPosition adds at the head and drops from the
     * tail, and getRecentPosition, getLocationAtTick and getInterpolatedPositions walk it in that
     * order.
     */
    private final Deque<PastPosition> positionHistory = new ConcurrentLinkedDeque<>();
    /**
     * Filled by addRotationHistory oldest first and emptied by resetRotationTracking.
     */
    private final Deque<RotationData> rotationHistory = new ConcurrentLinkedDeque<>();
    /**
     * Filled by recordSample, read by getRecentSamples and emptied by clearSamples.
     */
    private final Deque<ElytraSample> elytraSamples = new ConcurrentLinkedDeque<>();
    /**
     * Filled by addElytraMovement, read by getRecentElytraMovements and emptied by
     * clearElytraMovements.
     */
    private final Deque<ElytraMovement> elytraMovements = new ConcurrentLinkedDeque<>();
    /**
     * Staff members start on the STANDARD level until setAlertDisplayMode changes it.
     */
    private volatile AlertDisplayMode alertDisplayMode = AlertDisplayMode.STANDARD;
    /**
     * Created lazily by getWorldSnapshot; stays null until the first call with a player in a
     * world.
     */
    private volatile WorldBlockAccess worldBlockAccess;
    private final EntityTracker entityTracker = new EntityTracker();
    private final PacketCorrelationTimeline packetTimeline = new PacketCorrelationTimeline();
    /**
     * Latest known snapshot per entity id, written by the updateEntity methods; the tracker in
     * entityTracker keeps the histories.
     */
    private final Map<Integer, PositionSnapshot> entitySnapshots = new ConcurrentHashMap<>();
    /**
     * Holds both per-move samples from recordMoveSample and teleports from recordTeleport, newest
     * first and capped at 100; move samples use wall-clock milliseconds over 50 as tick while
     * teleports keep the tick their caller passes.
     */
    private final Deque<PositionSample> teleportHistory = new ConcurrentLinkedDeque<>();
    private volatile Location pendingTeleportLocation;
    /**
     * hasRecentTeleport is true for this long after lastTeleportTime.
     */
    private static final long RECENT_TELEPORT_MS = 1000L;
    /**
     * Absolute wall-clock millisecond; 0 means no exemption because any current time is past it.
     */
    private volatile long teleportExemptUntil;
    /**
     * One deque per integer key, created the first time the key is read or written.
     */
    private final Map<Integer, Deque<double[]>> tickBiasSamples = new ConcurrentHashMap<>();
    /**
     * Times of ore breaks from addMinedBlock, used by countInWindow and getOresMinedWithin.
     */
    private final Deque<Long> oreTimes = new ConcurrentLinkedDeque<>();
    /**
     * Times of breaks whose material name contains DIAMOND, used by getDiamondsMinedInLastWindow.
     */
    private final Deque<Long> diamondTimes = new ConcurrentLinkedDeque<>();
    /**
     * Times recorded by recordCombatHit; getRecentHitCount counts the last second of them.
     */
    private final Deque<Long> hitTimes = new ConcurrentLinkedDeque<>();
    /**
     * Keyed by the place event object itself; recordPlacement drops entries older than a second
     * each time it adds one.
     */
    private final Map<BlockPlaceEvent, Long> recentPlaces = new ConcurrentHashMap<>();
    /**
     * Capped at 100 by addVelocity and searched by checkVelocityKnown.
     */
    private final List<Vector> velocityHistory = new CopyOnWriteArrayList<>();
    @SuppressWarnings("rawtypes")
    private final LinkedList velocityRecords = new LinkedList();
    /**
     * Not a concurrent list: addPacketTimestamp locks on the list itself while appending and
     * trimming, and getPacketTimestamps hands out the same object.
     */
    private final LinkedList<Long> packetTimestamps = new LinkedList<>();
    private final Deque<Double> simDeviations = new ConcurrentLinkedDeque<>();
    /**
     * Transaction id to the wall-clock send time; recordTransactionAck removes the id and turns
     * the gap into transactionPing.
     */
    private final Map<Integer, Long> pendingTransactions = new ConcurrentHashMap<>();
    /**
     * 0 until the first updateLagSpike call, which therefore never reports a spike.
     */
    private volatile long lastLagCheckTime;
    /**
     * While true, updateSafeAnchor leaves safeLocation unchanged; tryReleaseFrozenAnchor clears
     * it.
     */
    private volatile boolean anchorFrozen;

    // ---- plain state -------------------------------------------------------------------------

    private volatile double accumulatedDistance;
    private volatile boolean actuallyOnGround;
    private final Deque<Double> aimAngleHistory = new ConcurrentLinkedDeque<>();
    private volatile double aimAnomaly;
    private final Deque<Float> aimSamples = new ConcurrentLinkedDeque<>();
    private volatile double aimSmoothness;
    private volatile boolean aimTrackingReady;
    private volatile boolean airborne;
    private volatile boolean airborneBoost;
    private volatile int airborneTicks;
    private volatile double airBudget;
    private volatile int airJumps;
    private volatile int airJumpStreak;
    private volatile int airStreak;
    private volatile int airTicks;
    private volatile int airTicksCount;
    private volatile String alertSound = ""; // empty: AlertManager's default sound
    private volatile boolean alertSuppressed;
    private volatile int attackCount;
    private final List<Long> attackIntervals = new CopyOnWriteArrayList<>();
    private volatile int attackStreak;
    private final List<Long> attackTimes = new CopyOnWriteArrayList<>();
    private volatile double averageElapsedMs;
    private volatile double averageSpeed;
    private volatile double avgSpeed;
    private volatile boolean backward;
    /**
     * First amplifier ever seen per effect type: recordEffects only adds types not yet present and
     * nothing in this class clears it.
     */
    private final Map<PotionEffectType, Integer> baselineAmplifiers = new ConcurrentHashMap<>();
    private volatile double baselineYaw;
    private volatile boolean bedrock;
    /**
     * Written by both setBedrock and setBedrockPlayer.
     */
    private volatile boolean bedrockPlayer;
    private volatile double behavioralRisk;
    private volatile double behavioralRiskScore;
    private final Deque<double[]> bhopSamples = new ConcurrentLinkedDeque<>();
    private volatile int bhopStreak;
    private volatile boolean blockCheckExempt;
    private volatile boolean blocked;
    private volatile boolean blockingPacketLevel;
    private volatile boolean blockingShield;
    private volatile boolean blockPending;
    private volatile Location blockPlace;
    private volatile int blocksMined;
    private volatile boolean bouncing;
    private final Deque<Vector> breakDirectionHistory = new ConcurrentLinkedDeque<>();
    private final List<Double> buildSpeeds = new CopyOnWriteArrayList<>();
    private volatile boolean burstFlagged;
    private volatile double burstSpeed;
    private volatile boolean bypassed;
    private volatile boolean bypassing;
    private volatile boolean checkBypassed;
    private volatile boolean checkExempt;
    private volatile int cleanGroundTicks;
    private final Deque<Long> clickTimes = new ConcurrentLinkedDeque<>();
    private final List<Long> clickIntervals = new CopyOnWriteArrayList<>();
    private volatile double clickKurtosis;
    private volatile double clickSkewness;
    private volatile boolean clientBlocking;
    /**
     * Starts as "Vanilla" until setClientBrand replaces it.
     */
    private volatile String clientBrand = "Vanilla";
    private volatile double clientConfidence;
    private volatile boolean clientOnGround;
    /**
     * Starts as "Java" until setClientType replaces it.
     */
    private volatile String clientType = "Java";
    private volatile String clientVersion;
    private volatile String clientVersionName;
    private volatile boolean climbing;
    private volatile int climbPlaceCount;
    private volatile int collisionExemptionCount;
    private volatile double combatCorrelationScore;
    private volatile boolean combatExempt;
    private volatile boolean connectionUnstable;
    private volatile int consecutive;
    private volatile int consecutiveAirTicks;
    private volatile int consecutiveCount;
    private volatile int consecutiveDeviations;
    private volatile int consecutiveGroundTicks;
    private volatile int consecutiveTicks;
    private volatile boolean constantTpbackActive;
    private volatile int cooldownTicks;
    private volatile boolean coyote;
    /**
     * The from/to pair that pairFor hands out when its destination matches.
     */
    private volatile AttackSample locationPair;
    // Floodgate would report the input mode; without it the mode stays unknown.
    private volatile BedrockInputMode inputMode = BedrockInputMode.UNKNOWN;
    private final List<TimedPose> moveHistory = new CopyOnWriteArrayList<>();
    private volatile MovementPredictor.PredResult lastMovementPredResult;
    /**
     * Newest first and capped at 100 on its own by addRotationHistory, separately from the bounded
     * histories.
     */
    private final ConcurrentLinkedDeque<YawSample> actionDeque = new ConcurrentLinkedDeque<>();
    /**
     * A snapshot taken by recordAttack; getCps does not read it but counts the last second of
     * attacks afresh.
     */
    private volatile int cps;
    private volatile double cpsKurtosis;
    private volatile double cpsSkewness;
    /**
     * Share of critical hits among the last 100 hits, recomputed by recordCombatHit.
     */
    private volatile double criticalRate;
    private volatile double criticalRateCombat;
    private volatile double crossCheckCorrelationBonus;
    private final List<Long> crystalActionTimes = new CopyOnWriteArrayList<>();
    /**
     * One of the five ping fields that keySeedA sets to the same value.
     */
    private volatile int currentPing;
    private volatile boolean cursorFixed;
    private volatile int cursorStreak;
    private volatile boolean dataFlagged;
    private volatile boolean dead;
    private volatile double decay;
    private volatile double decayRate;
    /**
     * Squared length of the last delta as recordDelta stores it, in blocks squared.
     */
    private volatile double deltaSquared;
    /**
     * Mirrors verticalSpeed: setVerticalSpeed writes both.
     */
    private volatile double deltaY;
    private final Deque<Double> descentPenaltyHistory = new ConcurrentLinkedDeque<>();
    private volatile double descentRate;
    private volatile String detectedClient;
    private volatile boolean detectionDisabled;
    private volatile boolean digging;
    private volatile Location digLocation;
    private volatile int dismountTick;
    private volatile int duplicatePosCount;
    private volatile int duplicateStreak;
    private volatile long eatStartTime;
    private volatile int elytraBoostCount;
    /**
     * Whole blocks: addElytraDistance rounds each distance before adding it.
     */
    private volatile int elytraDistanceThisFlight;
    private volatile int elytraHoverViolations;
    private volatile int elytraInvalidPitchTicks;
    private volatile long elytraLandingTime;
    private volatile double elytraMomentum;
    private volatile int elytraSpeedViolations;
    private volatile long elytraStartTime;
    private volatile int elytraTicksWithoutBoost;
    /**
     * Plain stored value; nothing in this class updates it as an average.
     */
    private volatile double ewma;
    private volatile boolean exempt;
    private volatile boolean exemptFromBlockChecks;
    private volatile boolean exemptFromGroundCheck;
    private volatile boolean exemptFromVelocity;
    private volatile int exitTick;
    private volatile Vector exitVelocity;
    private volatile Vector expectedVelocity;
    private volatile boolean explosionActive;
    private volatile int explosionGraceTicks;
    private volatile double fallAccumulator;
    private volatile double fallDistance;
    private volatile double fallDistanceValue;
    private volatile int fallHeight;
    private volatile double fallingTicks;
    private volatile double fallSpeed;
    private volatile int fallTicks;
    private volatile boolean flagged;
    private volatile int flightCounter;
    private volatile int flyCooldown;
    private volatile boolean flyExempt;
    private volatile boolean flyingFlag;
    private volatile boolean forward;
    private volatile double frictionFactor;
    private volatile Location fromLocation;
    private volatile boolean frozen;
    private volatile boolean glideActive;
    private volatile int glideCounter;
    private volatile long glideCycleStart;
    private volatile int glideEnd;
    private volatile boolean glideResetPending;
    private volatile int glideRestarts;
    private volatile long glideStart;
    private volatile int glideStreak;
    private volatile int glideToggleCount;
    private volatile boolean gliding;
    private volatile int graceStartTick;
    private volatile int graceTicks;
    private volatile int groundCounter;
    private volatile double groundDistance;
    private volatile boolean groundedFlag;
    private volatile int groundSpoofStreak;
    private volatile int groundStreak;
    /**
     * Counts moves on ground since the last landing; setOnGround resets it on landing and
     * resetMovementState sets it to 0.
     */
    private volatile int groundTicks;
    private volatile boolean guiMoving;
    private volatile boolean hasActiveExemption;
    private volatile boolean hasBaseline;
    private volatile boolean hasBurstStable;
    private volatile boolean hasBypass;
    private volatile boolean hasExemption;
    private volatile boolean hasFlagLock;
    private volatile boolean hasFlightExemption;
    private volatile boolean hasGroundContact;
    private volatile boolean hasMovementBoost;
    private volatile boolean hasMovementBypass;
    private volatile boolean hasMovementGrace;
    private volatile boolean hasPendingBuffer;
    private volatile boolean hasPendingDamage;
    private volatile boolean hasPendingLanding;
    private volatile boolean hasPendingVelocity;
    private volatile boolean hasPlayedAlertSound;
    private volatile boolean hasRecentAnimation;
    private volatile boolean hasRecentDamage;
    private volatile boolean hasRecentLag;
    private volatile boolean hasRecentSpeedBoost;
    private volatile boolean hasRecentSwing;
    private volatile boolean hasRecentVelocity;
    private volatile boolean hasRotationBaseline;
    private volatile boolean hasRotationTracker;
    private volatile boolean hasSpeedExemption;
    private volatile boolean hasStableFooting;
    private volatile boolean hasSurfaceGround;
    private final Deque<Boolean> hitSamples = new ConcurrentLinkedDeque<>();
    /**
     * Consecutive attacks less than a second apart, kept by setLastHitTime.
     */
    private volatile int hitStreak;
    private volatile double horizontalDelta;
    private volatile double horizontalDistance;
    private volatile int horizontalSampleCount;
    /**
     * Set by setHorizontalSpeed, which first moves the old value to prevHorizontal, and by
     * recordHorizontalSpeed, which does not.
     */
    private volatile double horizontalSpeed;
    private volatile double horizontalSpeedLevel;
    private volatile double horizontalVelocity;
    private volatile int hoverCooldown;
    private volatile int hoverCount;
    private volatile boolean hovering;
    private volatile boolean inAir;
    private volatile boolean inBlockedState;
    private volatile boolean inCombat;
    private volatile boolean inDeathWindow;
    private volatile boolean inGui;
    private volatile boolean inLava;
    private volatile boolean inLiquid;
    private volatile boolean inLiquidOrAir;
    private volatile boolean inPostFall;
    private volatile int invalidGroundTicks;
    private volatile int invalidSprintTicks;
    private volatile boolean inVehicle;
    private volatile int inventoryClickCount;
    private final List<Long> inventoryClickIntervals = new CopyOnWriteArrayList<>();
    private volatile boolean inventoryOpen;
    private volatile boolean inWater;
    private volatile int itemUseTicks;
    private volatile double jitter;
    private volatile int joinTick;
    /**
     * Set to the wall clock at construction; getTimeSinceJoin, getTicksSinceJoin, isInGracePeriod
     * and isRecentlyJoined measure from it.
     */
    private volatile long joinTime;
    private volatile int jumpArcCount;
    private volatile int jumpCount;
    private volatile boolean jumping;
    private volatile int jumpTicks;
    private volatile long jumpTime;
    /**
     * A three-element array handed out by reference, so callers change it in place.
     */
    private volatile int[] keystateSamples = new int[3];
    /**
     * Rebuilt from scratch on every recordEffects call, so it holds only the effects of the latest
     * sync.
     */
    private final Map<PotionEffectType, Integer> knownPotionAmplifiers = new ConcurrentHashMap<>();
    private volatile boolean lagExempt;
    private volatile boolean lagging;
    private volatile boolean laggyConnection;
    private volatile double lagScore;
    /**
     * Set by updateLagSpike and read by isLagSpiking, hasViolationLevel and violationLevels().
     */
    private volatile boolean lagSpiking;
    private volatile int landingCount;
    private volatile int lastActionTick;
    private volatile long lastAdaptiveProfileTime;
    private volatile double lastAimAngle;
    private volatile long lastAimCheckTime;
    private volatile long lastAirTime;
    private volatile long lastAlertTime;
    private volatile int lastAnimationTick;
    private volatile long lastAnimationTime;
    private volatile long lastArmorTime;
    private volatile Location lastAttackerLocation;
    private volatile long lastAttackTime;
    private volatile long lastBedLeaveTime;
    private volatile long lastBedrockClickCheck;
    private volatile long lastBlockBreakTime;
    private volatile long lastBlockChangeTime;
    private volatile long lastBlockInteraction;
    private volatile long lastBlockInteractionTime;
    private volatile Location lastBlockLocation;
    private volatile long lastBlockPlace;
    private volatile long lastBlockPlaceTime;
    private volatile int lastBlockTick;
    private volatile long lastBlockTime;
    private volatile int lastBoatTick;
    private volatile long lastBoostTime;
    private volatile double lastBounceSpeed;
    private volatile int lastBounceTick;
    private volatile long lastBowShotTime;
    private volatile long lastBriefExemptTime;
    private volatile long lastCadenceTime;
    private volatile long lastCheckTime;
    private volatile long lastClickTime;
    private volatile long lastClimbTime;
    private volatile long lastCollisionVelocityTime;
    private volatile int lastContactTick;
    private volatile double lastDamage;
    private volatile long lastDamageMillis;
    private volatile int lastDamageTick;
    private volatile long lastDamageTime;
    private volatile long lastDeathTime;
    private volatile double lastDeltaX;
    private volatile double lastDeltaY;
    private volatile double lastDeltaZ;
    private volatile Location lastDigBlock;
    private volatile long lastDigTime;
    private volatile long lastEatTime;
    /**
     * Moved by recordEffects only when an effect type appears that the previous sync did not have.
     */
    private volatile long lastEffectGainTime;
    /**
     * Moved by recordEffects only when a type from the previous sync is missing now.
     */
    private volatile long lastEffectLossTime;
    private volatile long lastElytraBoostTime;
    private volatile long lastElytraEquipTime;
    private volatile float lastElytraPitch;
    private volatile int lastElytraSpeed;
    private volatile long lastElytraTime;
    private volatile float lastElytraYaw;
    private volatile long lastEnvironmentalDamageTime;
    private volatile int lastExplosionTick;
    private volatile long lastExplosionTime;
    private volatile long lastFallDamageTime;
    private volatile long lastFireworkBoost;
    private volatile long lastFireworkTime;
    private volatile long lastFlagTime;
    private volatile long lastFlightExemptTime;
    private volatile long lastFlightTime;
    private volatile long lastFlyingTime;
    private volatile long lastGlideEnd;
    private volatile long lastGlideStopTime;
    private volatile long lastGlideTime;
    private volatile long lastGlideToggleTime;
    private volatile int lastGroundTick;
    private volatile long lastGroundTime;
    private volatile long lastGuiMoveTime;
    private volatile long lastHeldChange;
    private volatile long lastHistoryTime;
    private volatile boolean lastHitCritical;
    private volatile int lastHitTick;
    /**
     * Written by recordCombatHit and setLastHitTime; setLastHitTime measures its streak from
     * whichever wrote last.
     */
    private volatile long lastHitTime;
    private volatile long lastHopTime;
    private volatile double lastHorizontal;
    /**
     * Recomputed from the stored deltas by commitDelta, which first copies it into prevHorizontal.
     */
    private volatile double lastHorizontalDistance;
    private volatile double lastHorizontalSpeed;
    private volatile int lastHoverTick;
    private volatile long lastIceContact;
    private volatile long lastImpulseTime;
    private volatile long lastInteractTime;
    /**
     * Kept by recordClickTime for inventory clicks only, apart from lastClickTime.
     */
    private volatile long lastInventoryClickTime;
    /**
     * Kept by recordAttackClick for attacks only, apart from the inventory click time.
     */
    private volatile long lastAttackClickTime;
    private volatile long lastInventoryCloseTime;
    private volatile long lastInventoryOpenTime;
    private volatile long lastItemInteractTime;
    private volatile long lastItemSwitch;
    private volatile long lastItemUseTime;
    private volatile long lastJumpTime;
    private volatile long lastKnockbackTime;
    /**
     * Stamped by setOnGround on the move where the ground state turns from false to true.
     */
    private volatile long lastLandTime;
    private volatile long lastLastConstantTpbackTime;
    private volatile long lastLiquidEnterTime;
    private volatile long lastLiquidExemptTime;
    private volatile long lastLiquidExitTime;
    private volatile int lastLiquidTick;
    private volatile long lastLiquidTime;
    private volatile Location lastLocation;
    /**
     * Set by updateMotion as to minus from; resetMovementState sets it to null.
     */
    private volatile Vector lastMotion;
    private volatile long lastMotionResetTime;
    private volatile long lastMovePacketTime;
    private volatile long lastMoveTime;
    private volatile long lastMoveTimestamp;
    private volatile Location lastPacketLocation;
    private volatile long lastPacketTime;
    private volatile float lastPitch;
    private volatile Location lastPlacedLocation;
    private volatile long lastPlacedTime;
    private volatile long lastPlacementTime;
    private volatile long lastPlaceTime;
    private volatile Location lastPosition;
    private volatile boolean lastPositionChanged;
    private volatile long lastPositionTime;
    private volatile long lastPushTime;
    private volatile long lastRecoverTime;
    private volatile long lastRespawnTime;
    /**
     * Returned by getLastTotemTime.
     */
    private volatile long lastResurrectTime;
    private volatile long lastRiptideTime;
    private volatile boolean lastRotationChanged;
    private volatile long lastRotationTime;
    private volatile double lastSafeHeight;
    private volatile long lastSafeTime;
    private volatile long lastSampleTime;
    private volatile Vector lastServerVelocity;
    private volatile long lastSetbackTime;
    private volatile long lastShiftTime;
    private volatile long lastSimTime;
    private volatile long lastSlipTime;
    private volatile long lastSlotSwitchTime;
    private volatile long lastSlowFallTime;
    private volatile long lastSmoothingUpdate;
    private volatile long lastSmoothViolation;
    private volatile long lastSnapUpdate;
    private volatile long lastSnapViolation;
    private volatile long lastSneakSprintTime;
    private volatile boolean lastSneakState;
    private volatile long lastSneakTime;
    private volatile long lastSneakTogglesTime;
    private volatile long lastSoupTime;
    private volatile double lastSpeed;
    private volatile long lastSpiderClimbTime;
    private volatile long lastSprintTime;
    private volatile long lastStallTime;
    private volatile int lastStandingOnBoatTick;
    private volatile long lastSteerTime;
    private volatile long lastSwapTime;
    private volatile double lastSwing;
    private volatile int lastSwingCount;
    private volatile int lastSwingTick;
    private volatile long lastSwingTime;
    private volatile int lastTargetId;
    private volatile Location lastTeleportLocation;
    private volatile int lastTeleportTick;
    /**
     * Written by recordTeleport, setPendingTeleport and setLastTeleportTime; MovementFlags treats
     * moves within 1000 ms of it (2000 ms while lagging) as in the teleport window.
     */
    private volatile long lastTeleportTime;
    private volatile int lastTickSample;
    private volatile long lastTickValue;
    private volatile long lastTimerNanos;
    private volatile long lastTimerUpdate;
    private volatile Location lastTo;
    private volatile long lastToolTime;
    private volatile long lastTotemPopTime;
    private volatile long lastTotemRefillTime;
    private volatile long lastTotemUsageTime;
    private volatile long lastUseEntityTime;
    private volatile long lastUseItemTime;
    private volatile long lastUseTime;
    private volatile long lastVehicleExitTime;
    private volatile Vector lastVehicleMotion;
    private volatile int lastVehicleTick;
    /**
     * A clone made by addVelocity; isDuplicateVelocity and getClientVelocity read it.
     */
    private volatile Vector lastVelocity;
    private volatile int lastVelocityTick;
    /**
     * Also returned by getVelocityStamp, and getVelocityAgeTicks measures from it.
     */
    private volatile long lastVelocityTime;
    private volatile double lastVerticalMotion;
    private volatile double lastVerticalSpeed;
    private volatile double lastVerticalVelocity;
    private volatile long lastWaterContactTime;
    private volatile int lastWindChargeTick;
    private volatile int lastWindowId;
    private volatile double lastX;
    private volatile double lastY;
    private volatile float lastYaw;
    /**
     * commitDelta moves it into prevYMotion before storing the new vertical delta.
     */
    private volatile double lastYMotion;
    private volatile double lastZ;
    private volatile int latency;
    private volatile double latencyJitter;
    private volatile boolean left;
    private volatile long levitationTime;
    private volatile boolean liquidExempt;
    /**
     * Oldest first through bounded, so getPastLocation and getRecentLocation count from the tail
     * to make index 0 the newest.
     */
    private final Deque<Location> locationHistory = new ConcurrentLinkedDeque<>();
    private volatile Vector lookDirection;
    private final Deque<Double> lookDots = new ConcurrentLinkedDeque<>();
    private volatile int lowAirTicks;
    private final Deque<double[]> lowHopHistory = new ConcurrentLinkedDeque<>();
    private volatile long millisSinceLastClick;
    private volatile double minDescent;
    private final Deque<Double> miningAngles = new ConcurrentLinkedDeque<>();
    private volatile int missedSwingTick;
    private volatile boolean mitigationExempt;
    private volatile boolean mobile;
    /**
     * Newest first: addMotionHistory inserts at index 0 and drops index 100.
     */
    private final List<Vector> motionHistory = new CopyOnWriteArrayList<>();
    private volatile boolean mountedBoat;
    private final Deque<Long> moveIntervals = new ConcurrentLinkedDeque<>();
    private volatile double movementEWMA;
    private volatile boolean movementFrozen;
    private volatile int movementSettleTicks;
    private volatile boolean movementSuspended;
    private final Deque<MovementTrack> movementTracks = new ConcurrentLinkedDeque<>();
    private volatile int movePackets;
    private volatile int moveTicks;
    private volatile int nearbyPlaceCount;
    private volatile boolean nearGround;
    private volatile int noClipCount;
    private volatile int noSwingPlacements;
    private volatile int offGroundTicks;
    private volatile boolean onGround;
    private volatile boolean onGroundFlag;
    private volatile int onGroundTicks;
    private volatile boolean onIce;
    private volatile boolean onIceEdge;
    private volatile boolean onSlabOrStair;
    private volatile boolean onSlime;
    private volatile boolean onSpecialBlock;
    private volatile int oresMined;
    private final List<Long> packetIntervals = new CopyOnWriteArrayList<>();
    private final Deque<Long> packetQueue = new ConcurrentLinkedDeque<>();
    private volatile boolean patternFlagged;
    private volatile int peakCps;
    private volatile double peakSpeed;
    private volatile double peakY;
    private final Deque<Long> pendingAttacks = new ConcurrentLinkedDeque<>();
    private volatile int pendingAttackTick;
    private volatile double pendingDistance;
    private volatile Vector pendingMovement;
    private volatile Location pendingSetback;
    /**
     * Read by MovementFlags, where any value above 0 opens the teleport window;
     * resetTeleportWindow sets it to 0.
     */
    private volatile int pendingTeleports;
    private volatile Vector pendingVelocity;
    private volatile Location persistentRollbackLocation;
    private volatile int phaseCount;
    private volatile int phaseCounter;
    private volatile int phaseCountSafe;
    private volatile boolean physicsExempt;
    /**
     * keySeedA reads it for the jitter before overwriting it with the new sample.
     */
    private volatile int ping;
    private volatile int pingEstimate;
    private volatile double pingJitter;
    /**
     * Recomputed on every acknowledgement, so one valid acknowledgement clears it again.
     */
    private volatile boolean pingSpoofing;
    /**
     * The last id acknowledged with a known send time; a repeat of this id does not count as
     * spoofing.
     */
    private volatile int lastAckedTransaction;
    /**
     * keySeedA's ping in whole 50 ms ticks, rounded down.
     */
    private volatile int pingTicks;
    private volatile int pingValue;
    private volatile double pingVariance;
    private volatile int pitchDelta;
    private final List<Float> pitchDeltas = new CopyOnWriteArrayList<>();
    private final List<Float> pitchHistory = new CopyOnWriteArrayList<>();
    private final List<Long> placeDelays = new CopyOnWriteArrayList<>();
    private final List<Long> placeIntervals = new CopyOnWriteArrayList<>();
    private final List<Long> placeTimes = new CopyOnWriteArrayList<>();
    private volatile String platform;
    /**
     * Current effects by type, rebuilt by recordEffects; its previous key set is what
     * recordEffects compares against.
     */
    private final Map<PotionEffectType, PotionEffect> potionEffectCache = new ConcurrentHashMap<>();
    private volatile double predAccuracyEwma;
    private volatile double predictedH;
    private volatile double predictionAccuracy;
    private volatile int predictionAimViolations;
    private volatile double predictiveLockBuffer;
    private volatile Location preSpectateLocation;
    private volatile GameMode preSpectateMode;
    /**
     * Written by both commitDelta and setHorizontalSpeed, each moving its own current value here.
     */
    private volatile double prevHorizontal;
    /**
     * Written by setLocations (with the to-location) and by updateMotion (with the from-location).
     */
    private volatile Location previousLocation;
    private volatile double previousSpeed;
    private volatile Vector previousVector;
    /**
     * The motion before the latest updateMotion call.
     */
    private volatile Vector previousVelocity;
    private volatile double previousVerticalSpeed;
    private volatile double prevY;
    /**
     * The vertical delta before the one commitDelta stored last.
     */
    private volatile double prevYMotion;
    private volatile int punishmentCount;
    private volatile int recentAirTicks;
    private final Deque<Double> recentAttackAngles = new ConcurrentLinkedDeque<>();
    private final List<Long> recentAttackIntervals = new CopyOnWriteArrayList<>();
    private final List<Long> recentCrystalTimestamps = new CopyOnWriteArrayList<>();
    private volatile double recentDistance;
    private volatile boolean recentlyFlagged;
    private final List<Vector> recentOffsets = new CopyOnWriteArrayList<>();
    private volatile double recentPitchAbs;
    private volatile double recentSpeed;
    private final List<Vector> recentVectors = new CopyOnWriteArrayList<>();
    private final List<Vector> recentVelocities = new CopyOnWriteArrayList<>();
    private volatile Vector recentVelocity;
    /**
     * Raised by recordViolation(); getRecentViolations and getRecentViolationCount both return it.
     */
    private volatile int recentViolations;
    /**
     * Gaps between totem refills in milliseconds, oldest first; refillStdDev is recomputed from
     * all of them on each refill.
     */
    private final Deque<Long> refillIntervals = new ConcurrentLinkedDeque<>();
    private volatile double refillStdDev;
    private volatile int repeatCount;
    private volatile boolean respawning;
    private volatile boolean right;
    private volatile int riptideTick;
    private volatile double risingRate;
    private volatile Location rollbackLocation;
    private volatile boolean rotating;
    private volatile long rotationBaselineTime;
    private volatile boolean rotationBlocked;
    /**
     * Raised by updateYawDelta, which copies it into rotationStreak; resetRotationTracking sets
     * both to 0.
     */
    private volatile int rotationCount;
    private volatile double rotationDeltaA;
    private volatile double rotationDeltaB;
    /**
     * Absolute yaw steps between consecutive rotations from addRotationHistory, oldest first.
     */
    private final List<Float> rotationSamples = new CopyOnWriteArrayList<>();
    private volatile int rotationStreak;
    private volatile boolean rotationTracker;
    /**
     * Cloned by updateSafeAnchor, which leaves it alone while the anchor is frozen.
     */
    private volatile Location safeLocation;
    private volatile int scaffoldConsecutive;
    private volatile int scaffoldCount;
    private volatile int scaffoldSneakToggle;
    private volatile int scaffoldStreak;
    private volatile int scaffoldTicks;
    private volatile int sensitivityMode;
    private volatile boolean sequenceFlagged;
    private volatile boolean serverOnGround;
    private volatile boolean setbackPending;
    private volatile int simTicks;
    private final Deque<Double> simulationDecayHistory = new ConcurrentLinkedDeque<>();
    private volatile double simulationOffset;
    private volatile boolean simulationPaused;
    private volatile boolean simValid;
    private volatile boolean slowMode;
    private volatile int smoothAimViolations;
    private volatile int smoothCount;
    private volatile double smoothedSpeed;
    private volatile int smoothingBuffer;
    private volatile int snapAimViolations;
    private volatile float snapBaseYaw;
    private volatile int snapBuffer;
    private volatile int snapCount;
    private volatile long snapStartTime;
    private volatile float snapYaw;
    private volatile boolean sneakBlocked;
    /**
     * Raised by setLastSneakTime on every call.
     */
    private volatile int sneakCount;
    private volatile boolean sneaking;
    private volatile boolean sneakingState;
    private volatile int sneakTicks;
    /**
     * getSneakToggles and getSneakToggleCount both return it.
     */
    private volatile int sneakToggles;
    private volatile boolean soundAlertsEnabled = true;
    private volatile boolean spawnProtected;
    private volatile long spawnTime;
    private volatile GameMode spectateGameMode;
    private volatile Location spectateLocation;
    /**
     * Written by setSpectateTarget and setSpectatingTarget alike; isSpectating is true while it is
     * not null.
     */
    private volatile Player spectatingTarget;
    private volatile int speedCooldown;
    private volatile int speedCount;
    private final List<Double> speedHistory = new CopyOnWriteArrayList<>();
    private volatile double speedPenalty;
    private volatile double speedRatio;
    private volatile int speedStreak;
    private volatile double speedVariance;
    private volatile int spiderStreak;
    private volatile boolean sprinting;
    private volatile long sprintStartTime;
    private volatile int sprintTicks;
    private final List<Long> sprintToggleTimes = new CopyOnWriteArrayList<>();
    private volatile boolean stableGround;
    private volatile int stableGroundTicks;
    private volatile int stableTicks;
    private volatile boolean standingOnSupport;
    private volatile int stepCount;
    private volatile int stepHeight;
    private volatile int stillTicks;
    private volatile int strafeCount;
    private volatile boolean stuck;
    private volatile int subtleTimerStreak;
    private volatile int suppressionTicks;
    private volatile boolean suspended;
    private volatile double sustainedAirScore;
    private volatile boolean swimming;
    private volatile int swingCount;
    private volatile boolean swinging;
    private volatile int swingTick;
    private volatile int switchCount;
    private volatile int switchCounter;
    private volatile boolean swungThisTick;
    private volatile Vector taggedVelocity;
    private volatile boolean taggedVelocityHandled;
    private volatile long taggedVelocityTime;
    private volatile int targetEntityId;
    private volatile boolean teleportGraceActive;
    private volatile int teleportGraceTicks;
    private volatile int teleportId;
    private volatile boolean teleportPending;
    private volatile int teleportState;
    /**
     * A countdown that tickFlags lowers by one per call down to 0; MovementFlags opens the
     * teleport window while it is above 0.
     */
    private volatile int teleportTicks;
    /**
     * Counts up once per tickFlags call; resetTeleportState sets it to 0.
     */
    private volatile int ticksSinceTeleport;
    private volatile boolean temporarilyExempt;
    /**
     * Counted up by tickFlags; getTickCount, getActiveTicks and getAgeTicks all return it, and
     * resetTickWindow sets it to 0.
     */
    private volatile int tickCount;
    private volatile int tickLatency;
    private volatile int tickOffset;
    private volatile double tickRate;
    private volatile int ticks;
    private volatile int ticksExisted;
    private volatile int ticksSinceDamage;
    private volatile int ticksSinceGround;
    private volatile int ticksSinceInventoryOpen;
    private volatile int ticksSinceJump;
    private volatile int ticksSinceRespawn;
    private volatile int ticksSinceServerVelocity;
    private volatile int ticksSinceSprint;
    private volatile int ticksSinceVelocity;
    private volatile long tickTimestamp;
    /**
     * Whole milliseconds: adjustTimerBalance drops the fraction of what it adds.
     */
    private volatile long timerBalance;
    private volatile double timerDebt;
    private volatile double timerDebtGrowth;
    private volatile boolean timerGraceActive;
    private final List<Long> timerIntervals = new CopyOnWriteArrayList<>();
    private volatile int timerSampleCount;
    /**
     * Capped at 100 by recordTimerSample, while timerSampleCount keeps counting past that.
     */
    private final List<Double> timerSamples = new CopyOnWriteArrayList<>();
    private volatile double timerScore;
    private volatile int timerSubtleCount;
    private volatile Location toLocation;
    private volatile int totalCombatHits;
    private final Deque<Long> totemIntervals = new ConcurrentLinkedDeque<>();
    private volatile double totemIntervalSD;
    private volatile double trackedFallDistance;
    private volatile boolean trackingRotationSnap;
    private volatile int transactionPing;
    private volatile boolean trusted;
    private volatile double trustFactor;
    private volatile double trustScore;
    private volatile int useItemTicks;
    private volatile boolean usingItem;
    private volatile int usingItemTicks;
    private volatile double varianceValue;
    private volatile boolean vehicleExempt;
    private volatile int vehicleTicks;
    private volatile boolean vehicleTracked;
    /**
     * Returned by getVelocity and getVelocityVector and as a clone by getVelocityCopy.
     */
    private volatile Vector velocity;
    private volatile boolean velocityActive;
    private volatile double velocityAverage;
    /**
     * getVelocityBudget rounds it up to whole ticks.
     */
    private volatile double velocityBudget;
    private volatile int velocityConsecutiveViolations;
    /**
     * Each entry is a two-element array holding a Vector and an Integer, in that order, from
     * addVelocityEntry.
     */
    private final Deque<Object[]> velocityEntryEntries = new ConcurrentLinkedDeque<>();
    private volatile double velocityEWMA;
    private volatile boolean velocityExempt;
    private volatile int velocityExemption;
    private volatile int velocityExemptionCount;
    private volatile long velocityExpiry;
    /**
     * MovementFlags marks the move as low velocity when this is under 1.0E-4.
     */
    private volatile double velocityMagnitudeSquared;
    /**
     * Set by applyVelocity and setVelocityTimers, cleared by consumeVelocity and
     * resetVelocityTracking.
     */
    private volatile boolean velocityPending;
    private volatile int velocityReceivedTick;
    private volatile int velocitySampleCount;
    private volatile int velocityStreak;
    private volatile int velocityTicks;
    private volatile double velocityVariance;
    private volatile double verticalMotion;
    private volatile double verticalSpeed;
    private volatile double verticalVelocity;
    private volatile int violationCount;
    private volatile boolean violationTracked;
    private volatile boolean waitingForVelocity;
    private volatile boolean wasBlockBrokenRecently;
    private volatile boolean wasElytraEquipped;
    private volatile boolean wasGliding;
    private volatile boolean wasLastOnGround;
    /**
     * The ground state as of the previous updateGroundState call.
     */
    private volatile boolean wasOnGround;
    private volatile boolean wasRecentlyDamaged;
    private volatile boolean wasSneaking;
    private volatile boolean wasSneakingLastTick;
    private final Deque<Location> waterContactHistory = new ConcurrentLinkedDeque<>();
    private volatile int windChargeTick;
    private volatile int windowConfirmSent;
    /**
     * Oldest first and capped at 100; isAimTrackingReady needs 16 entries.
     */
    private final List<Float> yawDeltas = new CopyOnWriteArrayList<>();
    private final List<Float> yawHistory = new CopyOnWriteArrayList<>();

    /**
     * The join time is stamped here, so a data object made late starts its grace period late.
     */
    public PlayerData(Player player) {
        this.player = player;
        // A null player leaves the id null rather than failing.
        this.uniqueId = player == null ? null : player.getUniqueId();
        this.joinTime = System.currentTimeMillis();
    }

    // ---- nested types -----------------------------------------------------------------------

    /** One stored position; tick is wall-clock time in 50 ms steps. Newest first in the history. */
    public static class PastPosition {
        /**
         * Wall-clock milliseconds divided by 50 when made by addPosition.
         */
        public final long tick;
        public final Location location;

        /**
         * The location is stored as given; addPosition passes a clone.
         */
        public PastPosition(long tick, Location location) {
            this.tick = tick;
            this.location = location;
        }

        /**
         * Linear interpolation from next, the older entry (t = 0), toward prev, the newer one
         * (t = 1), as the rewind callers pass them; world from next.
         */
        public static Location getInterpolated(PastPosition next, PastPosition prev, double t) {
            // Example: next at x 10 and prev at x 12 with t 0.25 gives x 10.5; t outside 0 to 1
            // extrapolates past either end.
            Location a = next.location;
            Location b = prev.location;
            // The four-argument Location leaves yaw and pitch at 0, so the result carries position
            // only.
            return new Location(a.getWorld(),
                    a.getX() + (b.getX() - a.getX()) * t,
                    a.getY() + (b.getY() - a.getY()) * t,
                    a.getZ() + (b.getZ() - a.getZ()) * t);
        }
    }

    /** One elytra move as sampled by GlideUtil. */
    public static class ElytraSample {
        public final double horizontal;
        public final double vertical;
        public final float pitch;
        public final long time;

        /**
         * Values are stored as passed; recordSample is the method here that builds them.
         */
        public ElytraSample(double horizontal, double vertical, float pitch, long time) {
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.pitch = pitch;
            this.time = time;
        }
    }

    /** One elytra move as recorded by the elytra simulation. */
    public static class ElytraMovement {
        public final double hSpeed;
        public final double yDelta;
        public final float pitch;
        public final long time;

        /**
         * Built by addElytraMovement with the values its caller passes.
         */
        public ElytraMovement(double hSpeed, double yDelta, float pitch, long time) {
            this.hSpeed = hSpeed;
            this.yDelta = yDelta;
            this.pitch = pitch;
            this.time = time;
        }
    }

    /** One rotation with the time it was seen. */
    public static class RotationData {
        public final float yaw;
        public final float pitch;
        public final long timestamp;

        /**
         * addRotationHistory stamps each one with the wall clock.
         */
        public RotationData(float yaw, float pitch, long timestamp) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.timestamp = timestamp;
        }
    }

    /** How much detail alerts show to this staff member. */
    public enum AlertDisplayMode {
        COMPACT,
        STANDARD,
        DEBUG
    }

    /** A warning kept for the warn-log menu. */
    public static class WarnEntry extends WarnLogEntry {
        /**
         * Adds nothing to WarnLogEntry; addWarnEntry keeps these in warnLogs.
         */
        public WarnEntry(long timestamp, String checkName, int vl, String info, String playerName) {
            super(timestamp, checkName, vl, info, playerName);
        }
    }

    /** One piece of timed evidence. */
    private static final class TimedEntry {
        final double weight;
        final long time;

        /**
         * The weight is stored but countTimed counts entries without reading it.
         */
        TimedEntry(double weight, long time) {
            this.weight = weight;
            this.time = time;
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static void addTo(Map<String, Double> map, String key, double amount) {
        // The first amount for a key creates it; there is no floor here, so a negative amount can
        // take a value below zero.
        map.merge(key, amount, Double::sum);
    }

    /** Subtracts, never going below zero. */
    private static void takeFrom(Map<String, Double> map, String key, double amount) {
        // A missing key is read as 0 and the result stored, so taking from an absent key leaves a
        // 0.0 entry; example: 0.3 minus 0.5 is stored as 0.0.
        map.compute(key, (k, v) -> Math.max(0.0, (v == null ? 0.0 : v) - amount));
    }

    /**
     * Strictly greater, so entries sitting at 0.0 left by takeFrom do not count; an empty map
     * gives false.
     */
    private static boolean anyAbove(Map<String, Double> map, double limit) {
        for (double v : map.values()) {
            if (v > limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty map gives 0.0.
     */
    private static double sum(Map<String, Double> map) {
        double total = 0.0;
        for (double v : map.values()) {
            total += v;
        }
        return total;
    }

    /** Appends at the tail and drops the oldest entries past HISTORY_SIZE. */
    private static <T> void bounded(Collection<T> history, T value) {
        // add appends at the tail for both deques and lists, so the oldest entry is at the head.
        history.add(value);
        trim(history);
    }

    /**
     * The collection must be a Deque or a List; any other type would fail the List cast once it
     * grows past 100.
     */
    private static <T> void trim(Collection<T> history) {
        while (history.size() > HISTORY_SIZE) {
            // On a copy-on-write list each removal copies the array, which is why bounded trims
            // one entry per append.
            if (history instanceof Deque) {
                ((Deque<T>) history).pollFirst();
            } else {
                ((List<T>) history).remove(0);
            }
        }
    }

    /** The last count entries, oldest first. */
    private static <T> List<T> lastN(Collection<T> history, int count) {
        // Works on a copy, so the caller may change the result; a count above the size returns
        // everything, while a negative count makes the start index pass the size and subList
        // throws.
        List<T> all = new ArrayList<>(history);
        return new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
    }

    /**
     * Walks in iteration order, so the index means oldest-first for bounded histories and
     * newest-first for head-inserted ones; an index past the end returns null.
     */
    private static <T> T nth(Collection<T> history, int index) {
        if (index < 0) {
            return null;
        }
        int i = 0;
        for (T value : history) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    /**
     * The bound is inclusive: a time equal to since is counted.
     */
    private static int countSince(Collection<Long> times, long since) {
        int n = 0;
        for (long t : times) {
            if (t >= since) {
                n++;
            }
        }
        return n;
    }

    /**
     * Both limits are measured from the time passed in, not the clock: recording with time 100_000
     * drops head entries older than 40_000 and keeps at most 100.
     */
    private void recordTimed(String key, double weight, long time) {
        Deque<TimedEntry> entries = timedEvidence.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        entries.addLast(new TimedEntry(weight, time));
        // Only the head is tested for age, so entries recorded out of time order can stay behind
        // an older head until it goes.
        while (entries.size() > HISTORY_SIZE
                || (!entries.isEmpty() && entries.peekFirst().time < time - EVIDENCE_KEEP_MS)) {
            entries.pollFirst();
        }
    }

    /** Entries of the key recorded in (now - windowMs, now]. */
    private int countTimed(String key, long now, long windowMs) {
        // Example: now 10_000 and window 1_000 counts entries with times 9_001 through 10_000;
        // entries timed after now are left out.
        Deque<TimedEntry> entries = timedEvidence.get(key);
        if (entries == null) {
            return 0;
        }
        int n = 0;
        for (TimedEntry e : entries) {
            if (e.time > now - windowMs && e.time <= now) {
                n++;
            }
        }
        return n;
    }

    // ---- identity, histories and derived values -----------------------------------------------

    public void addClickSample(int interval) {
        // Pushes into the shared clickSamples/actionQueue deque and records the click's clock time
        // for getClickCount.
        bounded(clickSamples, interval);
        bounded(clickTimes, System.currentTimeMillis());
        lastClickTime = System.currentTimeMillis();
    }

    public void addCrystalInteractTimestamp(long time) {
        bounded(recentCrystalTimestamps, time);
    }

    public void addElytraDistance(double distance) {
        // Math.round rounds each piece on its own: ten additions of 0.4 add nothing, while one of
        // 1.5 adds 2.
        elytraDistanceThisFlight += (int) Math.round(distance);
    }

    public void addElytraMovement(double hSpeed, double yDelta, float pitch, long time) {
        bounded(elytraMovements, new ElytraMovement(hSpeed, yDelta, pitch, time));
    }

    /**
     * Example: samples 1, 2, 3, 4 store 10.0; sending the same four again returns false because
     * the stored sum is unchanged.
     */
    public boolean addMetricSample(String key, long a, long b, long c, long d) {
        // Keeps the latest sum under the key; true when it changed.
        double value = a + b + c + d;
        Double old = metrics.put(key, value);
        // The first sample for a key always reports a change.
        return old == null || old != value;
    }

    public void addMinedBlock(Material material, boolean ore) {
        // One clock reading serves the counters, both histories and the break time, so they agree.
        long now = System.currentTimeMillis();
        blocksMined++;
        if (ore) {
            oresMined++;
            bounded(oreTimes, now);
        }
        // Any material whose name contains DIAMOND counts, whether or not the caller marked it as
        // an ore.
        if (material != null && material.name().contains("DIAMOND")) {
            bounded(diamondTimes, now);
        }
        lastBlockBreakTime = now;
    }

    public void addMultiplier(double amount) {
        correlationMultiplier += amount;
    }

    public void addPacketTimestamp(long time) {
        // Locks on the list itself because LinkedList is not a concurrent collection.
        synchronized (packetTimestamps) {
            packetTimestamps.addLast(time);
            while (packetTimestamps.size() > HISTORY_SIZE) {
                packetTimestamps.removeFirst();
            }
        }
    }

    public void addPosition(Location location) {
        // Newest first; the tick is wall-clock time on a 50 ms scale.
        positionHistory.addFirst(new PastPosition(System.currentTimeMillis() / 50L, location.clone()));
        // Removal from the tail drops the oldest, since this history is newest first.
        while (positionHistory.size() > HISTORY_SIZE) {
            positionHistory.pollLast();
        }
    }

    public void addRotationHistory(float yaw, float pitch) {
        // One clock reading stamps both the rotation history and the yaw sample.
        long now = System.currentTimeMillis();
        bounded(rotationHistory, new RotationData(yaw, pitch, now));
        // The yaw step since the previous rotation, oldest first.
        YawSample previous = actionDeque.peekFirst();
        // The step is stored without sign, after Statistics.normalizeAngle has brought the
        // difference into its range.
        if (previous != null) bounded(rotationSamples, Math.abs((float) Statistics.normalizeAngle(yaw - previous.yaw)));
        // Newest first, at most 100.
        actionDeque.addFirst(new YawSample(yaw, pitch, now));
        if (actionDeque.size() > 100) actionDeque.pollLast();
    }

    public Deque<YawSample> getActionDeque() {
        return actionDeque;
    }

    public YawSample peekFirstAction() {
        return actionDeque.peekFirst();
    }

    public boolean isCoyote() {
        return coyote;
    }

    public boolean isGlideActive() {
        return glideActive;
    }

    public void addTeleportEntry(Location location, int tick) {
        // Same as recordTeleport, so the teleport time is stamped with the wall clock.
        recordTeleport(location, tick);
    }

    public void addTickBiasSample(int key, double a, double b) {
        // The deque for the key is created if it does not exist yet.
        bounded(getTickBiasSamples(key), new double[] {a, b});
    }

    /**
     * Stores two separate clones, so the history entry and lastVelocity cannot change each other
     * or be changed by the caller.
     */
    public void addVelocity(Vector velocity) {
        velocityHistory.add(velocity.clone());
        trim(velocityHistory);
        lastVelocity = velocity.clone();
        lastVelocityTime = System.currentTimeMillis();
    }

    public void addWarnEntry(WarnEntry entry) {
        // Trimming from the front keeps the newest 50.
        warnLogs.add(entry);
        while (warnLogs.size() > MAX_WARN_LOGS) {
            warnLogs.remove(0);
        }
    }

    public void addWeight(double amount) {
        totalWeight += amount;
    }

    /**
     * Only the sign of score matters: check, now and reason do not change the result.
     */
    public boolean allowAlertByFalsePositiveFilter(String check, long now, double score, String reason) {
        // A zero or negative score is never alerted; the alert cooldown is the caller's.
        return score > 0.0;
    }

    public void applyFriction(double friction, float slipperiness) {
        // Example: friction 0.91 with slipperiness 0.6 stores 0.546.
        frictionFactor = friction * slipperiness;
    }

    public void applySimDecay(double amount) {
        // Lowers the "Simulation" entry of violationLevels, stopping at 0.
        takeFrom(violationLevels, "Simulation", amount);
    }

    /**
     * The velocity is kept by reference until consumeVelocity or resetVelocityTracking clears it.
     */
    public void applyVelocity(int tick, Vector velocity, double budget) {
        pendingVelocity = velocity;
        velocityReceivedTick = tick;
        velocityBudget = budget;
        velocityPending = true;
    }

    /**
     * Example: 0.0005 blocks away from any stored velocity counts as known; the search covers the
     * last 100 velocities from addVelocity.
     */
    public boolean checkVelocityKnown(Vector velocity) {
        for (Vector known : velocityHistory) {
            if (known.distance(velocity) < 1.0E-3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the per-check alert times and console warn counts and lets the next alert play its
     * sound again.
     */
    public void clearAlertState() {
        lastAlertTimes.clear();
        consoleWarnCounts.clear();
        lastAlertTime = 0L;
        hasPlayedAlertSound = false;
    }

    public void clearElytraMovements() {
        elytraMovements.clear();
    }

    public void clearPersistentRollback() {
        persistentRollbackLocation = null;
    }

    public void clearSamples() {
        elytraSamples.clear();
    }

    /**
     * Resets the three per-tick markers without touching any counter.
     */
    public void clearTickState() {
        swungThisTick = false;
        lastPositionChanged = false;
        lastRotationChanged = false;
    }

    /**
     * Leaves lastVehicleMotion alone, unlike resetVehicleState.
     */
    public void clearVehicleFlags() {
        inVehicle = false;
        mountedBoat = false;
        vehicleTicks = 0;
    }

    public void commitDelta() {
        // The recorded delta becomes the previous one for the next prediction.
        prevYMotion = lastYMotion;
        lastYMotion = lastDeltaY;
        prevHorizontal = lastHorizontalDistance;
        // Example: deltas 0.3 and 0.4 give a horizontal distance of 0.5.
        lastHorizontalDistance = Math.sqrt(lastDeltaX * lastDeltaX + lastDeltaZ * lastDeltaZ);
    }

    public void compensateTimer() {
        // Leaves timerScore and the timer samples in place, unlike resetTimerState.
        timerBalance = 0L;
        timerDebt = 0.0;
    }

    public void confirmTransaction(int id) {
        // Same as recordTransactionAck.
        recordTransactionAck(id);
    }

    /**
     * Clears the pending velocity set by applyVelocity and the waiting flag together.
     */
    public void consumeVelocity() {
        pendingVelocity = null;
        velocityPending = false;
        waitingForVelocity = false;
    }

    /**
     * Counts pendingAttacks at or after now minus windowMs; recordAttack already removed those
     * older than its own window.
     */
    public int countAttacks(long now, long windowMs) {
        return countSince(pendingAttacks, now - windowMs);
    }

    /**
     * Same count as countRecent: entries of the key in the window, whatever their weights.
     */
    public int countHits(String key, long now, long windowMs) {
        return countTimed(key, now, windowMs);
    }

    /**
     * Counts ore breaks only, not all mined blocks.
     */
    public int countInWindow(long windowMs) {
        return countSince(oreTimes, System.currentTimeMillis() - windowMs);
    }

    public int countRecent(String key, long now, long windowMs) {
        return countTimed(key, now, windowMs);
    }

    public void decayElytraHover() {
        // Stops at 0.
        if (elytraHoverViolations > 0) {
            elytraHoverViolations--;
        }
    }

    public void decayVelocityViolations() {
        // Stops at 0.
        if (velocityConsecutiveViolations > 0) {
            velocityConsecutiveViolations--;
        }
    }


    /**
     * Stamps the break time with the wall clock as well as ending the dig.
     */
    public void finishDigging() {
        digging = false;
        lastBlockBreakTime = System.currentTimeMillis();
    }

    /**
     * Sets the freeze every time it is called; updateSafeAnchor then keeps the last safe location
     * until tryReleaseFrozenAnchor sees three clean ground ticks.
     */
    public void freezeAnchorIfNeeded() {
        anchorFrozen = true;
    }

    public void fullReset() {
        // Clears scores, evidence and three histories; flagWeights, suspicion, metrics, alert
        // times, warn logs and all plain fields stay as they were.
        buffers.clear();
        violationLevels.clear();
        // violationScores is the same map as violationLevels, so this clear finds it already
        // empty.
        violationScores.clear();
        vlScores.clear();
        weights.clear();
        flagLevels.clear();
        counters.clear();
        timedEvidence.clear();
        checkViolationCounts.clear();
        violationCount = 0;
        flagCounts.clear();
        positionHistory.clear();
        locationHistory.clear();
        velocityHistory.clear();
    }

    public AlertDisplayMode getAlertDisplayMode() {
        return alertDisplayMode;
    }

    public Map<String, Integer> getCheckHistory() {
        return checkHistory;
    }

    /**
     * Stats and histories elsewhere are keyed by the returned string, so a null name shares the
     * key of an empty name.
     */
    public String getCheckKey(String checkName) {
        // Stats and history are kept per check name; a null name is the empty key.
        return checkName == null ? "" : checkName;
    }

    public Map<String, Integer> getCheckViolationCounts() {
        return checkViolationCounts;
    }

    public double getClickVariance() {
        // Population variance of the stored click intervals.
        List<Integer> values = new ArrayList<>(clickSamples);
        // No samples gives 0.0 rather than dividing by zero.
        if (values.isEmpty()) {
            return 0.0;
        }
        double mean = 0.0;
        for (int v : values) {
            mean += v;
        }
        mean /= values.size();
        double var = 0.0;
        for (int v : values) {
            var += (v - mean) * (v - mean);
        }
        return var / values.size();
    }

    public int getConsoleWarnCount(String check) {
        return consoleWarnCounts.getOrDefault(check, 0);
    }

    /**
     * Wall-clock milliseconds over 50 narrowed to int; only the low 32 bits survive, so
     * differences between two readings are meaningful over short spans but the value is not a
     * server tick count.
     */
    public int getCurrentTick() {
        return (int) (System.currentTimeMillis() / 50L);
    }

    public int getDiamondsMinedInLastWindow(long windowMs) {
        return countSince(diamondTimes, System.currentTimeMillis() - windowMs);
    }

    public EntityTracker getEntityTracker() {
        return entityTracker;
    }

    public int getFlagCount(String check) {
        return flagCounts.getOrDefault(check, 0);
    }

    public Map<String, Integer> getFlagCounts() {
        return flagCounts;
    }

    public List<Location> getInterpolatedPositions(int pingMs) {
        // The positions the player held during the last pingMs (plus one tick), newest first.
        List<Location> out = new ArrayList<>();
        // Negative ping is treated as 0; example: ping 100 at now 10_000 sets the cutoff at 9_850.
        long oldest = System.currentTimeMillis() - Math.max(0, pingMs) - 50L;
        // Walks newest first and adds the first entry older than the cutoff before stopping, so
        // the result spans the whole window; an empty history gives an empty list.
        for (PastPosition past : positionHistory) {
            out.add(past.location);
            if (past.tick * 50L < oldest) {
                break;
            }
        }
        return out;
    }

    public List<Location> getLaggedLocations(int latencyMs) {
        return getInterpolatedPositions(latencyMs);
    }

    public long getLastAlertTime(String check) {
        return lastAlertTimes.getOrDefault(check, 0L);
    }

    /**
     * Returns the newest entry whose tick is at or before the given one; when none is, it returns
     * the oldest stored entry, and an empty history gives null.
     */
    public Location getLocationAtTick(double tick) {
        // Nearest stored position at or before the (possibly fractional) 50 ms tick.
        Location best = null;
        for (PastPosition past : positionHistory) {
            best = past.location;
            if (past.tick <= tick) {
                break;
            }
        }
        return best;
    }

    public double getMinedRatio() {
        // Example: 3 ores out of 60 blocks gives 0.05; no blocks mined gives 0.0.
        return blocksMined == 0 ? 0.0 : (double) oresMined / blocksMined;
    }

    public double getOreRatio() {
        // Same as getMinedRatio.
        return getMinedRatio();
    }

    public int getOresMinedWithin(long windowMs) {
        // Counts ore break times at or after now minus windowMs.
        return countSince(oreTimes, System.currentTimeMillis() - windowMs);
    }

    public PacketCorrelationTimeline getPacketTimeline() {
        return packetTimeline;
    }

    public LinkedList<Long> getPacketTimestamps() {
        // LinkedList: callers use it as a List<Long> and as a Queue<Long>.
        return packetTimestamps;
    }

    public Location getPastLocation(int index) {
        // locationHistory is oldest first, so index 0 is the newest entry; an index at or past the
        // size gives null.
        return nth(locationHistory, locationHistory.size() - 1 - index);
    }

    public int getPendingTxCount() {
        // Transactions sent and not yet acknowledged.
        return pendingTransactions.size();
    }

    public Player getPlayer() {
        return player;
    }

    public Deque<PastPosition> getPositionHistory() {
        return positionHistory;
    }

    public PositionSnapshot getPositionSnapshot(int entityId) {
        return entitySnapshots.get(entityId);
    }

    /**
     * Oldest first, at most count entries.
     */
    public List<ElytraMovement> getRecentElytraMovements(int count) {
        return lastN(elytraMovements, count);
    }

    public int getRecentHitCount() {
        // Hits at or after one second ago, by the wall clock.
        return countSince(hitTimes, System.currentTimeMillis() - 1000L);
    }

    public int getRecentHitCount(long now) {
        // Same count measured from the given time instead of the clock.
        return countSince(hitTimes, now - 1000L);
    }

    public Location getRecentLocation(int index) {
        // Same lookup as getPastLocation.
        return nth(locationHistory, locationHistory.size() - 1 - index);
    }

    /**
     * Reads positionHistory, which is newest first, so index 0 is the newest position; past the
     * end gives null.
     */
    public Location getRecentPosition(int index) {
        int i = 0;
        for (PastPosition past : positionHistory) {
            if (i++ == index) {
                return past.location;
            }
        }
        return null;
    }

    public List<Float> getRecentRotations(int count) {
        // The last yaw deltas oldest first; same result as recentYawDeltas.
        return lastN(yawDeltas, count);
    }

    @SuppressWarnings("rawtypes")
    public List getRecentSamples(int count) {
        // Raw type: callers read ElytraSample elements (one fragment also expects MovementSample).
        return lastN(elytraSamples, count);
    }

    public Deque<RotationData> getRotationHistory() {
        return rotationHistory;
    }

    public Player getSpectatedTarget() {
        return spectatingTarget;
    }

    public double getSuspicionScore() {
        // Total over all checks.
        return sum(suspicion);
    }

    public Deque<PositionSample> getTeleportHistory() {
        return teleportHistory;
    }

    public Deque<double[]> getTickBiasSamples(int key) {
        // Reading creates an empty deque for a new key.
        return tickBiasSamples.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
    }

    public long getTimeSinceJoin() {
        return System.currentTimeMillis() - joinTime;
    }

    public long getTimeSinceTeleport() {
        // With no teleport recorded this is the full epoch milliseconds, which is very large.
        return System.currentTimeMillis() - lastTeleportTime;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Vector getVelocityCopy() {
        // Reads the field once so a concurrent setVelocity cannot swap it between the null test
        // and the clone.
        Vector v = velocity;
        return v == null ? null : v.clone();
    }

    @SuppressWarnings("rawtypes")
    public List getVelocityHistory() {
        // Raw type: callers read Vector elements.
        return velocityHistory;
    }

    @SuppressWarnings("rawtypes")
    public LinkedList getVelocityRecords() {
        // Raw LinkedList: callers use it both as List<Vector> and as Deque<MovementTrack> (fragments).
        return velocityRecords;
    }

    public Map<String, Integer> getViolationCounts() {
        // Returns the same map as getCheckViolationCounts, getViolationHistory and getVlMap.
        return checkViolationCounts;
    }

    public Map<String, Integer> getViolationHistory() {
        // The same map as getViolationCounts.
        return checkViolationCounts;
    }

    public Map<String, Integer> getVlMap() {
        // The same map as getViolationCounts, not vlScores.
        return checkViolationCounts;
    }

    public List<WarnEntry> getWarnLogs() {
        return warnLogs;
    }

    public BedrockInputMode getInputMode() {
        return inputMode;
    }

    public BedrockInputMode getBedrockInputMode() {
        return inputMode;
    }

    public List<TimedPose> getMoveHistory() {
        return moveHistory;
    }

    public List<PositionSnapshot> getEntityPositionHistory(int entityId) {
        return entityTracker.getHistory(entityId);
    }

    public void setLastMovementPredResult(MovementPredictor.PredResult value) {
        lastMovementPredResult = value;
    }

    // The from/to pair stored for a move, if one was recorded for this destination.
    public AttackSample pairFor(Location to) {
        // Matches only when the stored destination equals the given Location exactly.
        AttackSample pair = locationPair;
        return pair != null && pair.getTo().equals(to) ? pair : null;
    }

    public WorldBlockAccess getWorldBlockAccess() {
        // Same as getWorldSnapshot, including its lazy creation.
        return getWorldSnapshot();
    }

    public WorldBlockAccess getWorldSnapshot() {
        // Created on first use for the player's world and moved along when the player changes world.
        if (player == null || player.getWorld() == null) {
            return worldBlockAccess;
        }
        UUID worldId = player.getWorld().getUID();
        WorldBlockAccess access = worldBlockAccess;
        // The first call with a world creates the access object.
        if (access == null) {
            access = new WorldBlockAccess(worldId);
            worldBlockAccess = access;
        } else if (!worldId.equals(access.getWorldId())) {
            access.setWorldId(worldId);
        }
        return access;
    }

    public double getXrayRatio() {
        return getMinedRatio();
    }

    public boolean hasActiveViolations() {
        // True when any check's level is above 0.
        return anyAbove(violationLevels, 0.0);
    }

    public boolean hasAlerts() {
        // True once any warning has been logged and kept.
        return !warnLogs.isEmpty();
    }

    public boolean hasBuffers() {
        // True when any buffer is above 0.
        return anyAbove(buffers, 0.0);
    }

    public boolean hasMovementViolations() {
        return movementFailedChecks > 0;
    }

    public boolean hasRecentTeleport() {
        // True for one second after lastTeleportTime.
        return System.currentTimeMillis() - lastTeleportTime < RECENT_TELEPORT_MS;
    }

    public boolean hasTeleportExemption() {
        // Compares the clock against the absolute end time set by setTeleportExemption.
        return System.currentTimeMillis() < teleportExemptUntil;
    }

    public boolean hasToggledChecks() {
        // True when any check is disabled for this player.
        return !disabledChecks.isEmpty();
    }

    // True during a lag spike, as violationLevels(): both callers stand aside then. Any VL above 0
    // would have them stop on the first step of their own violation.
    public boolean hasViolationLevel() {
        return lagSpiking;
    }

    public boolean hasViolationRecords() {
        // True once any key has timed evidence, even if later pruning left its deque empty.
        return !timedEvidence.isEmpty();
    }

    public boolean hasViolations() {
        // True on a positive level in either score map or on any entry in the per-check counts.
        return anyAbove(violationLevels, 0.0) || anyAbove(vlScores, 0.0) || !checkViolationCounts.isEmpty();
    }

    public void incrementCheckHistory(String check) {
        // The first call for a check stores 1.
        checkHistory.merge(check, 1, Integer::sum);
    }

    public int incrementCheckViolation(String check) {
        // Returns the new count: 1 on the first call.
        return checkViolationCounts.merge(check, 1, Integer::sum);
    }

    public void incrementMovementFailedChecks() {
        movementFailedChecks++;
    }

    /**
     * Adds 1.0 to the shared violation level and returns it rounded: a level of 2.4 becomes 3.4
     * and the method returns 3.
     */
    public int incrementViolations(String check) {
        return (int) Math.round(violationScores.merge(check, 1.0, Double::sum));
    }

    public boolean isCheckDisabledForPlayer(String check) {
        return disabledChecks.contains(check);
    }

    public boolean isDuplicateVelocity(Vector velocity) {
        // Compares only against the last velocity, while checkVelocityKnown searches the whole
        // history; a null argument gives false.
        Vector last = lastVelocity;
        return last != null && velocity != null && last.distance(velocity) < 1.0E-3;
    }

    public boolean isInGracePeriod(int ms) {
        // Same test as isRecentlyJoined.
        return System.currentTimeMillis() - joinTime < ms;
    }

    public boolean isRecentlyJoined(int ms) {
        return System.currentTimeMillis() - joinTime < ms;
    }

    public boolean isRecentPlace(BlockPlaceEvent event) {
        // A hit only for events placed in the last second, as recordPlacement prunes the map.
        return recentPlaces.containsKey(event);
    }

    public boolean isSpectating() {
        // True while a spectate target is stored.
        return spectatingTarget != null;
    }

    public boolean isTeleportExempt() {
        return hasTeleportExemption();
    }

    public boolean isTeleporting() {
        // True while a teleport is pending or the timed exemption still runs.
        return teleportPending || hasTeleportExemption();
    }

    public void keySeedA(int smoothedPing) {
        // A new smoothed ping sample from the ping tracker.
        pingJitter = pingJitter * 0.75 + Math.abs(smoothedPing - ping) * 0.25;
        ping = smoothedPing;
        pingEstimate = smoothedPing;
        latency = smoothedPing;
        currentPing = smoothedPing;
        pingValue = smoothedPing;
        // Integer division: 140 ms gives 2 ticks.
        pingTicks = smoothedPing / 50;
    }

    public void markGliding(long time) {
        // Stamps the given time, not the clock.
        gliding = true;
        lastGlideTime = time;
    }

    public void markVelocityViolation() {
        velocityConsecutiveViolations++;
    }

    /**
     * Same as getRecentRotations.
     */
    public List<Float> recentYawDeltas(int count) {
        return lastN(yawDeltas, count);
    }

    public void recordAttack(long time, long windowMs) {
        // The very first attack has no previous time and adds no interval.
        if (lastAttackTime > 0L) {
            bounded(attackIntervals, time - lastAttackTime);
        }
        bounded(attackTimes, time);
        bounded(pendingAttacks, time);
        lastAttackTime = time;
        attackCount++;
        // Clicks per second: the attacks of the last second.
        cps = (int) attackTimes.stream().filter(t -> t > time - 1000L).count();
        // The peak only rises; resetClicks puts it back to 0.
        peakCps = Math.max(peakCps, cps);
        // Drops attacks strictly older than time minus windowMs, so countAttacks sees only this
        // window.
        while (!pendingAttacks.isEmpty() && pendingAttacks.peekFirst() < time - windowMs) {
            pendingAttacks.pollFirst();
        }
    }

    public void recordBlockBreak(Material material, boolean ore) {
        // addMinedBlock already stamps lastBlockBreakTime, and the next line stamps it again with
        // a fresh clock reading.
        addMinedBlock(material, ore);
        lastBlockBreakTime = System.currentTimeMillis();
    }

    public void recordBlockChange(Location location, Material material, boolean solid, boolean placed, boolean broken) {
        // Material and the solid, placed and broken flags are taken but not stored.
        lastBlockLocation = location;
        lastBlockChangeTime = System.currentTimeMillis();
    }

    public void recordCheckFlag(String check) {
        // Also stamps lastFlagTime with the clock.
        flagCounts.merge(check, 1, Integer::sum);
        lastFlagTime = System.currentTimeMillis();
    }

    // Inventory clicks keep their own time and intervals: ChestStealer reads lastClickTime on the same click.
    public void recordClickTime(long time) {
        // The first inventory click yields no interval; example: clicks at 1_000 and 1_150 store
        // 150.
        if (lastInventoryClickTime > 0L) {
            bounded(inventoryClickIntervals, time - lastInventoryClickTime);
        }
        lastInventoryClickTime = time;
    }

    // Attacks keep theirs apart too: the Bedrock AutoClicker reads the intervals between hits.
    public void recordAttackClick(long time) {
        // Attack click intervals go to clickIntervals, which getClickIntervals returns, and never
        // mix with inventory clicks.
        if (lastAttackClickTime > 0L) {
            bounded(clickIntervals, time - lastAttackClickTime);
        }
        lastAttackClickTime = time;
    }

    public void recordCombatHit(boolean critical) {
        long now = System.currentTimeMillis();
        bounded(hitTimes, now);
        bounded(hitSamples, critical);
        // Example: 3 critical hits among 12 stored samples gives 0.25; only the last 100 hits
        // count.
        criticalRate = hitSamples.stream().filter(c -> c).count() / (double) hitSamples.size();
        totalCombatHits++;
        lastHitCritical = critical;
        lastHitTime = now;
    }

    public void recordCrystalAction(long time) {
        bounded(crystalActionTimes, time);
    }

    public void recordCursor(float x, float y, float delta) {
        // Counts consecutive calls with zero delta; x and y are not used.
        if (delta == 0.0F) {
            cursorStreak++;
        } else {
            cursorStreak = 0;
        }
    }

    public void recordDelta(double dx, double dy, double dz) {
        lastDeltaX = dx;
        lastDeltaY = dy;
        lastDeltaZ = dz;
        // Example: deltas 0.3, 0, 0.4 give 0.25.
        deltaSquared = dx * dx + dy * dy + dz * dz;
    }

    public void recordEffects(Collection<PotionEffect> effects) {
        // Gain and loss times move only when an effect comes or goes, not on every sync.
        Set<PotionEffectType> lost = new java.util.HashSet<>(potionEffectCache.keySet());
        potionEffectCache.clear();
        knownPotionAmplifiers.clear();
        for (PotionEffect effect : effects) {
            // A type that was not in the previous sync counts as gained; example: SPEED before and
            // SPEED plus JUMP now stamps a gain and no loss.
            if (!lost.remove(effect.getType())) {
                lastEffectGainTime = System.currentTimeMillis();
            }
            potionEffectCache.put(effect.getType(), effect);
            knownPotionAmplifiers.put(effect.getType(), effect.getAmplifier());
            // Only the first amplifier seen for a type is kept as baseline.
            baselineAmplifiers.putIfAbsent(effect.getType(), effect.getAmplifier());
        }
        // An empty collection counts every previous type as lost and leaves both caches empty.
        if (!lost.isEmpty()) {
            lastEffectLossTime = System.currentTimeMillis();
        }
    }

    public void recordFlag(String key) {
        long now = System.currentTimeMillis();
        // Records evidence of weight 1 under the key, with the clock as its time.
        recordTimed(key, 1.0, now);
        lastFlagTime = now;
    }

    public void recordLocation(Location location) {
        // Cloned so the caller's Location can change without touching the history.
        bounded(locationHistory, location.clone());
    }

    public void recordPlacement(Location location, BlockPlaceEvent event) {
        long now = System.currentTimeMillis();
        // The location is stored as passed, without a clone.
        lastPlacedLocation = location;
        lastPlacedTime = now;
        lastPlaceTime = now;
        bounded(placeTimes, now);
        // Each call prunes entries more than a second old, so the map holds about one second of
        // placements.
        recentPlaces.put(event, now);
        recentPlaces.values().removeIf(t -> now - t > 1000L);
    }

    public void recordPosition(double x, double y, double z, float yaw, float pitch, boolean onGround, long time) {
        lastX = x;
        lastY = y;
        lastZ = z;
        lastYaw = yaw;
        lastPitch = pitch;
        this.onGround = onGround;
        // Stores the time passed in; this does not run setOnGround's counters.
        lastPositionTime = time;
    }

    // The yaw a large turn started from: the baseline a quick turn back is measured against.
    public void recordRotation(float yaw, long time, int tick) {
        // Only the baseline is set; the tick argument is not stored.
        hasRotationBaseline = true;
        baselineYaw = yaw;
        rotationBaselineTime = time;
        lastRotationTime = time;
    }

    public void recordSample(double horizontal, double vertical, float pitch, long time) {
        // Goes to the elytra sample history that getRecentSamples reads.
        bounded(elytraSamples, new ElytraSample(horizontal, vertical, pitch, time));
    }

    public void recordServerVelocity(Vector velocity) {
        // Also added to the velocity history, making lastVelocity a second clone of the same
        // vector.
        lastServerVelocity = velocity.clone();
        ticksSinceServerVelocity = 0;
        addVelocity(velocity);
    }

    public void recordSimDeviation(double deviation) {
        simulationOffset = deviation;
        // The latest deviation stays in simulationOffset and the last 100 in simDeviations.
        bounded(simDeviations, deviation);
    }

    // Each move, newest first on a 50 ms wall-clock tick: hits on this player rewind through them.
    public void recordMoveSample(Location location, boolean onGround) {
        // Stamped with wall-clock milliseconds over 50 and cloned, newest first.
        teleportHistory.addFirst(new PositionSample(System.currentTimeMillis() / 50L, location.clone(), onGround, 0));
        while (teleportHistory.size() > HISTORY_SIZE) {
            teleportHistory.pollLast();
        }
    }

    public void recordTeleport(Location location, int tick) {
        // The location is stored as passed, without the clone recordMoveSample makes.
        lastTeleportLocation = location;
        lastTeleportTick = tick;
        lastTeleportTime = System.currentTimeMillis();
        // Shares the deque with recordMoveSample, so teleports and move samples are interleaved by
        // the order they arrive.
        teleportHistory.addFirst(new PositionSample(tick, location, false, 0));
        while (teleportHistory.size() > HISTORY_SIZE) {
            teleportHistory.pollLast();
        }
    }

    public void recordTick(int tick) {
        // Stores the tick as the last boat tick.
        lastBoatTick = tick;
    }

    public void recordTimerMovement(double value, long time) {
        recordTimerSample(value, time);
    }

    public void recordTimerSample(double value, long interval) {
        // The timer checks hand in the packet interval (ms) with its rate.
        timerSamples.add(value);
        // timerSamples is trimmed on its own while timerIntervals goes through bounded.
        trim(timerSamples);
        // Keeps counting past the 100 samples actually stored.
        timerSampleCount++;
        bounded(timerIntervals, interval);
    }

    public void recordTransactionAck(int id) {
        // The id is taken out, so a second acknowledgement of the same id finds no send time.
        Long sent = pendingTransactions.remove(id);
        if (sent != null) {
            // Example: sent at 5_000 and acknowledged at 5_080 gives 80.
            transactionPing = (int) (System.currentTimeMillis() - sent);
            lastAckedTransaction = id;
        }
        // An answer to no id sent is forged; the same pong is often acked twice (tracker, then listener).
        pingSpoofing = sent == null && id != lastAckedTransaction;
    }

    public void recordTransactionResponse(int id) {
        // Same as recordTransactionAck.
        recordTransactionAck(id);
    }

    public void recordTransactionSent(int id) {
        // Sending an id again replaces its send time.
        pendingTransactions.put(id, System.currentTimeMillis());
    }

    public void recordVelocity(Vector velocity) {
        // Same as addVelocity.
        addVelocity(velocity);
    }

    public void recordVelocityRatio(double ratio, int tick) {
        // Weighted 80 percent old, 20 percent new: average 1.0 and ratio 0.5 give 0.9; the tick is
        // not used.
        velocityAverage = velocityAverage * 0.8 + ratio * 0.2;
        velocitySampleCount++;
    }

    public void recordVelocityResult(double ratio, int tick) {
        // Same as recordVelocityRatio.
        recordVelocityRatio(ratio, tick);
    }

    public void recordViolation() {
        // Counts toward getRecentViolations and stamps lastFlagTime.
        recentViolations++;
        lastFlagTime = System.currentTimeMillis();
    }

    public void recordYawSnap(float baseYaw, float snapYaw, long time) {
        snapBaseYaw = baseYaw;
        this.snapYaw = snapYaw;
        snapStartTime = time;
        // Each recorded snap adds to snapCount; nothing in this class lowers it.
        snapCount++;
    }

    public void resetAirCounters() {
        // Clears the air counters only; offGroundTicks and lowAirTicks are cleared by
        // resetAirState.
        airTicks = 0;
        airTicksCount = 0;
        airborneTicks = 0;
        consecutiveAirTicks = 0;
        airJumps = 0;
        airStreak = 0;
    }

    public void resetAirState() {
        // Runs resetAirCounters first and then clears the two further air counters.
        resetAirCounters();
        offGroundTicks = 0;
        lowAirTicks = 0;
    }

    public void resetBuffers() {
        // Same as resetMovementBuffers: every check's buffer is cleared, not only movement ones.
        buffers.clear();
    }

    public void resetClicks() {
        // clickSamples and actionQueue are one deque, so the next clear finds it empty.
        clickSamples.clear();
        actionQueue.clear();
        clickTimes.clear();
        cps = 0;
        peakCps = 0;
    }

    public void resetCounters() {
        counters.clear();
    }

    public void resetDigState() {
        digging = false;
        digLocation = null;
    }

    public void resetElytraConsecutiveBoosts() {
        elytraBoostCount = 0;
    }

    public void resetFallTracking() {
        fallTicks = 0;
        fallingTicks = 0.0;
        fallDistance = 0.0;
        fallHeight = 0;
        fallAccumulator = 0.0;
    }

    public void resetFlags() {
        // Clears flag levels, weights and counts together with the per-check counts.
        flagLevels.clear();
        flagWeights.clear();
        flagCounts.clear();
        // The per-check VL that alerts and punishments count from (/nova reset), and the total /nova info shows.
        checkViolationCounts.clear();
        violationCount = 0;
    }

    public void resetMovementBuffers() {
        // Same as resetBuffers.
        buffers.clear();
    }

    public void resetMovementState() {
        // Air and fall counters go first, then the ground counter and the last motion and deltas.
        resetAirState();
        resetFallTracking();
        groundTicks = 0;
        lastMotion = null;
        lastDeltaX = 0.0;
        lastDeltaY = 0.0;
        lastDeltaZ = 0.0;
    }

    public void resetMovementViolations() {
        movementFailedChecks = 0;
    }

    public void resetRollingSpeed() {
        // Clears the speed history and both averages together.
        speedHistory.clear();
        averageSpeed = 0.0;
        recentSpeed = 0.0;
    }

    public void resetRotationTracking() {
        // Clears the rotation history and yaw deltas; rotationSamples and actionDeque are kept.
        rotationHistory.clear();
        yawDeltas.clear();
        rotationCount = 0;
        rotationStreak = 0;
        hasRotationBaseline = false;
    }

    public void resetTeleportState() {
        // Clears the pending teleport and the timed exemption; pendingTeleports and the grace
        // flags are cleared by resetTeleportWindow instead.
        teleportPending = false;
        pendingTeleportLocation = null;
        teleportExemptUntil = 0L;
        teleportTicks = 0;
        ticksSinceTeleport = 0;
    }

    public void resetTickWindow() {
        // Restarts the tick count and stamps the start of the new window with the clock.
        tickCount = 0;
        tickTimestamp = System.currentTimeMillis();
    }

    public void resetTimerState() {
        // Clears the timer balance, debt, score, samples and streaks together, unlike
        // compensateTimer.
        timerBalance = 0L;
        timerDebt = 0.0;
        timerScore = 0.0;
        timerSamples.clear();
        timerIntervals.clear();
        timerSampleCount = 0;
        subtleTimerStreak = 0;
        timerSubtleCount = 0;
    }

    public void resetVehicleState() {
        // Also drops the last vehicle motion, unlike clearVehicleFlags.
        inVehicle = false;
        mountedBoat = false;
        vehicleTicks = 0;
        lastVehicleMotion = null;
    }

    public void resetVelocityTracking() {
        // Clears the velocity history and pending velocity; lastVelocity is kept.
        velocityHistory.clear();
        pendingVelocity = null;
        velocityPending = false;
        velocityTicks = 0;
    }

    public void setAlertDisplayMode(AlertDisplayMode mode) {
        alertDisplayMode = mode;
    }

    public void setClickInterval(int interval) {
        // Same as addClickSample.
        addClickSample(interval);
    }

    public void setConsoleWarnCount(String check, int count) {
        consoleWarnCounts.put(check, count);
    }

    public void setLastAlertTime(String check, long time) {
        lastAlertTimes.put(check, time);
    }

    public void setLocations(Location from, Location to) {
        // Stores the pair as passed, without clones.
        fromLocation = from;
        toLocation = to;
        // Stored after the checks of a move, so they read the move before as the previous location.
        previousLocation = to;
    }

    public void setPendingTeleport(Location location, int teleportId) {
        // A null location clears the pending flag but keeps the last teleport location and time.
        pendingTeleportLocation = location;
        this.teleportId = teleportId;
        teleportPending = location != null;
        if (location != null) {
            lastTeleportLocation = location;
            lastTeleportTime = System.currentTimeMillis();
        }
    }

    public void setRotation(float yaw, float pitch) {
        lastYaw = yaw;
        lastPitch = pitch;
    }

    public void setSpectateTarget(Player target) {
        spectatingTarget = target;
    }

    public void setTeleportExemption() {
        // Twenty ticks, so one second.
        setTeleportExemption(20);
    }

    public void setTeleportExemption(int ticks) {
        // Ticks become milliseconds at 50 each: 20 ticks ends the exemption 1_000 ms from now.
        teleportExemptUntil = System.currentTimeMillis() + ticks * 50L;
    }

    public void setVelocityTimers(Vector velocity, int ticks, int exemption, boolean pending) {
        // Sets all four velocity timer values at once, overwriting any pending velocity flag.
        this.velocity = velocity;
        velocityTicks = ticks;
        velocityExemption = exemption;
        velocityPending = pending;
    }

    public void startDigging() {
        // Stamps the dig time with the clock as digging starts.
        digging = true;
        lastDigTime = System.currentTimeMillis();
    }

    public void tickFlags() {
        // Once per movement tick: one tick of decay for the short-lived counters.
        if (teleportTicks > 0) {
            teleportTicks--;
        }
        ticksSinceTeleport++;
        if (velocityTicks > 0) {
            velocityTicks--;
        }
        ticksSinceVelocity++;
        ticksSinceDamage++;
        tickCount++;
        consecutiveTicks++;
    }

    public void toLocation(int index) {
        // Makes the stored location at the index the current to-location.
        Location past = getRecentLocation(index);
        if (past != null) {
            toLocation = past;
        }
    }

    public void tryReleaseFrozenAnchor() {
        // Released after a few clean ground ticks.
        if (anchorFrozen && cleanGroundTicks >= 3) {
            anchorFrozen = false;
        }
    }

    public void updateBlockCache(Location location, Material material, boolean solid, boolean placed, boolean broken) {
        // Same as recordBlockChange, so only the location and time are stored.
        recordBlockChange(location, material, solid, placed, broken);
    }

    public void updateDigging() {
        // Refreshes the dig time without changing the digging flag.
        lastDigTime = System.currentTimeMillis();
    }

    public void updateEntityCoordinates(int entityId, double x, double y, double z) {
        // The first sighting creates the snapshot with rotation 0; later calls move its position
        // and keep its rotation.
        PositionSnapshot snap = entitySnapshots.computeIfAbsent(entityId, id -> new PositionSnapshot(id, x, y, z, 0.0F, 0.0F));
        snap.setPosition(x, y, z);
        // Stamps the wall clock on every update.
        snap.setTimestamp(System.currentTimeMillis());
    }

    public void updateEntityPosition(int entityId, double x, double y, double z) {
        // Feeds the tracker's history first and then the latest snapshot.
        entityTracker.recordPosition(entityId, x, y, z);
        updateEntityCoordinates(entityId, x, y, z);
    }

    public void updateEntityPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        // Same two stores as the position-only overload, with rotation set as well.
        entityTracker.recordSnapshot(entityId, x, y, z, yaw, pitch);
        PositionSnapshot snap = entitySnapshots.computeIfAbsent(entityId, id -> new PositionSnapshot(id, x, y, z, yaw, pitch));
        snap.setPositionAndRotation(x, y, z, yaw, pitch);
        snap.setTimestamp(System.currentTimeMillis());
    }

    public void updateEntitySnapshot(int entityId, PositionSnapshot snapshot) {
        // Replaces any snapshot already stored for the id.
        entitySnapshots.put(entityId, snapshot);
    }

    public boolean updateGroundState() {
        // Reports whether the player was on ground at the call before, and keeps the state now held.
        boolean was = wasOnGround;
        wasOnGround = onGround;
        return was;
    }

    public void updateLagSpike() {
        // A gap of more than 250 ms between movement packets counts as a lag spike.
        long now = System.currentTimeMillis();
        lagSpiking = lastLagCheckTime != 0L && now - lastLagCheckTime > 250L;
        lastLagCheckTime = now;
    }

    public void updateMotion(Location from, Location to) {
        // The from-location is stored as previous, while setLocations stores the to-location
        // there.
        previousLocation = from;
        fromLocation = from;
        toLocation = to;
        lastTo = to;
        // With either location null the motion and deltas keep their old values.
        if (from != null && to != null) {
            // The old motion must be saved before it is replaced.
            previousVelocity = lastMotion;
            lastMotion = to.toVector().subtract(from.toVector());
            lastDeltaX = lastMotion.getX();
            lastDeltaY = lastMotion.getY();
            lastDeltaZ = lastMotion.getZ();
        }
    }

    public void updateSafeAnchor(Location location) {
        // A null location or a frozen anchor leaves the safe location, its time and its height
        // unchanged.
        if (!anchorFrozen && location != null) {
            safeLocation = location.clone();
            lastSafeTime = System.currentTimeMillis();
            lastSafeHeight = location.getY();
        }
    }

    public void updateTrackedBlock(Location location, Material material, boolean solid, boolean placed, boolean broken) {
        recordBlockChange(location, material, solid, placed, broken);
    }

    public void updateYawDelta(float yawDelta, boolean onGround, boolean inVehicle, boolean inLava, boolean onIce) {
        // The ground, vehicle, lava and ice flags are not used.
        bounded(yawDeltas, yawDelta);
        // The rotations since the tracking was last reset; nothing else breaks the streak.
        rotationStreak = ++rotationCount;
    }

    public void recordPitchDelta(float pitchDelta) {
        // Capped at 100, oldest first.
        bounded(pitchDeltas, pitchDelta);
    }

    // True during a lag spike: the checks that ask it stand aside while the connection stalls.
    public boolean violationLevels() {
        // Same as hasViolationLevel and isLagSpiking.
        return lagSpiking;
    }

    public void yawDelta(int pongId) {
        // Same as recordTransactionAck.
        recordTransactionAck(pongId);
    }

    // ---- check-keyed families -----------------------------------------------------------------

    public void addBuffer(String check, double amount) {
        // increaseBuffer, incrementBuffer and raiseBuffer do the same.
        addTo(buffers, check, amount);
    }

    public void addCounter(String check, double amount) {
        // Adds to the counters map with no floor.
        addTo(counters, check, amount);
    }

    public void addFlagLevel(String check, double amount) {
        // Adds to the flag levels with no floor.
        addTo(flagLevels, check, amount);
    }

    public void addFlagWeight(String check, double amount) {
        // flagWeights has no getter here; resetFlags clears it.
        addTo(flagWeights, check, amount);
    }

    public void addSmallViolation(String check, double amount) {
        // Same as addViolation: both add to violationLevels.
        addTo(violationLevels, check, amount);
    }

    public void addSuspicion(String check, double amount) {
        // getSuspicionScore sums these across checks.
        addTo(suspicion, check, amount);
    }

    public void addViolation(String check, double amount) {
        // Same map as addViolations, so both raise the same level.
        addTo(violationLevels, check, amount);
    }

    public void addViolations(String check, double amount) {
        // violationScores is violationLevels, so this equals addViolation.
        addTo(violationScores, check, amount);
    }

    public void addVl(String check, double amount) {
        // Adds to vlScores, which hasViolations reads.
        addTo(vlScores, check, amount);
    }

    public void addWeight(String check, double amount) {
        // Adds to the per-check weights; totalWeight is not touched.
        addTo(weights, check, amount);
    }

    public void consumeViolation(String check, double amount) {
        // Same as decayViolation and reduceViolation: subtracts, stopping at 0.
        takeFrom(violationLevels, check, amount);
    }

    public void decayBuffer(String check, double amount) {
        // decreaseBuffer, decrementBuffer and reduceBuffer do the same subtraction, stopping at 0.
        takeFrom(buffers, check, amount);
    }

    public void decayCounter(String check, double amount) {
        // Same as reduceCounter.
        takeFrom(counters, check, amount);
    }

    public void decayFlagLevel(String check, double amount) {
        // Same as reduceFlagLevel.
        takeFrom(flagLevels, check, amount);
    }

    public void decayViolation(String check, double amount) {
        // Same as consumeViolation.
        takeFrom(violationLevels, check, amount);
    }

    public void decayViolations(String check, double amount) {
        // Same map as decayViolation, so both lower the same level.
        takeFrom(violationScores, check, amount);
    }

    public void decayVl(String check, double amount) {
        // Same as reduceVl.
        takeFrom(vlScores, check, amount);
    }

    public void decayWeight(String check, double amount) {
        // Same as reduceWeight and subtractWeight.
        takeFrom(weights, check, amount);
    }

    public void decreaseBuffer(String check, double amount) {
        takeFrom(buffers, check, amount);
    }

    public void decrementBuffer(String check, double amount) {
        takeFrom(buffers, check, amount);
    }

    public double getBuffer(String check) {
        // A check with no buffer reads as 0.0.
        return buffers.getOrDefault(check, 0.0);
    }

    public double getCheckLevel(String check) {
        // Reads violationLevels like getViolation, getViolationLevel and getViolationValue.
        return violationLevels.getOrDefault(check, 0.0);
    }

    public double getCounter(String check) {
        return counters.getOrDefault(check, 0.0);
    }

    public double getFlagLevel(String check) {
        return flagLevels.getOrDefault(check, 0.0);
    }

    public double getMetric(String check) {
        return metrics.getOrDefault(check, 0.0);
    }

    public double getStat(String check) {
        return metrics.getOrDefault(check, 0.0);
    }

    public double getViolation(String check) {
        return violationLevels.getOrDefault(check, 0.0);
    }

    public double getViolationLevel(String check) {
        return violationLevels.getOrDefault(check, 0.0);
    }

    public double getViolations(String check) {
        // Reads violationScores, the same map as getViolationLevel, so both give the same number.
        return violationScores.getOrDefault(check, 0.0);
    }

    public double getViolationValue(String check) {
        return violationLevels.getOrDefault(check, 0.0);
    }

    public double getVl(String check) {
        // Reads vlScores, kept apart from the violation levels.
        return vlScores.getOrDefault(check, 0.0);
    }

    public double getWeight(String check) {
        return weights.getOrDefault(check, 0.0);
    }

    public void increaseBuffer(String check, double amount) {
        addTo(buffers, check, amount);
    }

    public void incrementBuffer(String check, double amount) {
        addTo(buffers, check, amount);
    }

    public void raiseBuffer(String check, double amount) {
        addTo(buffers, check, amount);
    }

    public void raiseViolation(String check, double amount) {
        addTo(violationLevels, check, amount);
    }

    public void reduceBuffer(String check, double amount) {
        takeFrom(buffers, check, amount);
    }

    public void reduceCounter(String check, double amount) {
        takeFrom(counters, check, amount);
    }

    public void reduceFlagLevel(String check, double amount) {
        takeFrom(flagLevels, check, amount);
    }

    public void reduceViolation(String check, double amount) {
        takeFrom(violationLevels, check, amount);
    }

    public void reduceViolations(String check, double amount) {
        takeFrom(violationScores, check, amount);
    }

    public void reduceVl(String check, double amount) {
        takeFrom(vlScores, check, amount);
    }

    public void reduceWeight(String check, double amount) {
        takeFrom(weights, check, amount);
    }

    public void resetBuffer(String check, double value) {
        // Sets the buffer to the given value, which need not be 0; same as setBuffer.
        buffers.put(check, value);
    }

    public void resetViolation(String check, double value) {
        // Same as setViolation.
        violationLevels.put(check, value);
    }

    public void setBuffer(String check, double value) {
        buffers.put(check, value);
    }

    public void setMetric(String check, double value) {
        metrics.put(check, value);
    }

    public void setViolation(String check, double value) {
        violationLevels.put(check, value);
    }

    public void setVl(String check, double value) {
        vlScores.put(check, value);
    }

    public void subtractWeight(String check, double amount) {
        takeFrom(weights, check, amount);
    }

    // ---- timed evidence (key, weight, time) ---------------------------------------------------

    public void addEvidence(String key, double weight, long time) {
        // addTimedScore, applyCompensation, recordAction, recordAnomaly, recordEvent, recordHit,
        // recordMitigation, recordSignal and registerSignal all store evidence the same way.
        recordTimed(key, weight, time);
    }

    public void addTimedScore(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void applyCompensation(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordAction(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordAnomaly(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordEvent(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordFlag(String key, double weight, long time) {
        recordTimed(key, weight, time);
        // Unlike the one-argument recordFlag, the flag time is the time passed in rather than the
        // clock.
        lastFlagTime = time;
    }

    public void recordHit(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordMitigation(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordSignal(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    public void recordViolation(String key, double weight, long time) {
        recordTimed(key, weight, time);
        // The only evidence method that also adds its weight to the violation level of the same
        // key.
        addTo(violationLevels, key, weight);
    }

    public void registerSignal(String key, double weight, long time) {
        recordTimed(key, weight, time);
    }

    // ---- plain state --------------------------------------------------------------------------

    public int airTickCount() {
        return airTicks;
    }

    public int currentTick() {
        // Same wall-clock tick as getCurrentTick.
        return getCurrentTick();
    }

    public int fallTicks() {
        return fallTicks;
    }

    public double getAccumulatedDistance() {
        return accumulatedDistance;
    }

    public int getActiveTicks() {
        // Movement ticks since the data was made.
        return tickCount;
    }

    public int getAgeTicks() {
        return tickCount;
    }

    public Deque<Double> getAimAngleHistory() {
        return aimAngleHistory;
    }

    public double getAimAnomaly() {
        return aimAnomaly;
    }

    public Deque<Float> getAimSamples() {
        return aimSamples;
    }

    public double getAimSmoothness() {
        return aimSmoothness;
    }

    public int getAirborneTicks() {
        return airborneTicks;
    }

    public int getAirJumps() {
        return airJumps;
    }

    public int getAirStreak() {
        return airStreak;
    }

    public int getAirTicks() {
        return airTicks;
    }

    public int getAirTicksCount() {
        return airTicksCount;
    }

    public String getAlertSound() {
        return alertSound;
    }

    public int getAttackCount() {
        return attackCount;
    }

    public List<Long> getAttackIntervals() {
        return attackIntervals;
    }

    public int getAttackStreak() {
        return attackStreak;
    }

    public List<Long> getAttackTimes() {
        return attackTimes;
    }

    public double getAverageElapsedMs() {
        return averageElapsedMs;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public Map<PotionEffectType, Integer> getBaselineAmplifiers() {
        return baselineAmplifiers;
    }

    public double getBaselineYaw() {
        return baselineYaw;
    }

    public double getBehavioralRiskScore() {
        return behavioralRiskScore;
    }

    public Deque<double[]> getBhopSamples() {
        return bhopSamples;
    }

    public int getBhopStreak() {
        return bhopStreak;
    }

    /**
     * Counts placements stamped within the last second, inclusive of exactly one second.
     */
    public int getBlockPlaceStreak() {
        // The placements of the last second, as recordPlacement keeps them.
        long now = System.currentTimeMillis();
        return (int) recentPlaces.values().stream().filter(t -> now - t <= 1000L).count();
    }

    public int getBlocksMined() {
        return blocksMined;
    }

    public List<Double> getBuildSpeeds() {
        return buildSpeeds;
    }

    public double getBurstSpeed() {
        return burstSpeed;
    }

    // The clicks of the last second.
    public int getClickCount() {
        // Counts clicks at or after one second ago, from addClickSample's clock times.
        return countSince(clickTimes, System.currentTimeMillis() - 1000L);
    }

    public List<Long> getClickIntervals() {
        return clickIntervals;
    }

    public double getClickKurtosis() {
        return clickKurtosis;
    }

    public double getClickSkewness() {
        return clickSkewness;
    }

    public String getClientBrand() {
        return clientBrand;
    }

    public String getClientType() {
        return clientType;
    }

    /**
     * Returns the vector itself, not a copy.
     */
    public Vector getClientVelocity() {
        // The velocity last sent to the client, recorded with its time.
        return lastVelocity;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getClientVersionName() {
        return clientVersionName;
    }

    public int getClimbPlaceCount() {
        return climbPlaceCount;
    }

    public int getCollisionExemptionCount() {
        return collisionExemptionCount;
    }

    public double getCombatCorrelationScore() {
        return combatCorrelationScore;
    }

    public int getConsecutive() {
        return consecutive;
    }

    public int getConsecutiveAirTicks() {
        return consecutiveAirTicks;
    }

    public int getConsecutiveCount() {
        return consecutiveCount;
    }

    public int getConsecutiveDeviations() {
        return consecutiveDeviations;
    }

    public int getConsecutiveGroundTicks() {
        return consecutiveGroundTicks;
    }

    public int getConsecutiveTicks() {
        return consecutiveTicks;
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    // Clicks per second: the attacks of the last second, as of now.
    public int getCps() {
        // Counts attacks strictly after one second ago, afresh on every call rather than from the
        // stored cps.
        long now = System.currentTimeMillis();
        return (int) attackTimes.stream().filter(t -> t > now - 1000L).count();
    }

    public int getCPS() {
        // Same as getCps.
        return getCps();
    }

    public double getCPSKurtosis() {
        return cpsKurtosis;
    }

    public double getCPSSkewness() {
        return cpsSkewness;
    }

    public double getCriticalRate() {
        return criticalRate;
    }

    public double getCriticalRateCombat() {
        return criticalRateCombat;
    }

    public double getCrossCheckCorrelationBonus() {
        return crossCheckCorrelationBonus;
    }

    public List<Long> getCrystalActionTimes() {
        return crystalActionTimes;
    }

    public int getCurrentPing() {
        return currentPing;
    }

    public int getCursorStreak() {
        return cursorStreak;
    }

    public double getDecay() {
        return decay;
    }

    public double getDecayRate() {
        return decayRate;
    }

    public double getDeltaSquared() {
        return deltaSquared;
    }

    public double getDeltaY() {
        return deltaY;
    }

    public int getDismountTick() {
        return dismountTick;
    }

    public int getDuplicatePosCount() {
        return duplicatePosCount;
    }

    public int getDuplicateStreak() {
        return duplicateStreak;
    }

    public long getEatStartTime() {
        return eatStartTime;
    }

    public int getElytraHoverViolations() {
        return elytraHoverViolations;
    }

    public long getElytraLandingTime() {
        return elytraLandingTime;
    }

    public double getElytraMomentum() {
        return elytraMomentum;
    }

    public int getElytraSpeedViolations() {
        return elytraSpeedViolations;
    }

    public long getElytraStartTime() {
        return elytraStartTime;
    }

    public int getElytraTicksWithoutBoost() {
        return elytraTicksWithoutBoost;
    }

    public double getEwma() {
        return ewma;
    }

    public int getExitTick() {
        return exitTick;
    }

    public Vector getExitVelocity() {
        return exitVelocity;
    }

    public Vector getExpectedVelocity() {
        return expectedVelocity;
    }

    public double getFallDistance() {
        return fallDistance;
    }

    public int getFallHeight() {
        return fallHeight;
    }

    public double getFallingTicks() {
        return fallingTicks;
    }

    public int getFallTicks() {
        return fallTicks;
    }

    public double getFrictionFactor() {
        return frictionFactor;
    }

    public Location getFromLocation() {
        return fromLocation;
    }

    public long getGlideCycleStart() {
        return glideCycleStart;
    }

    public int getGlideRestarts() {
        return glideRestarts;
    }

    public long getGlideStart() {
        return glideStart;
    }

    public int getGlideStreak() {
        return glideStreak;
    }

    public int getGlideToggleCount() {
        return glideToggleCount;
    }

    public int getGraceStartTick() {
        return graceStartTick;
    }

    public int getGroundSpoofStreak() {
        return groundSpoofStreak;
    }

    public int getGroundStreak() {
        return groundStreak;
    }

    public int getGroundTicks() {
        return groundTicks;
    }

    public int getGuiTicks() {
        // Same as getInventoryOpenTicks.
        return getInventoryOpenTicks();
    }

    public Deque<Boolean> getHitSamples() {
        return hitSamples;
    }

    public int getHitStreak() {
        return hitStreak;
    }

    public double getHorizontalDelta() {
        return horizontalDelta;
    }

    public int getHorizontalSampleCount() {
        return horizontalSampleCount;
    }

    public double getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public double getHorizontalSpeedLevel() {
        return horizontalSpeedLevel;
    }

    public double getHorizontalVelocity() {
        return horizontalVelocity;
    }

    public int getHoverCount() {
        return hoverCount;
    }

    public int getInvalidGroundTicks() {
        return invalidGroundTicks;
    }

    public int getInventoryClickCount() {
        return inventoryClickCount;
    }

    public int getInventoryOpenTicks() {
        // Ticks since the inventory opened while it is open, 0 once closed; example: opened 260 ms
        // ago gives 5.
        return inventoryOpen ? (int) ((System.currentTimeMillis() - lastInventoryOpenTime) / 50L) : 0;
    }

    public int getItemUseTicks() {
        return itemUseTicks;
    }

    public double getJitter() {
        return jitter;
    }

    public int getJoinTick() {
        return joinTick;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public int getJumpArcCount() {
        return jumpArcCount;
    }

    public int getJumpCount() {
        return jumpCount;
    }

    public int[] getKeystateSamples() {
        return keystateSamples;
    }

    public Map<PotionEffectType, Integer> getKnownPotionAmplifiers() {
        return knownPotionAmplifiers;
    }

    public double getLagScore() {
        return lagScore;
    }

    public int getLandingCount() {
        return landingCount;
    }

    public int getLastActionTick() {
        return lastActionTick;
    }

    public long getLastAimCheckTime() {
        return lastAimCheckTime;
    }

    public long getLastAirTime() {
        return lastAirTime;
    }

    public long getLastAlertTime() {
        return lastAlertTime;
    }

    public int getLastAnimationTick() {
        return lastAnimationTick;
    }

    public long getLastAnimationTime() {
        return lastAnimationTime;
    }

    public long getLastArmorTime() {
        return lastArmorTime;
    }

    public Location getLastAttackerLocation() {
        return lastAttackerLocation;
    }

    public long getLastAttackTime() {
        return lastAttackTime;
    }

    public long getLastBedLeave() {
        // Same field as getLastBedLeaveTime.
        return lastBedLeaveTime;
    }

    public long getLastBedLeaveTime() {
        return lastBedLeaveTime;
    }

    public long getLastBedrockClickCheck() {
        return lastBedrockClickCheck;
    }

    public long getLastBlockBreakTime() {
        return lastBlockBreakTime;
    }

    public long getLastBlockChangeTime() {
        return lastBlockChangeTime;
    }

    public Location getLastBlockLocation() {
        return lastBlockLocation;
    }

    public long getLastBlockPlace() {
        return lastBlockPlace;
    }

    public long getLastBlockPlaceTime() {
        return lastBlockPlaceTime;
    }

    public int getLastBlockTick() {
        return lastBlockTick;
    }

    public long getLastBlockTime() {
        return lastBlockTime;
    }

    public int getLastBoatTick() {
        return lastBoatTick;
    }

    public long getLastBoostTime() {
        return lastBoostTime;
    }

    public double getLastBounceSpeed() {
        return lastBounceSpeed;
    }

    public long getLastBowShotTime() {
        return lastBowShotTime;
    }

    public long getLastBreakTime() {
        // Same field as getLastBlockBreakTime.
        return lastBlockBreakTime;
    }

    public long getLastBriefExemptTime() {
        return lastBriefExemptTime;
    }

    public long getLastCadenceTime() {
        return lastCadenceTime;
    }

    public long getLastClickTime() {
        return lastClickTime;
    }

    public long getLastClimbTime() {
        return lastClimbTime;
    }

    // The last attack made or hit taken.
    public long getLastCombatTime() {
        // Example: attack at 4_000 and damage at 5_000 gives 5_000.
        return Math.max(lastAttackTime, lastDamageTime);
    }

    public int getLastContactTick() {
        return lastContactTick;
    }

    public double getLastDamage() {
        return lastDamage;
    }

    public long getLastDamageMillis() {
        return lastDamageMillis;
    }

    public int getLastDamageTick() {
        return lastDamageTick;
    }

    public long getLastDamageTime() {
        return lastDamageTime;
    }

    public double getLastDeltaX() {
        return lastDeltaX;
    }

    public double getLastDeltaY() {
        return lastDeltaY;
    }

    public double getLastDeltaZ() {
        return lastDeltaZ;
    }

    public long getLastEatTime() {
        return lastEatTime;
    }

    public long getLastEffectGainTime() {
        return lastEffectGainTime;
    }

    public long getLastEffectLossTime() {
        return lastEffectLossTime;
    }

    public long getLastElytraBoostTime() {
        return lastElytraBoostTime;
    }

    public long getLastElytraEquipTime() {
        return lastElytraEquipTime;
    }

    public float getLastElytraPitch() {
        return lastElytraPitch;
    }

    public long getLastElytraTime() {
        return lastElytraTime;
    }

    public float getLastElytraYaw() {
        return lastElytraYaw;
    }

    public long getLastExplosionTime() {
        return lastExplosionTime;
    }

    public long getLastFireworkBoost() {
        return lastFireworkBoost;
    }

    public long getLastFireworkTime() {
        return lastFireworkTime;
    }

    public long getLastFlagTime() {
        return lastFlagTime;
    }

    public long getLastFlightExemptTime() {
        return lastFlightExemptTime;
    }

    public long getLastFlightTime() {
        return lastFlightTime;
    }

    public long getLastGlideEnd() {
        return lastGlideEnd;
    }

    public long getLastGlideTime() {
        return lastGlideTime;
    }

    public long getLastGlideToggleTime() {
        return lastGlideToggleTime;
    }

    public int getLastGroundTick() {
        return lastGroundTick;
    }

    public long getLastGroundTime() {
        return lastGroundTime;
    }

    public long getLastGuiMoveTime() {
        return lastGuiMoveTime;
    }

    public int getLastHitTick() {
        return lastHitTick;
    }

    public long getLastHitTime() {
        return lastHitTime;
    }

    public long getLastHopTime() {
        return lastHopTime;
    }

    public double getLastHorizontalDistance() {
        return lastHorizontalDistance;
    }

    public double getLastHorizontalSpeed() {
        return lastHorizontalSpeed;
    }

    public long getLastHurtTime() {
        // Same field as getLastDamageTime.
        return lastDamageTime;
    }

    public long getLastIceContact() {
        return lastIceContact;
    }

    public long getLastImpulseTime() {
        return lastImpulseTime;
    }

    public long getLastInteractTime() {
        return lastInteractTime;
    }

    public long getLastInventoryClickTime() {
        return lastInventoryClickTime;
    }

    public long getLastInventoryCloseTime() {
        return lastInventoryCloseTime;
    }

    public long getLastInventoryOpenTime() {
        return lastInventoryOpenTime;
    }

    public long getLastItemInteractTime() {
        return lastItemInteractTime;
    }

    public long getLastItemSwitch() {
        return lastItemSwitch;
    }

    public long getLastItemUseTime() {
        return lastItemUseTime;
    }

    public long getLastJumpTime() {
        return lastJumpTime;
    }

    public long getLastLandTime() {
        return lastLandTime;
    }

    public long getLastLiquidEnterTime() {
        return lastLiquidEnterTime;
    }

    public long getLastLiquidExemptTime() {
        return lastLiquidExemptTime;
    }

    public long getLastLiquidExitTime() {
        return lastLiquidExitTime;
    }

    public int getLastLiquidTick() {
        return lastLiquidTick;
    }

    public long getLastLiquidTime() {
        return lastLiquidTime;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public Vector getLastMotion() {
        return lastMotion;
    }

    public long getLastMovePacketTime() {
        return lastMovePacketTime;
    }

    public long getLastMoveTime() {
        return lastMoveTime;
    }

    public long getLastMoveTimestamp() {
        return lastMoveTimestamp;
    }

    public Location getLastPacketLocation() {
        return lastPacketLocation;
    }

    public long getLastPacketTime() {
        return lastPacketTime;
    }

    public float getLastPitch() {
        return lastPitch;
    }

    public Location getLastPlacedLocation() {
        return lastPlacedLocation;
    }

    public long getLastPlacedTime() {
        return lastPlacedTime;
    }

    public long getLastPlacementTime() {
        return lastPlacementTime;
    }

    public long getLastPlaceTime() {
        return lastPlaceTime;
    }

    public long getLastPositionTime() {
        return lastPositionTime;
    }

    public long getLastPushTime() {
        return lastPushTime;
    }

    public long getLastRespawnTime() {
        return lastRespawnTime;
    }

    public long getLastRiptideTime() {
        return lastRiptideTime;
    }

    public long getLastRotationTime() {
        return lastRotationTime;
    }

    public double getLastSafeHeight() {
        return lastSafeHeight;
    }

    public long getLastSafeTime() {
        return lastSafeTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public Vector getLastServerVelocity() {
        return lastServerVelocity;
    }

    public long getLastSetbackTime() {
        return lastSetbackTime;
    }

    public long getLastShiftTime() {
        return lastShiftTime;
    }

    public long getLastSlipTime() {
        return lastSlipTime;
    }

    public long getLastSlotSwitchTime() {
        return lastSlotSwitchTime;
    }

    public long getLastSlowFallTime() {
        return lastSlowFallTime;
    }

    public long getLastSmoothingUpdate() {
        return lastSmoothingUpdate;
    }

    public long getLastSmoothViolation() {
        return lastSmoothViolation;
    }

    public long getLastSnapUpdate() {
        return lastSnapUpdate;
    }

    public long getLastSnapViolation() {
        return lastSnapViolation;
    }

    public long getLastSneakSprintTime() {
        return lastSneakSprintTime;
    }

    public boolean getLastSneakState() {
        return lastSneakState;
    }

    public long getLastSneakTime() {
        return lastSneakTime;
    }

    public long getLastSoupTime() {
        return lastSoupTime;
    }

    public double getLastSpeed() {
        return lastSpeed;
    }

    public long getLastSprintTime() {
        return lastSprintTime;
    }

    public long getLastStallTime() {
        return lastStallTime;
    }

    public int getLastStandingOnBoatTick() {
        return lastStandingOnBoatTick;
    }

    public long getLastSteerTime() {
        return lastSteerTime;
    }

    public long getLastSwapTime() {
        return lastSwapTime;
    }

    public double getLastSwing() {
        return lastSwing;
    }

    public int getLastSwingCount() {
        return lastSwingCount;
    }

    public int getLastSwingTick() {
        return lastSwingTick;
    }

    public long getLastSwingTime() {
        return lastSwingTime;
    }

    public Location getLastTeleportLocation() {
        return lastTeleportLocation;
    }

    public int getLastTeleportTick() {
        return lastTeleportTick;
    }

    public long getLastTeleportTime() {
        return lastTeleportTime;
    }

    public void setLastTeleportTime(long time) {
        // Sets only the time; the location and tick of the last teleport stay as they were.
        lastTeleportTime = time;
    }

    public int getLastTickSample() {
        return lastTickSample;
    }

    public long getLastTickValue() {
        return lastTickValue;
    }

    public long getLastTimerNanos() {
        return lastTimerNanos;
    }

    public long getLastTimerUpdate() {
        return lastTimerUpdate;
    }

    public Location getLastTo() {
        return lastTo;
    }

    public long getLastToolTime() {
        return lastToolTime;
    }

    public long getLastTotemPopTime() {
        return lastTotemPopTime;
    }

    // The last totem pop, which AutoTotemCheck records as the resurrect time.
    public long getLastTotemTime() {
        // Reads lastResurrectTime, not lastTotemPopTime.
        return lastResurrectTime;
    }

    public long getLastUseItemTime() {
        return lastUseItemTime;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public long getLastVehicleExitTime() {
        return lastVehicleExitTime;
    }

    public Vector getLastVehicleMotion() {
        return lastVehicleMotion;
    }

    public Vector getLastVelocity() {
        return lastVelocity;
    }

    public int getLastVelocityTick() {
        return lastVelocityTick;
    }

    public long getLastVelocityTime() {
        return lastVelocityTime;
    }

    public double getLastVerticalMotion() {
        return lastVerticalMotion;
    }

    public double getLastVerticalSpeed() {
        return lastVerticalSpeed;
    }

    public double getLastVerticalVelocity() {
        return lastVerticalVelocity;
    }

    public int getLastWindChargeTick() {
        return lastWindChargeTick;
    }

    public double getLastX() {
        return lastX;
    }

    public double getLastY() {
        return lastY;
    }

    public float getLastYaw() {
        return lastYaw;
    }

    public double getLastYMotion() {
        return lastYMotion;
    }

    public double getLastZ() {
        return lastZ;
    }

    public int getLatency() {
        return latency;
    }

    public double getLatencyJitter() {
        return latencyJitter;
    }

    public Deque<Location> getLocationHistory() {
        return locationHistory;
    }

    public Deque<Double> getLookDots() {
        return lookDots;
    }

    public int getLowAirTicks() {
        return lowAirTicks;
    }

    public Deque<double[]> getLowHopHistory() {
        return lowHopHistory;
    }

    public long getMillisSinceLastAction() {
        // Computed from lastInteractTime now, unlike getMillisSinceLastClick, which returns a
        // stored value.
        return System.currentTimeMillis() - lastInteractTime;
    }

    public long getMillisSinceLastClick() {
        return millisSinceLastClick;
    }

    public double getMinDescent() {
        return minDescent;
    }

    public Deque<Double> getMiningAngles() {
        return miningAngles;
    }

    public List<Vector> getMotionHistory() {
        return motionHistory;
    }

    public Deque<Long> getMoveIntervals() {
        return moveIntervals;
    }

    public double getMovementEWMA() {
        return movementEWMA;
    }

    public int getMovementSettleTicks() {
        return movementSettleTicks;
    }

    public Deque<MovementTrack> getMovementTracks() {
        return movementTracks;
    }

    public int getMovePackets() {
        return movePackets;
    }

    public int getMoveTicks() {
        return moveTicks;
    }

    public int getNearbyPlaceCount() {
        return nearbyPlaceCount;
    }

    public int getNoBoostTicks() {
        // Ticks since the last elytra boost by the clock; with no boost recorded this counts from
        // the epoch.
        return (int) ((System.currentTimeMillis() - lastElytraBoostTime) / 50L);
    }

    public int getNoClipCount() {
        return noClipCount;
    }

    public int getNoSwingPlacements() {
        return noSwingPlacements;
    }

    public int getOffGroundTicks() {
        return offGroundTicks;
    }

    public int getOnGroundTicks() {
        return onGroundTicks;
    }

    public int getOresMined() {
        return oresMined;
    }

    public List<Long> getPacketIntervals() {
        return packetIntervals;
    }

    public Queue<Long> getPacketQueue() {
        return packetQueue;
    }

    public int getPeakCps() {
        return peakCps;
    }

    public double getPeakSpeed() {
        return peakSpeed;
    }

    public double getPeakY() {
        return peakY;
    }

    public Deque<Long> getPendingAttacks() {
        return pendingAttacks;
    }

    public Vector getPendingMovement() {
        return pendingMovement;
    }

    public Location getPendingSetback() {
        return pendingSetback;
    }

    public int getPendingTeleports() {
        return pendingTeleports;
    }

    public Vector getPendingVelocity() {
        return pendingVelocity;
    }

    public Location getPersistentRollbackLocation() {
        return persistentRollbackLocation;
    }

    public int getPhaseCount() {
        return phaseCount;
    }

    public int getPhaseCounter() {
        return phaseCounter;
    }

    public int getPing() {
        return ping;
    }

    public int getPingEstimate() {
        return pingEstimate;
    }

    public double getPingJitter() {
        return pingJitter;
    }

    public int getPingTicks() {
        return pingTicks;
    }

    public int getPingValue() {
        return pingValue;
    }

    public double getPingVariance() {
        return pingVariance;
    }

    public int getPitchDelta() {
        return pitchDelta;
    }

    public List<Float> getPitchDeltas() {
        return pitchDeltas;
    }

    public List<Float> getPitchHistory() {
        return pitchHistory;
    }


    public List<Long> getPlaceDelays() {
        return placeDelays;
    }

    public List<Long> getPlaceIntervals() {
        return placeIntervals;
    }

    public int getPlaceStreak() {
        // Same as getBlockPlaceStreak.
        return getBlockPlaceStreak();
    }

    public List<Long> getPlaceTimes() {
        return placeTimes;
    }

    public Map<PotionEffectType, PotionEffect> getPotionEffectCache() {
        return potionEffectCache;
    }

    public double getPredAccuracyEwma() {
        return predAccuracyEwma;
    }

    public double getPredictionAccuracy() {
        return predictionAccuracy;
    }

    public int getPredictionAimViolations() {
        return predictionAimViolations;
    }

    public double getPredictiveLockBuffer() {
        return predictiveLockBuffer;
    }

    public Location getPreSpectateLocation() {
        return preSpectateLocation;
    }

    public GameMode getPreSpectateMode() {
        return preSpectateMode;
    }

    public double getPrevHorizontal() {
        return prevHorizontal;
    }

    public Location getPreviousLocation() {
        return previousLocation;
    }

    public long getPreviousPacketTime() {
        // The previous flying packet's time: the packet listener stores it only after reading this.
        return lastFlyingTime;
    }

    public double getPreviousSpeed() {
        return previousSpeed;
    }

    public Vector getPreviousVector() {
        return previousVector;
    }

    public Vector getPreviousVelocity() {
        return previousVelocity;
    }

    public double getPreviousVerticalSpeed() {
        return previousVerticalSpeed;
    }

    public double getPrevY() {
        return prevY;
    }

    public double getPrevYMotion() {
        return prevYMotion;
    }

    public int getPunishmentCount() {
        return punishmentCount;
    }

    public int getRecentAirTicks() {
        return recentAirTicks;
    }

    public Deque<Double> getRecentAttackAngles() {
        return recentAttackAngles;
    }

    public List<Long> getRecentAttackIntervals() {
        return recentAttackIntervals;
    }

    public List<Long> getRecentCrystalTimestamps() {
        return recentCrystalTimestamps;
    }

    public double getRecentDistance() {
        return recentDistance;
    }

    public List<Vector> getRecentOffsets() {
        return recentOffsets;
    }

    public double getRecentPitchAbs() {
        return recentPitchAbs;
    }

    public double getRecentSpeed() {
        return recentSpeed;
    }

    public List<Vector> getRecentVectors() {
        return recentVectors;
    }

    public List<Vector> getRecentVelocities() {
        return recentVelocities;
    }

    public Vector getRecentVelocity() {
        return recentVelocity;
    }

    public int getRecentViolationCount() {
        // Same as getRecentViolations.
        return recentViolations;
    }

    public int getRecentViolations() {
        return recentViolations;
    }

    public Deque<Long> getRefillIntervals() {
        return refillIntervals;
    }

    public double getRefillStdDev() {
        return refillStdDev;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public double getRisingRate() {
        return risingRate;
    }

    public Location getRollbackLocation() {
        return rollbackLocation;
    }

    public long getRotationBaselineTime() {
        return rotationBaselineTime;
    }

    public int getRotationCount() {
        return rotationCount;
    }

    public double getRotationDeltaA() {
        return rotationDeltaA;
    }

    public double getRotationDeltaB() {
        return rotationDeltaB;
    }

    public List<Float> getRotationSamples() {
        return rotationSamples;
    }

    public int getRotationStreak() {
        return rotationStreak;
    }

    public Location getSafeLocation() {
        return safeLocation;
    }

    public int getScaffoldConsecutive() {
        return scaffoldConsecutive;
    }

    public int getScaffoldCount() {
        return scaffoldCount;
    }

    public int getScaffoldSneakToggle() {
        return scaffoldSneakToggle;
    }

    public int getScaffoldStreak() {
        return scaffoldStreak;
    }

    public int getScaffoldTicks() {
        return scaffoldTicks;
    }

    public int getSensitivityMode() {
        return sensitivityMode;
    }

    public int getSimTicks() {
        return simTicks;
    }

    public double getSimulationOffset() {
        return simulationOffset;
    }

    public int getSmoothAimViolations() {
        return smoothAimViolations;
    }

    public int getSmoothCount() {
        return smoothCount;
    }

    public int getSmoothingBuffer() {
        return smoothingBuffer;
    }

    public int getSnapAimViolations() {
        return snapAimViolations;
    }

    public float getSnapBaseYaw() {
        return snapBaseYaw;
    }

    public int getSnapBuffer() {
        return snapBuffer;
    }

    public int getSnapCount() {
        return snapCount;
    }

    public long getSnapStartTime() {
        return snapStartTime;
    }

    public float getSnapYaw() {
        return snapYaw;
    }

    public int getSneakCount() {
        return sneakCount;
    }

    public int getSneakTicks() {
        return sneakTicks;
    }

    public int getSneakToggleCount() {
        // Same as getSneakToggles.
        return sneakToggles;
    }

    public int getSneakToggles() {
        return sneakToggles;
    }

    public long getSpawnTime() {
        return spawnTime;
    }

    public GameMode getSpectateGameMode() {
        return spectateGameMode;
    }

    public Location getSpectateLocation() {
        return spectateLocation;
    }

    public Player getSpectatingTarget() {
        return spectatingTarget;
    }

    public int getSpeedCount() {
        return speedCount;
    }

    public List<Double> getSpeedHistory() {
        return speedHistory;
    }

    public double getSpeedPenalty() {
        return speedPenalty;
    }

    public double getSpeedRatio() {
        return speedRatio;
    }

    public int getSpeedStreak() {
        return speedStreak;
    }

    public double getSpeedVariance() {
        return speedVariance;
    }

    public int getSpiderStreak() {
        return spiderStreak;
    }

    public int getSprintTicks() {
        return sprintTicks;
    }

    public List<Long> getSprintToggleTimes() {
        return sprintToggleTimes;
    }

    public int getStableTicks() {
        return stableTicks;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getStillTicks() {
        return stillTicks;
    }

    public int getStrafeCount() {
        return strafeCount;
    }

    public int getSubtleTimerStreak() {
        return subtleTimerStreak;
    }

    public int getSuppressionTicks() {
        return suppressionTicks;
    }

    public double getSustainedAirScore() {
        return sustainedAirScore;
    }

    public int getSwingCount() {
        return swingCount;
    }

    public int getSwitchCount() {
        return switchCount;
    }

    public Vector getTaggedVelocity() {
        return taggedVelocity;
    }

    public long getTaggedVelocityTime() {
        return taggedVelocityTime;
    }

    public int getTeleportTicks() {
        return teleportTicks;
    }

    // The moves since the last teleport (or the join); teleportTicks is a countdown others read.
    public int getTicksSinceTeleport() {
        return ticksSinceTeleport;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getTickLatency() {
        return tickLatency;
    }

    public int getTickOffset() {
        return tickOffset;
    }

    public double getTickRate() {
        return tickRate;
    }

    public int getTicks() {
        return ticks;
    }

    public int getTicksExisted() {
        return ticksExisted;
    }

    public int getTicksSinceDamage() {
        return ticksSinceDamage;
    }

    public int getTicksSinceGround() {
        return ticksSinceGround;
    }

    public int getTicksSinceInventoryOpen() {
        return ticksSinceInventoryOpen;
    }

    public int getTicksSinceJoin() {
        // Whole 50 ms steps since joinTime, rounded down.
        return (int) ((System.currentTimeMillis() - joinTime) / 50L);
    }

    public int getTicksSinceJump() {
        return ticksSinceJump;
    }

    public int getTicksSinceRespawn() {
        return ticksSinceRespawn;
    }

    public int getTicksSinceServerVelocity() {
        return ticksSinceServerVelocity;
    }

    public int getTicksSinceSprint() {
        return ticksSinceSprint;
    }

    public int getTicksSinceVelocity() {
        return ticksSinceVelocity;
    }

    public long getTickTimestamp() {
        return tickTimestamp;
    }

    public long getTimerBalance() {
        return timerBalance;
    }

    public double getTimerDebt() {
        return timerDebt;
    }

    public double getTimerDebtGrowth() {
        return timerDebtGrowth;
    }

    public List<Long> getTimerIntervals() {
        return timerIntervals;
    }

    public int getTimerSampleCount() {
        return timerSampleCount;
    }

    public List<Double> getTimerSamples() {
        return timerSamples;
    }

    public double getTimerScore() {
        return timerScore;
    }

    public int getTimerSubtleCount() {
        return timerSubtleCount;
    }

    public long getTimeSinceDeath() {
        // With no death recorded this is the full epoch milliseconds.
        return System.currentTimeMillis() - lastDeathTime;
    }

    public Location getToLocation() {
        return toLocation;
    }

    public int getTotalCombatHits() {
        return totalCombatHits;
    }

    public Deque<Long> getTotemIntervals() {
        return totemIntervals;
    }

    public double getTotemIntervalSD() {
        return totemIntervalSD;
    }

    public int getTransactionPing() {
        return transactionPing;
    }

    public double getTrustFactor() {
        return trustFactor;
    }

    public double getTrustScore() {
        return trustScore;
    }

    public int getUseItemTicks() {
        return useItemTicks;
    }

    public int getUsingItemTicks() {
        return usingItemTicks;
    }

    public double getVarianceValue() {
        return varianceValue;
    }

    public int getVehicleTicks() {
        return vehicleTicks;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public int getVelocityAgeTicks() {
        // Whole 50 ms steps since lastVelocityTime, rounded down.
        return (int) ((System.currentTimeMillis() - lastVelocityTime) / 50L);
    }

    public double getVelocityAverage() {
        return velocityAverage;
    }

    // In ticks: the fly cooldown a knockback grants.
    public int getVelocityBudget() {
        // Rounds up: a budget of 2.2 gives 3 ticks.
        return (int) Math.ceil(velocityBudget);
    }

    public int getVelocityConsecutiveViolations() {
        return velocityConsecutiveViolations;
    }

    public double getVelocityEWMA() {
        return velocityEWMA;
    }

    public int getVelocityExemptionCount() {
        return velocityExemptionCount;
    }

    public double getVelocityMagnitudeSquared() {
        return velocityMagnitudeSquared;
    }

    public int getVelocityReceivedTick() {
        return velocityReceivedTick;
    }

    public int getVelocitySampleCount() {
        return velocitySampleCount;
    }

    public long getVelocityStamp() {
        // Same field as getLastVelocityTime.
        return lastVelocityTime;
    }

    public int getVelocityStreak() {
        return velocityStreak;
    }

    public int getVelocityTicks() {
        return velocityTicks;
    }

    public double getVelocityVariance() {
        return velocityVariance;
    }

    public Vector getVelocityVector() {
        // Same field as getVelocity.
        return velocity;
    }

    public double getVerticalMotion() {
        return verticalMotion;
    }

    public double getVerticalSpeed() {
        return verticalSpeed;
    }

    public int getViolationCount() {
        return violationCount;
    }

    public List<Float> getYawDeltas() {
        return yawDeltas;
    }

    public List<Float> getYawHistory() {
        return yawHistory;
    }

    public int groundTicks() {
        return groundTicks;
    }

    public boolean hasActiveExemption() {
        return hasActiveExemption;
    }

    public boolean hasBaseline() {
        return hasBaseline;
    }

    public boolean hasBurstStable() {
        return hasBurstStable;
    }

    public boolean hasBypass() {
        return hasBypass;
    }

    public boolean hasDeathRecord() {
        // True once setLastDeathTime stored any time above 0.
        return lastDeathTime > 0L;
    }

    public boolean hasExemption() {
        return hasExemption;
    }

    public boolean hasFlagLock() {
        return hasFlagLock;
    }

    public boolean hasFlightExemption() {
        return hasFlightExemption;
    }

    public boolean hasGroundContact() {
        return hasGroundContact;
    }

    public boolean hasMovementBoost() {
        return hasMovementBoost;
    }

    public boolean hasMovementBypass() {
        return hasMovementBypass;
    }

    public boolean hasMovementGrace() {
        return hasMovementGrace;
    }

    public boolean hasPendingBuffer() {
        return hasPendingBuffer;
    }

    public boolean hasPendingDamage() {
        return hasPendingDamage;
    }

    public boolean hasPendingLanding() {
        return hasPendingLanding;
    }

    public boolean hasPendingVelocity() {
        return hasPendingVelocity;
    }

    public boolean hasPlayedAlertSound() {
        return hasPlayedAlertSound;
    }

    public boolean hasRecentAnimation() {
        return hasRecentAnimation;
    }

    public boolean hasRecentDamage() {
        return hasRecentDamage;
    }

    public boolean hasRecentLag() {
        return hasRecentLag;
    }

    public boolean hasRecentSpeedBoost() {
        return hasRecentSpeedBoost;
    }

    public boolean hasRecentSwing() {
        return hasRecentSwing;
    }

    public boolean hasRecentVelocity() {
        return hasRecentVelocity;
    }

    public boolean hasRotationBaseline() {
        return hasRotationBaseline;
    }

    public boolean hasRotationTracker() {
        return hasRotationTracker;
    }

    public boolean hasSpeedExemption() {
        return hasSpeedExemption;
    }

    public boolean hasStableFooting() {
        return hasStableFooting;
    }

    public boolean hasSurfaceGround() {
        return hasSurfaceGround;
    }

    public int invalidSprintTicks() {
        return invalidSprintTicks;
    }

    public boolean isActuallyOnGround() {
        return actuallyOnGround;
    }

    // Ready once 16 yaw deltas are known, the aim checks' own minimum.
    public boolean isAimTrackingReady() {
        // Decided from the size of yawDeltas alone, not from the aimTrackingReady field.
        return yawDeltas.size() >= 16;
    }

    public boolean isAirborne() {
        return airborne;
    }

    public boolean isAirborneBoost() {
        return airborneBoost;
    }

    public boolean isAlertSuppressed() {
        return alertSuppressed;
    }

    public boolean isBedrockPlayer() {
        return bedrockPlayer;
    }

    public boolean isBlockCheckExempt() {
        return blockCheckExempt;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isBlockingPacketLevel() {
        return blockingPacketLevel;
    }

    public boolean isBlockPending() {
        return blockPending;
    }

    public boolean isBouncing() {
        return bouncing;
    }

    public boolean isBreaking() {
        // Same flag as isDigging.
        return digging;
    }

    public boolean isBurstFlagged() {
        return burstFlagged;
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public boolean isBypassing() {
        return bypassing;
    }

    public boolean isCheckBypassed() {
        return checkBypassed;
    }

    public boolean isCheckExempt() {
        return checkExempt;
    }

    public boolean isClientBlocking() {
        return clientBlocking;
    }

    public boolean isClientGround() {
        // The client's ground claim, as the server holds it from the last move.
        return player != null && player.isOnGround();
    }

    public boolean isClientOnGround() {
        // The client's ground claim, as the server holds it from the last move.
        return player != null && player.isOnGround();
    }

    public boolean isClimbing() {
        return climbing;
    }

    public boolean isCombatExempt() {
        return combatExempt;
    }

    public boolean isConnectionUnstable() {
        return connectionUnstable;
    }

    public boolean isConstantTpbackActive() {
        return constantTpbackActive;
    }

    public boolean isCursorFixed() {
        return cursorFixed;
    }

    public boolean isDataFlagged() {
        return dataFlagged;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isDetectionDisabled() {
        return detectionDisabled;
    }

    public boolean isDigging() {
        return digging;
    }

    public boolean isExempt() {
        return exempt;
    }

    public boolean isExemptFromBlockChecks() {
        return exemptFromBlockChecks;
    }

    public boolean isExemptFromGroundCheck() {
        return exemptFromGroundCheck;
    }

    public boolean isExemptFromMovement() {
        // A movement exemption another plug-in granted through NovaACAPI.
        return player != null && NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT);
    }

    public boolean isExemptFromVelocity() {
        return exemptFromVelocity;
    }

    public boolean isExplosionActive() {
        return explosionActive;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isFlyExempt() {
        return flyExempt;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isGlideResetPending() {
        return glideResetPending;
    }

    public boolean isGliding() {
        return gliding;
    }

    public boolean isGroundClaimed() {
        // The client's ground claim, as the server holds it from the last move.
        return player != null && player.isOnGround();
    }

    public boolean isGrounded() {
        // The client's ground claim, as the server holds it from the last move.
        return player != null && player.isOnGround();
    }

    public boolean isGuiTracked() {
        // Same flag as isInventoryOpen and isInventoryClickActive.
        return inventoryOpen;
    }

    public boolean isHovering() {
        return hovering;
    }

    public boolean isInAir() {
        return inAir;
    }

    public boolean isInBlockedState() {
        return inBlockedState;
    }

    public boolean isInCombat() {
        return inCombat;
    }

    public boolean isInDeathWindow() {
        return inDeathWindow;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean isInLiquid() {
        return inLiquid;
    }

    public boolean isInLiquidOrAir() {
        return inLiquidOrAir;
    }

    public boolean isInPostFall() {
        return inPostFall;
    }

    public boolean isInventoryClickActive() {
        return inventoryOpen;
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isJumping() {
        return jumping;
    }

    public boolean isLagExempt() {
        return lagExempt;
    }

    public boolean isLagging() {
        return lagging;
    }

    public boolean isLaggyConnection() {
        return laggyConnection;
    }

    public boolean isLagSpiking() {
        return lagSpiking;
    }

    public boolean isLiquidExempt() {
        return liquidExempt;
    }

    public boolean isMitigationExempt() {
        return mitigationExempt;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isMountedBoat() {
        return mountedBoat;
    }

    public boolean isMovementExempt() {
        // Same as isExemptFromMovement.
        return isExemptFromMovement();
    }

    public boolean isMovementFrozen() {
        return movementFrozen;
    }

    public boolean isMovementSuspended() {
        return movementSuspended;
    }

    public boolean isNearGround() {
        return nearGround;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isOnIce() {
        return onIce;
    }

    public boolean isOnIceEdge() {
        return onIceEdge;
    }

    public boolean isOnSlabOrStair() {
        return onSlabOrStair;
    }

    public boolean isOnSlime() {
        return onSlime;
    }

    public boolean isOnSpecialBlock() {
        return onSpecialBlock;
    }

    public boolean isPatternFlagged() {
        return patternFlagged;
    }

    public boolean isPhysicsExempt() {
        return physicsExempt;
    }

    public boolean isPingSpoofing() {
        return pingSpoofing;
    }

    public boolean isRecentlyFlagged() {
        return recentlyFlagged;
    }

    public boolean isRespawning() {
        return respawning;
    }

    public boolean isRotating() {
        return rotating;
    }

    public boolean isRotationBlocked() {
        return rotationBlocked;
    }

    public boolean isSequenceFlagged() {
        return sequenceFlagged;
    }

    public boolean isServerOnGround() {
        return serverOnGround;
    }

    public boolean isSetbackPending() {
        return setbackPending;
    }

    public boolean isSimulationPaused() {
        return simulationPaused;
    }

    public boolean isSlowMode() {
        return slowMode;
    }

    public boolean isSneakBlocked() {
        return sneakBlocked;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public boolean isSneakingState() {
        return sneakingState;
    }

    public boolean isSoundAlertsEnabled() {
        return soundAlertsEnabled;
    }

    public boolean isSpawnProtected() {
        return spawnProtected;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isStandingOnSupport() {
        return standingOnSupport;
    }

    public boolean isStuck() {
        return stuck;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public boolean isSwungThisTick() {
        return swungThisTick;
    }

    public boolean isTaggedVelocityHandled() {
        return taggedVelocityHandled;
    }

    public boolean isTeleportGraceActive() {
        return teleportGraceActive;
    }

    public boolean isTeleportPending() {
        return teleportPending;
    }

    public boolean isTemporarilyExempt() {
        return temporarilyExempt;
    }

    public boolean isTimerGraceActive() {
        return timerGraceActive;
    }

    public boolean isTrackingRotationSnap() {
        return trackingRotationSnap;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public boolean isVehicleExempt() {
        return vehicleExempt;
    }

    public boolean isVehicleTracked() {
        return vehicleTracked;
    }

    public boolean isVelocityExempt() {
        return velocityExempt;
    }

    public boolean isVelocityPending() {
        return velocityPending;
    }

    public boolean isViolationTracked() {
        return violationTracked;
    }

    public boolean isWaitingForVelocity() {
        return waitingForVelocity;
    }

    public long jumpTime() {
        return jumpTime;
    }

    public long lastRecoverTime() {
        return lastRecoverTime;
    }

    public int lastTeleportTick() {
        return lastTeleportTick;
    }

    public boolean rotationTracker() {
        return rotationTracker;
    }

    public void setAirBudget(double value) {
        airBudget = value;
    }

    public void setAirJumps(int value) {
        airJumps = value;
    }

    public void setAirTicks(int value) {
        airTicks = value;
    }

    public void setAirTicksCount(int value) {
        airTicksCount = value;
    }

    public void setAlertSound(String value) {
        alertSound = value;
    }

    public void setAverageElapsedMs(double value) {
        averageElapsedMs = value;
    }

    public void setBackward(boolean value) {
        backward = value;
    }

    public void setBedrock(boolean value) {
        // Writes bedrockPlayer, the same field as setBedrockPlayer.
        bedrockPlayer = value;
    }

    public void setBedrockPlayer(boolean value) {
        bedrockPlayer = value;
    }

    public void setBlockingPacketLevel(boolean value) {
        blockingPacketLevel = value;
    }

    public void setBlockingShield(boolean value) {
        blockingShield = value;
    }

    public void setClientBrand(String value) {
        clientBrand = value;
    }

    public void setClientConfidence(double value) {
        clientConfidence = value;
    }

    public void setClientOnGround(boolean value) {
        clientOnGround = value;
    }

    public void setClientType(String value) {
        clientType = value;
    }

    public void setClientVersion(String value) {
        clientVersion = value;
    }

    public void setClimbPlaceCount(int value) {
        climbPlaceCount = value;
    }

    public void setConstantTpbackActive(boolean value) {
        constantTpbackActive = value;
    }

    public void setCoyote(boolean value) {
        coyote = value;
    }

    public void setDescentRate(double value) {
        descentRate = value;
    }

    public void setDetectedClient(String value) {
        detectedClient = value;
    }

    public void setDigLocation(Location value) {
        digLocation = value;
    }

    public void setDuplicatePosCount(int value) {
        duplicatePosCount = value;
    }

    public void setEatStartTime(long value) {
        eatStartTime = value;
    }

    public void setElytraBoostCount(int value) {
        elytraBoostCount = value;
    }

    public void setElytraDistanceThisFlight(int value) {
        elytraDistanceThisFlight = value;
    }

    public void setElytraHoverViolations(int value) {
        elytraHoverViolations = value;
    }

    public void setElytraInvalidPitchTicks(int value) {
        elytraInvalidPitchTicks = value;
    }

    public void setElytraLandingTime(long value) {
        elytraLandingTime = value;
    }

    public void setElytraMomentum(double value) {
        elytraMomentum = value;
    }

    public void setElytraSpeedViolations(int value) {
        elytraSpeedViolations = value;
    }

    public void setElytraStartTime(long value) {
        elytraStartTime = value;
    }

    public void setElytraTicksWithoutBoost(int value) {
        elytraTicksWithoutBoost = value;
    }

    public void setExpectedVelocity(Vector value) {
        expectedVelocity = value;
    }

    public void setExplosionGraceTicks(int value) {
        explosionGraceTicks = value;
    }

    public void setFallAccumulator(double value) {
        fallAccumulator = value;
    }

    public void setFallDistanceValue(double value) {
        fallDistanceValue = value;
    }

    public void setFallSpeed(double value) {
        fallSpeed = value;
    }

    public void setFallTicks(int value) {
        fallTicks = value;
    }

    public void setFlightCounter(int value) {
        flightCounter = value;
    }

    public void setFlyCooldown(int value) {
        flyCooldown = value;
    }

    public void setFlyingFlag(boolean value) {
        flyingFlag = value;
    }

    public void setForward(boolean value) {
        forward = value;
    }

    public void setGlideActive(boolean value) {
        glideActive = value;
    }

    public void setGlideCounter(int value) {
        glideCounter = value;
    }

    public void setGlideCycleStart(long value) {
        glideCycleStart = value;
    }

    public void setGlideEnd(int value) {
        glideEnd = value;
    }

    public void setGlideRestarts(int value) {
        glideRestarts = value;
    }

    public void setGlideStart(long value) {
        glideStart = value;
    }

    public void setGlideToggleCount(int value) {
        glideToggleCount = value;
    }

    public void setGliding(boolean value) {
        gliding = value;
    }

    public void setGraceTicks(int value) {
        graceTicks = value;
    }

    public void setGroundCounter(int value) {
        groundCounter = value;
    }

    public void setGroundDistance(double value) {
        groundDistance = value;
    }

    public void setGroundedFlag(boolean value) {
        groundedFlag = value;
    }

    public void setGroundTicks(int value) {
        groundTicks = value;
    }

    public void setGuiMoving(boolean value) {
        guiMoving = value;
    }

    public void setHasPlayedAlertSound(boolean value) {
        hasPlayedAlertSound = value;
    }

    public void setHorizontalDistance(double value) {
        horizontalDistance = value;
    }

    public void setHorizontalSpeed(double value) {
        // Once a move: the speed before becomes the previous one.
        prevHorizontal = horizontalSpeed;
        horizontalSpeed = value;
    }

    public void setHoverCooldown(int value) {
        hoverCooldown = value;
    }

    public void setInGui(boolean value) {
        inGui = value;
    }

    public void setInvalidSprintTicks(int value) {
        invalidSprintTicks = value;
    }

    public void setInVehicle(boolean value) {
        inVehicle = value;
    }

    public void setInventoryOpen(boolean value) {
        inventoryOpen = value;
    }

    public void setJoinTime(long value) {
        joinTime = value;
    }

    public void setLastAimAngle(double value) {
        lastAimAngle = value;
        // Also appended to the aim angle history, capped at 100.
        bounded(aimAngleHistory, value);
    }

    public void setLastAimCheckTime(long value) {
        lastAimCheckTime = value;
    }

    public void setLastAlertTime(long value) {
        lastAlertTime = value;
    }

    public void setLastAnimationTick(int value) {
        lastAnimationTick = value;
    }

    public void setLastAnimationTime(long value) {
        lastAnimationTime = value;
    }

    public void setLastArmorTime(long value) {
        lastArmorTime = value;
    }

    public void setLastBedLeaveTime(long value) {
        lastBedLeaveTime = value;
    }

    public void setLastBedrockClickCheck(long value) {
        lastBedrockClickCheck = value;
    }

    public void setLastBlockInteraction(long value) {
        lastBlockInteraction = value;
    }

    public void setLastBlockInteractionTime(long value) {
        lastBlockInteractionTime = value;
    }

    public void setLastBlockPlace(long value) {
        lastBlockPlace = value;
    }

    public void setLastBlockPlaceTime(long value) {
        lastBlockPlaceTime = value;
    }

    public void setLastBoatTick(int value) {
        lastBoatTick = value;
    }

    public void setLastBounceTick(int value) {
        lastBounceTick = value;
    }

    public void setLastBowShotTime(long value) {
        lastBowShotTime = value;
    }

    public void setLastClickTime(long value) {
        lastClickTime = value;
    }

    public void setLastCollisionVelocityTime(long value) {
        lastCollisionVelocityTime = value;
    }

    public void setLastDamage(double value) {
        lastDamage = value;
    }

    public void setLastDamageTick(int value) {
        lastDamageTick = value;
    }

    public void setLastDamageTime(long value) {
        lastDamageTime = value;
    }

    public void setLastDeathTime(long value) {
        lastDeathTime = value;
    }

    public void setLastDigBlock(Location value) {
        lastDigBlock = value;
    }

    public void setLastDigTime(long value) {
        lastDigTime = value;
    }

    public void setLastEatTime(long value) {
        lastEatTime = value;
    }

    public void setLastElytraBoostTime(long value) {
        lastElytraBoostTime = value;
    }

    public void setLastElytraPitch(float value) {
        lastElytraPitch = value;
    }

    public void setLastElytraSpeed(int value) {
        lastElytraSpeed = value;
    }

    public void setLastElytraTime(long value) {
        lastElytraTime = value;
    }

    public void setLastElytraYaw(float value) {
        lastElytraYaw = value;
    }

    public void setLastExplosionTick(int value) {
        lastExplosionTick = value;
    }

    public void setLastExplosionTime(long value) {
        lastExplosionTime = value;
    }

    public void setLastFireworkBoost(long value) {
        lastFireworkBoost = value;
    }

    public void setLastFireworkTime(long value) {
        lastFireworkTime = value;
    }

    public void setLastFlyingTime(long value) {
        lastFlyingTime = value;
    }

    public void setLastGlideStopTime(long value) {
        lastGlideStopTime = value;
    }

    public void setLastGlideTime(long value) {
        lastGlideTime = value;
    }

    public void setLastGlideToggleTime(long value) {
        lastGlideToggleTime = value;
    }

    public void setLastHeldChange(long value) {
        lastHeldChange = value;
    }

    public void setLastHitCritical(boolean value) {
        lastHitCritical = value;
    }

    public void setLastHitTime(long value) {
        // Attacks less than a second apart make a streak.
        hitStreak = value - lastHitTime < 1000L ? hitStreak + 1 : 1;
        lastHitTime = value;
    }

    public void setLastHopTime(long value) {
        lastHopTime = value;
    }

    public void setLastHorizontal(double value) {
        lastHorizontal = value;
    }

    public void setLastHorizontalDistance(double value) {
        lastHorizontalDistance = value;
    }

    public void setLastHoverTick(int value) {
        lastHoverTick = value;
    }

    public void setLastInteractTime(long value) {
        lastInteractTime = value;
    }

    public void setLastInventoryClickTime(long value) {
        lastInventoryClickTime = value;
    }

    public void setLastInventoryOpenTime(long value) {
        lastInventoryOpenTime = value;
    }

    public void setLastItemSwitch(long value) {
        lastItemSwitch = value;
    }

    public void setLastJumpTime(long value) {
        lastJumpTime = value;
    }

    public void setLastKnockbackTime(long value) {
        lastKnockbackTime = value;
    }

    public void setLastLiquidTick(int value) {
        lastLiquidTick = value;
    }

    public void setLastLocation(Location value) {
        lastLocation = value;
    }

    public void setLastMotionResetTime(long value) {
        lastMotionResetTime = value;
    }

    public void setLastMovePacketTime(long value) {
        lastMovePacketTime = value;
    }

    public void setLastMoveTime(long value) {
        lastMoveTime = value;
    }

    public void setLastOnGround(boolean value) {
        // Writes wasLastOnGround, read by wasLastOnGround, not wasOnGround.
        wasLastOnGround = value;
    }

    public void setLastPacketLocation(Location value) {
        lastPacketLocation = value;
    }

    public void setLastPacketTime(long value) {
        lastPacketTime = value;
    }

    public void setLastPitch(float value) {
        lastPitch = value;
    }

    public void setLastPosition(Location value) {
        lastPosition = value;
    }

    public void setLastPositionChanged(boolean value) {
        lastPositionChanged = value;
    }

    public void setLastResurrectTime(long value) {
        lastResurrectTime = value;
    }

    public void setLastRiptideTime(long value) {
        lastRiptideTime = value;
    }

    public void setLastRotationChanged(boolean value) {
        lastRotationChanged = value;
    }

    public void setLastRotationTime(long value) {
        lastRotationTime = value;
    }

    public void setLastShiftTime(long value) {
        lastShiftTime = value;
    }

    public void setLastSimTime(long value) {
        lastSimTime = value;
    }

    public void setLastSlotSwitchTime(long value) {
        lastSlotSwitchTime = value;
    }

    public void setLastSneakSprintTime(long value) {
        lastSneakSprintTime = value;
    }

    public void setLastSneakTime(long value) {
        // AutoShiftCheck stamps every sneak press once, so this also counts them.
        sneakCount++;
        lastSneakTime = value;
    }

    public void setLastSoupTime(long value) {
        lastSoupTime = value;
    }

    public void setLastStandingOnBoatTick(int value) {
        lastStandingOnBoatTick = value;
    }

    public void setLastSwingTick(int value) {
        lastSwingTick = value;
    }

    public void setLastSwingTime(long value) {
        lastSwingTime = value;
    }

    public void setLastTargetId(int value) {
        lastTargetId = value;
    }

    public void setLastTimerNanos(long value) {
        lastTimerNanos = value;
    }

    public void setLastTimerUpdate(long value) {
        lastTimerUpdate = value;
    }

    public void setLastToolTime(long value) {
        lastToolTime = value;
    }

    public void setLastTotemPopTime(long value) {
        lastTotemPopTime = value;
    }

    public void setLastUseEntityTime(long value) {
        lastUseEntityTime = value;
    }

    public void setLastUseItemTime(long value) {
        lastUseItemTime = value;
    }

    public void setLastUseTime(long value) {
        lastUseTime = value;
    }

    public void setLastVehicleMotion(Vector value) {
        lastVehicleMotion = value;
    }

    public void setLastVehicleTick(int value) {
        lastVehicleTick = value;
    }

    public void setLastVelocity(Vector value) {
        lastVelocity = value;
    }

    public void setLastVelocityTime(long value) {
        lastVelocityTime = value;
    }

    public void setLastWindChargeTick(int value) {
        lastWindChargeTick = value;
    }

    public void setLastWindowId(int value) {
        lastWindowId = value;
    }

    public void setLastX(double value) {
        lastX = value;
    }

    public void setLastY(double value) {
        lastY = value;
    }

    public void setLastYaw(float value) {
        lastYaw = value;
    }

    public void setLastZ(double value) {
        lastZ = value;
    }

    public void setLeft(boolean value) {
        left = value;
    }

    public void setLevitationTime(long value) {
        levitationTime = value;
    }

    public void setLookDirection(Vector value) {
        lookDirection = value;
    }

    public void setMissedSwingTick(int value) {
        missedSwingTick = value;
    }

    public void setMovePackets(int value) {
        movePackets = value;
    }

    public void setOnGround(boolean value) {
        // Once a move, from the move handler: the ground and air counters follow the state.
        long now = System.currentTimeMillis();
        if (value) {
            // The field starts false, so the first ground move after construction is treated as a
            // landing.
            if (!onGround) {
                // Landing: the ground run before the jump counts until here.
                lastLandTime = now;
                // Zeroed here so the ++ below leaves 1 on the landing move.
                groundTicks = 0;
            }
            lastGroundTime = now;
            groundTicks++;
            ticksSinceGround = 0;
        } else {
            // airTicks only rises here; resetAirCounters is what clears it.
            airTicks++;
            ticksSinceGround++;
        }
        onGround = value;
    }

    public void setOnGroundFlag(boolean value) {
        onGroundFlag = value;
    }

    public void setPendingAttackTick(int value) {
        pendingAttackTick = value;
    }

    public void setPendingDistance(double value) {
        pendingDistance = value;
    }

    public void setPendingVelocity(Vector value) {
        pendingVelocity = value;
    }

    public void setPhaseCount(int value) {
        phaseCount = value;
    }

    public void setPlatform(String value) {
        platform = value;
    }

    public void setPredAccuracyEwma(double value) {
        predAccuracyEwma = value;
    }

    public void setPredictedH(double value) {
        predictedH = value;
    }

    public void setPredictionAccuracy(double value) {
        predictionAccuracy = value;
    }

    public void setPredictionAimViolations(int value) {
        predictionAimViolations = value;
    }

    public void setPredictiveLockBuffer(double value) {
        predictiveLockBuffer = value;
    }

    public void setPreSpectateLocation(Location value) {
        preSpectateLocation = value;
    }

    public void setPreSpectateMode(GameMode value) {
        preSpectateMode = value;
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    public void setRight(boolean value) {
        right = value;
    }

    public void setRiptideTick(int value) {
        riptideTick = value;
    }

    public void setRollbackLocation(Location value) {
        rollbackLocation = value;
    }

    public void setScaffoldStreak(int value) {
        scaffoldStreak = value;
    }

    public void setServerOnGround(boolean value) {
        serverOnGround = value;
    }

    public void setSimValid(boolean value) {
        simValid = value;
    }

    public void setSmoothAimViolations(int value) {
        smoothAimViolations = value;
    }

    public void setSmoothedSpeed(double value) {
        smoothedSpeed = value;
    }

    public void setSmoothingBuffer(int value) {
        smoothingBuffer = value;
    }

    public void setSnapAimViolations(int value) {
        snapAimViolations = value;
    }

    public void setSnapBuffer(int value) {
        snapBuffer = value;
    }

    public void setSneaking(boolean value) {
        sneaking = value;
    }

    public void setSneakingLastTick(boolean value) {
        wasSneakingLastTick = value;
    }

    public void setSoundAlertsEnabled(boolean value) {
        soundAlertsEnabled = value;
    }

    public void setSpectateGameMode(GameMode value) {
        spectateGameMode = value;
    }

    public void setSpectateLocation(Location value) {
        spectateLocation = value;
    }

    public void setSpectatingTarget(Player value) {
        spectatingTarget = value;
    }

    public void setSpeedCooldown(int value) {
        speedCooldown = value;
    }

    public void setSpiderStreak(int value) {
        spiderStreak = value;
    }

    public void setSprinting(boolean value) {
        sprinting = value;
    }

    public void setStableGround(boolean value) {
        stableGround = value;
    }

    public void setStepCount(int value) {
        stepCount = value;
    }

    public void setStepHeight(int value) {
        stepHeight = value;
    }

    public void setSwimming(boolean value) {
        swimming = value;
    }

    public void setSwinging(boolean value) {
        swinging = value;
    }

    public void setSwingTick(int value) {
        swingTick = value;
    }

    public void setSwitchCounter(int value) {
        switchCounter = value;
    }

    public void setSwungThisTick(boolean value) {
        swungThisTick = value;
    }

    public void setTargetEntityId(int value) {
        targetEntityId = value;
    }

    public void setTeleportGraceTicks(int value) {
        teleportGraceTicks = value;
    }

    public void setTeleportId(int value) {
        teleportId = value;
    }

    public void setTeleportState(int value) {
        teleportState = value;
    }

    public void setTickCount(int value) {
        tickCount = value;
    }

    public void setTimerBalance(long value) {
        timerBalance = value;
    }

    public void setTimerSampleCount(int value) {
        timerSampleCount = value;
    }

    public void setTransactionPing(int value) {
        transactionPing = value;
    }

    public void setUsingItem(boolean value) {
        usingItem = value;
    }

    public void setUsingItemTicks(int value) {
        usingItemTicks = value;
    }

    public void setVehicleTicks(int value) {
        vehicleTicks = value;
    }

    public void setVelocity(Vector value) {
        velocity = value;
    }

    public void setVelocityActive(boolean value) {
        velocityActive = value;
    }

    public void setVelocityExemption(int value) {
        velocityExemption = value;
    }

    public void setVelocityExpiry(long value) {
        velocityExpiry = value;
    }

    public void setVelocityPending(boolean value) {
        velocityPending = value;
    }

    public void setVelocityTicks(int value) {
        velocityTicks = value;
    }

    public void setVerticalSpeed(double value) {
        verticalSpeed = value;
        // deltaY mirrors the same value so getDeltaY and getVerticalSpeed agree.
        deltaY = value;
    }

    public void setWaitingForVelocity(boolean value) {
        waitingForVelocity = value;
    }

    public void setWasElytraEquipped(boolean value) {
        wasElytraEquipped = value;
    }

    public void setWindChargeTick(int value) {
        windChargeTick = value;
    }

    public void setWindowConfirmSent(int value) {
        windowConfirmSent = value;
        // Also registers the id as a sent transaction with the current time, so its
        // acknowledgement yields a ping.
        recordTransactionSent(value);
    }

    public long sprintStartTime() {
        return sprintStartTime;
    }

    public int stableGroundTicks() {
        return stableGroundTicks;
    }

    public double trackedFallDistance() {
        return trackedFallDistance;
    }

    public double verticalVelocity() {
        return verticalVelocity;
    }

    public boolean wasBlockBrokenRecently() {
        return wasBlockBrokenRecently;
    }

    public boolean wasElytraEquipped() {
        return wasElytraEquipped;
    }

    public boolean wasGliding() {
        return wasGliding;
    }

    public boolean wasGrounded() {
        // Reads groundedFlag, set by setGroundedFlag, not wasOnGround.
        return groundedFlag;
    }

    public boolean wasLastOnGround() {
        return wasLastOnGround;
    }

    public boolean wasOnGround() {
        return wasOnGround;
    }

    public boolean wasRecentlyDamaged() {
        return wasRecentlyDamaged;
    }

    public boolean wasSneaking() {
        return wasSneaking;
    }

    public boolean wasSneakingLastTick() {
        return wasSneakingLastTick;
    }

    // ---- other updates ------------------------------------------------------------------------

    public void addAttackAngle(double value) {
        bounded(recentAttackAngles, value);
    }

    public void addBreakDirection(Vector value) {
        bounded(breakDirectionHistory, value);
    }

    public void addDescentPenalty(double value) {
        bounded(descentPenaltyHistory, value);
    }

    public void addElytraMomentum(double value) {
        elytraMomentum += value;
    }

    public void addMiningAngle(double value) {
        bounded(miningAngles, value);
    }

    public void addMotionHistory(Vector value) {
        // Newest first: the fly rules read the first samples as the latest moves.
        motionHistory.add(0, value);
        if (motionHistory.size() > HISTORY_SIZE) {
            // Removes the entry at index 100, the oldest once the list holds 101.
            motionHistory.remove(HISTORY_SIZE);
        }
    }

    public void addSimulationDecay(double value) {
        bounded(simulationDecayHistory, value);
    }

    public void addTimerBalance(long value) {
        timerBalance += value;
    }

    public void addTimerScore(double value) {
        timerScore += value;
    }

    public void addVelocityEntry(Vector value1, int value2) {
        bounded(velocityEntryEntries, new Object[] {value1, value2});
    }

    public void adjustTimerBalance(double value) {
        // The cast drops the fraction: 0.9 adds 0 and -1.5 subtracts 1.
        timerBalance += (long) value;
    }

    public void adjustTimerDebt(double value) {
        timerDebt += value;
    }

    public void clearExitState() {
        exitTick = 0;
    }

    public void clearGroundStreak() {
        groundStreak = 0;
    }

    public void clearPendingVelocity() {
        pendingVelocity = null;
    }

    public void clearRotationSnap() {
        trackingRotationSnap = false;
    }

    public void decayBehavioralRisk(double value) {
        // Stops at 0.
        behavioralRisk = Math.max(0, behavioralRisk - value);
    }

    public void decayElytraMomentum() {
        // Shrinks by a tenth per call: 2.0 becomes 1.8.
        elytraMomentum *= 0.9;
    }

    public void decayElytraSpeed() {
        // Stops at 0.
        if (lastElytraSpeed > 0) {
            lastElytraSpeed--;
        }
    }

    public void decayRisingRate() {
        // Shrinks by a tenth per call.
        risingRate *= 0.9;
    }

    public void decaySubtleTimerStreak() {
        // Stops at 0.
        if (subtleTimerStreak > 0) {
            subtleTimerStreak--;
        }
    }

    public void decayTimerSubtleCount() {
        // Stops at 0.
        if (timerSubtleCount > 0) {
            timerSubtleCount--;
        }
    }

    public void decrementPhaseCounter() {
        // Stops at 0.
        if (phaseCounter > 0) {
            phaseCounter--;
        }
    }

    public void decrementTrust(double value) {
        // Stops at 0; incrementTrust adds without a cap.
        trustScore = Math.max(0, trustScore - value);
    }

    public void incrementAirJumpStreak() {
        airJumpStreak++;
    }

    public void incrementBhopStreak() {
        bhopStreak++;
    }

    public void incrementCleanGroundTicks() {
        cleanGroundTicks++;
    }

    public void incrementClimbPlaceCount() {
        climbPlaceCount++;
    }

    public void incrementCollisionExemption() {
        collisionExemptionCount++;
    }

    public void incrementDuplicateStreak() {
        duplicateStreak++;
    }

    public void incrementElytraHoverViolations() {
        elytraHoverViolations++;
    }

    public void incrementElytraSpeedViolations() {
        elytraSpeedViolations++;
    }

    public void incrementElytraTicksWithoutBoost() {
        elytraTicksWithoutBoost++;
    }

    public void incrementHoverCount() {
        hoverCount++;
    }

    public void incrementInvalidGroundTicks() {
        invalidGroundTicks++;
    }

    public void incrementJumpArc() {
        jumpArcCount++;
    }

    public void incrementJumpTicks() {
        jumpTicks++;
    }

    public void incrementNoClipCount() {
        noClipCount++;
    }

    public void incrementPhaseCounter() {
        phaseCounter++;
    }

    public void incrementPhaseCountSafe() {
        phaseCountSafe++;
    }

    public void incrementPunishmentCount() {
        punishmentCount++;
    }

    public void incrementScaffoldSneakToggle() {
        scaffoldSneakToggle++;
    }

    public void incrementSneakToggles() {
        sneakToggles++;
    }

    public void incrementSpeedCount() {
        speedCount++;
    }

    public void incrementSubtleTimerStreak() {
        subtleTimerStreak++;
    }

    public void incrementTimerSubtleCount() {
        timerSubtleCount++;
    }

    public void incrementTrust(double value) {
        trustScore += value;
    }

    public void incrementVelocityExemption() {
        velocityExemption++;
    }

    public void incrementVelocityTicks() {
        velocityTicks++;
    }

    public void incrementViolationCount() {
        violationCount++;
    }

    public void markDismountTick(int value) {
        dismountTick = value;
    }

    public void markEnvironmentalDamage() {
        lastEnvironmentalDamageTime = System.currentTimeMillis();
    }

    public void markFallDamage() {
        lastFallDamageTime = System.currentTimeMillis();
    }

    public void markSpiderClimb() {
        lastSpiderClimbTime = System.currentTimeMillis();
    }

    public void markTotemRefill() {
        long now = System.currentTimeMillis();
        // The first refill only stores its time; from the second on, the gap goes into the history
        // and the deviation is recomputed over all stored gaps.
        if (lastTotemRefillTime > 0L) {
            bounded(refillIntervals, now - lastTotemRefillTime);
            // Computed over a copy, so a concurrent refill cannot change the list while Statistics
            // reads it.
            refillStdDev = Statistics.standardDeviation(new ArrayList<>(refillIntervals));
        }
        lastTotemRefillTime = now;
    }

    public void markVehicleExit() {
        lastVehicleExitTime = System.currentTimeMillis();
    }

    public void markWaterContact() {
        lastWaterContactTime = System.currentTimeMillis();
    }

    public void recordHop() {
        lastHopTime = System.currentTimeMillis();
    }

    public void recordHorizontalSpeed(double value) {
        // Unlike setHorizontalSpeed, the previous speed is not kept.
        horizontalSpeed = value;
    }

    public void recordInteract(long value) {
        lastInteractTime = value;
    }

    public void recordLookDot(double value) {
        bounded(lookDots, value);
    }

    public void recordPacketTime(long value) {
        lastPacketTime = value;
    }

    public void recordTotemUsage() {
        lastTotemUsageTime = System.currentTimeMillis();
    }

    public void recordWaterContact(Location value) {
        bounded(waterContactHistory, value);
    }

    public void resetAirJumps() {
        airJumps = 0;
    }

    public void resetAirJumpStreak() {
        airJumpStreak = 0;
    }

    public void resetBhopStreak() {
        bhopStreak = 0;
    }

    public void resetCleanGroundTicks() {
        cleanGroundTicks = 0;
    }

    public void resetCollisionExemption() {
        collisionExemptionCount = 0;
    }

    public void resetConsecutiveDeviations() {
        consecutiveDeviations = 0;
    }

    public void resetCursorStreak() {
        cursorStreak = 0;
    }

    public void resetDuplicateStreak() {
        duplicateStreak = 0;
    }

    public void resetFallingTicks() {
        fallingTicks = 0.0;
    }

    public void resetFlightTracking() {
        // Clears the flight exemption, the flight distance and the flight counter together.
        hasFlightExemption = false;
        elytraDistanceThisFlight = 0;
        flightCounter = 0;
    }

    public void resetGlideCount() {
        // Clears every glide counter and flag, including glideActive, which MovementFlags reads
        // for its general window.
        glideRestarts = 0;
        glideStreak = 0;
        glideToggleCount = 0;
        glideResetPending = false;
        glideActive = false;
        glideCounter = 0;
        glideEnd = 0;
    }

    public void resetGlideState() {
        // Same as resetGlideCount.
        resetGlideCount();
    }

    public void resetGlideStats() {
        // Same as resetGlideCount.
        resetGlideCount();
    }

    public void resetGlideWindow() {
        // Same as resetGlideCount.
        resetGlideCount();
    }

    public void resetHop() {
        lastHopTime = 0L;
    }

    public void resetHoverCount() {
        hoverCount = 0;
    }

    public void resetHoverCounters() {
        // Clears hover violations, the hover count, the hovering flag and its cooldown together.
        elytraHoverViolations = 0;
        hoverCount = 0;
        hovering = false;
        hoverCooldown = 0;
    }

    public void resetInvalidGroundTicks() {
        invalidGroundTicks = 0;
    }

    public void resetJumpArc() {
        jumpArcCount = 0;
    }

    public void resetJumpTicks() {
        jumpTicks = 0;
    }

    public void resetJumpWindow() {
        // Clears every jump counter and the jumping flag, which MovementFlags reads for its jump
        // window.
        airJumps = 0;
        jumpArcCount = 0;
        jumpCount = 0;
        ticksSinceJump = 0;
        jumping = false;
        airJumpStreak = 0;
        jumpTicks = 0;
    }

    public void resetLocation() {
        // Empties the history behind getPastLocation, getRecentLocation and toLocation(int).
        locationHistory.clear();
    }

    public void resetMotionHistory() {
        motionHistory.clear();
    }

    public void resetMovementEWMA() {
        movementEWMA = 0.0;
    }

    public void resetNoClipCount() {
        noClipCount = 0;
    }

    public void resetScaffold() {
        scaffoldCount = 0;
    }

    public void resetScaffoldSneakToggle() {
        scaffoldSneakToggle = 0;
    }

    public void resetScaffoldStreak() {
        scaffoldStreak = 0;
    }

    public void resetSimulation() {
        // Same as resetSimulationState.
        simulationOffset = 0.0;
        simulationPaused = false;
    }

    public void resetSimulationState() {
        // Same as resetSimulation.
        simulationOffset = 0.0;
        simulationPaused = false;
    }

    public void resetSneakToggles() {
        sneakToggles = 0;
    }

    public void resetSpeedCount() {
        speedCount = 0;
    }

    public void resetSubtleTimerStreak() {
        subtleTimerStreak = 0;
    }

    public void resetTeleportWindow() {
        // Clears the teleport count, countdown, grace, pending flag, id and state; the exemption
        // time and ticksSinceTeleport are cleared by resetTeleportState instead.
        pendingTeleports = 0;
        teleportTicks = 0;
        teleportGraceActive = false;
        teleportPending = false;
        teleportGraceTicks = 0;
        teleportId = 0;
        teleportState = 0;
    }

    public void resetTimerSubtleCount() {
        timerSubtleCount = 0;
    }

    public void resetTracking() {
        // Clears the field only; isAimTrackingReady reads yawDeltas instead.
        aimTrackingReady = false;
        trackingRotationSnap = false;
    }

    public void resetVehicleWindow() {
        // Clears vehicleExempt and the tick count, both read by MovementFlags for its vehicle
        // window, along with the tracking flags.
        vehicleTicks = 0;
        vehicleExempt = false;
        vehicleTracked = false;
        inVehicle = false;
    }

    public void resetVelocityExemption() {
        velocityExemption = 0;
    }

    public void updateAdaptiveProfile() {
        lastAdaptiveProfileTime = System.currentTimeMillis();
    }

    public void updateAirTime(long value) {
        lastAirTime = value;
    }

    public void updateBlockBreak() {
        lastBlockBreakTime = System.currentTimeMillis();
    }

    public void updateBlockPlace(Location value) {
        blockPlace = value;
    }

    public void updateHistory() {
        lastHistoryTime = System.currentTimeMillis();
    }

    public void updateLastCheckTime(long value) {
        lastCheckTime = value;
    }

    public void updateLastConstantTpback() {
        lastLastConstantTpbackTime = System.currentTimeMillis();
    }

    public void updateSneakToggles() {
        lastSneakTogglesTime = System.currentTimeMillis();
    }

    public void updateYMotion(double value) {
        // Sets the current vertical delta without moving the old one to prevYMotion, unlike
        // commitDelta.
        lastYMotion = value;
    }
}
