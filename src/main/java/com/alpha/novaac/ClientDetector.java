/*
 * Builds a per-player client fingerprint from plugin channel names, the brand string, the mod
 * list, packet timing and aim statistics, and turns it into a named client with a confidence
 * score. Each public check gets or creates the player's ClientProfile, adds reasons, a client type
 * and marker labels to it, then calls finalizeVerdict, which re-derives the verdict from
 * everything gathered so far and copies it into the plugin's PlayerData. recordJoin must run
 * before addPacketTime, because packet times are kept only for players that have a deque. onQuit
 * runs the handshake check and a last verdict before removing the player's entries from all three
 * maps.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.entity.Player;

public class ClientDetector {

    private final Main plugin;
    /**
     * One profile per player, created lazily by whichever check runs first and dropped only in
     * removePlayer.
     */
    private final Map<UUID, ClientProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Join time in epoch milliseconds, written by recordJoin.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * Up to the 50 most recent packet timestamps per player, oldest first.
     */
    private final Map<UUID, Deque<Long>> packetTimes = new ConcurrentHashMap<>();

    /**
     * Matched as whole words against the brand in matchModLoader; "mixin" is also in the Fabric
     * set, so a brand containing the word "mixin" gets both Forge and Fabric reasons and ends with
     * client type Fabric, which is set last.
     */
    private static final Set<String> forgeModIds = new HashSet<>(Arrays.asList(
            "forge", "fml", "mixin", "mixinbootstrap", "tweakermixin", "tweaker"));

    private static final Set<String> fabricModIds = new HashSet<>(Arrays.asList(
            "fabric", "fabricloader", "fabric-api", "mixin", "fabric-kotlin"));

    private static final Set<String> lunarModIds = new HashSet<>(Arrays.asList(
            "lunar", "lunarclient", "lunar-client", "lunarclient-cn"));

    private static final Set<String> badlionModIds = new HashSet<>(Arrays.asList(
            "badlion", "badlionclient", "badlion-client", "badlionclient-mod"));

    private static final Set<String> featherModIds = new HashSet<>(Arrays.asList(
            "feather", "featherclient", "feather-client"));

    private static final Set<String> labyModIds = new HashSet<>(Arrays.asList(
            "labymod", "labymodclient", "labymod-client", "laby"));

    private static final Set<String> liquidBounceModIds = new HashSet<>(Arrays.asList(
            "liquidbounce", "liquidbounce-client"));

    /**
     * Tested against the lowercased mod list in checkModList; HashSet order is unspecified, so
     * when several entries match, which one becomes the CheatMod reason is not fixed.
     */
    private static final Set<String> cheatModIds = new HashSet<>(Arrays.asList(
            "meteorclient", "meteor-client", "meteor", "salwyrr", "salwyrr-client",
            "riseclient", "rise-client", "rise", "wurst", "wurst-client",
            "impactclient", "impact", "axolotlclient", "axolotl",
            "baritone", "schematic", "xray", "orebfuscator", "killaura",
            "bhop", "speedhack", "flyhack", "nofall", "antifall", "scaffold"));

    private static final Set<String> suspiciousModIds = new HashSet<>(Arrays.asList(
            "packetfly", "antiknockback", "fastuse"));

    /**
     * Maps a channel-name prefix to a client name; checkChannels lowercases each channel and tests
     * startsWith, so "lunar:anything" resolves to LunarClient.
     */
    private static final Map<String, String> channelClients;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("lunar:", "LunarClient");
        map.put("badlion:", "BadlionClient");
        map.put("labymod:", "LabyMod");
        map.put("feather:", "FeatherClient");
        map.put("liquidbounce:", "LiquidBounce");
        channelClients = Collections.unmodifiableMap(map);
    }

    /**
     * One compiled pattern per word, shared by all instances and kept for the life of the class.
     */
    private static final Map<String, java.util.regex.Pattern> patternCache = new ConcurrentHashMap<>();

    /**
     * Matches the word only where it is not touching a lowercase letter or digit, so the text must
     * already be lowercase; "rise" matches in "rise-client" because a hyphen is a boundary, but
     * not in "sunrise". Quoting makes characters such as '-' literal.
     */
    private boolean containsWord(String text, String word) {
        return patternCache.computeIfAbsent(word, w ->
                java.util.regex.Pattern.compile("(?<![a-z0-9])" + java.util.regex.Pattern.quote(w) + "(?![a-z0-9])")
        ).matcher(text).find();
    }

    public ClientDetector(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces any earlier packet history with an empty deque.
     */
    public void recordJoin(Player player) {
        joinTimes.put(player.getUniqueId(), System.currentTimeMillis());
        packetTimes.put(player.getUniqueId(), new ConcurrentLinkedDeque<>());
    }

    /**
     * The order is required: the handshake check adds labels that the final verdict reads, and
     * removal comes last so the verdict still finds the profile.
     */
    public void onQuit(Player player) {
        checkHandshakeSpeed(player);
        finalizeVerdict(player);
        removePlayer(player.getUniqueId());
    }

    public void removePlayer(UUID uuid) {
        profiles.remove(uuid);
        joinTimes.remove(uuid);
        packetTimes.remove(uuid);
    }

    /**
     * Times for players without a deque are dropped; past 50 entries the oldest is removed.
     */
    public void addPacketTime(Player player, long time) {
        Deque<Long> times = packetTimes.get(player.getUniqueId());
        if (times != null) {
            times.addLast(time);
            if (times.size() > 50) times.pollFirst();
        }
    }

    /**
     * Needs at least 10 samples; the summed differences telescope to last minus first, so the
     * average is that span over n-1 with integer division, e.g. 10 timestamps spanning 27 ms give
     * 27/9 = 3, below 5, so "fast-handshake" is added.
     */
    private void checkHandshakeSpeed(Player player) {
        Deque<Long> times = packetTimes.get(player.getUniqueId());
        if (times == null || times.size() < 10) return;

        // Copies the deque so the loop reads a fixed list while addPacketTime may still append.
        List<Long> timeList = new ArrayList<>(times);
        long avgDelay = 0;
        for (int i = 1; i < timeList.size(); i++) {
            avgDelay += timeList.get(i) - timeList.get(i - 1);
        }
        avgDelay /= (timeList.size() - 1);

        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        // An average of 5 to 50 ms, inclusive, adds no label.
        if (avgDelay < 5) {
            snap.addExemption("fast-handshake");
        } else if (avgDelay > 50) {
            snap.addExemption("slow-handshake");
        }
    }

    /**
     * Null or empty channels are skipped; every matching prefix adds a reason and the
     * "channel-fingerprint" label, and the last match sets the client type.
     */
    public void checkChannels(Player player, List<String> channels) {
        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        for (String channel : channels) {
            if (channel == null || channel.isEmpty()) continue;

            String lowerChannel = channel.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, String> entry : channelClients.entrySet()) {
                if (lowerChannel.startsWith(entry.getKey())) {
                    snap.addAlertReason(entry.getValue());
                    snap.setClientType(entry.getValue());
                    snap.addExemption("channel-fingerprint");
                }
            }
        }

        finalizeVerdict(player);
    }

    /**
     * modListCsv must be non-null. Entries are split on commas, semicolons or whitespace, cut at a
     * colon that is not the first character, stripped to [a-z0-9_-], and kept as reasons when 1 to
     * 48 characters long, e.g. "fabric-api:1.0;foo" gives "fabric-api" and "foo".
     */
    public void checkModList(Player player, String modListCsv) {
        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        String lower = modListCsv.toLowerCase();

        for (String mod : lower.split("[,;\\s]+")) {
            String clean = mod;
            int colon = clean.indexOf(':');
            if (colon > 0) {
                clean = clean.substring(0, colon);
            }
            clean = clean.replaceAll("[^a-z0-9_\\-]", "");
            if (!clean.isEmpty() && clean.length() <= 48) {
                snap.addAlertReason(clean);
            }
        }

        // Stops at the first cheat word found, so only one CheatMod reason is added per call.
        for (String cm : cheatModIds) {
            if (containsWord(lower, cm)) {
                snap.addExemption("cheat-mod-detected");
                snap.addAlertReason("CheatMod:" + cm);
                break;
            }
        }
        for (String sm : suspiciousModIds) {
            if (containsWord(lower, sm)) {
                snap.addExemption("suspicious-mod");
                break;
            }
        }

        // Word match on the whole lowercased list; "fabric-api" counts as "fabric" because of the
        // hyphen boundary.
        if (containsWord(lower, "forge") || containsWord(lower, "fml")) {
            snap.setClientType("Forge");
            snap.addAlertReason("Forge");
        }
        // Runs after the Forge block, so a list naming both loaders ends as Fabric or Quilt; when
        // both "fabric" and "quilt" appear, Quilt wins.
        if (containsWord(lower, "fabric") || containsWord(lower, "quilt")) {
            snap.setClientType(containsWord(lower, "quilt") ? "Quilt" : "Fabric");
            snap.addAlertReason(containsWord(lower, "quilt") ? "Quilt" : "Fabric");
        }

        // Stores the list as received, not lowercased.
        snap.setModList(modListCsv);
        finalizeVerdict(player);
    }

    /**
     * The brand is normalised and stored first; loader matching runs before hacked-client
     * matching, so a brand like "fabric meteor" ends with client type Meteor, overwriting Fabric.
     */
    public void checkBrand(Player player, String brand) {
        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        String normalised = normalizeBrand(brand);
        snap.setBrand(normalised);

        matchModLoader(snap, normalised);
        matchHackedClient(snap, normalised);

        finalizeVerdict(player);
    }

    /**
     * The first match sets the type and returns; Baritone is tested last and gets
     * "pathfinding-client", a label finalizeVerdict does not test, so it counts there only through
     * its client type.
     */
    private void matchHackedClient(ClientProfile snap, String brand) {
        String lower = brand.toLowerCase();

        if (containsWord(lower, "meteor") || containsWord(lower, "meteorclient")) {
            snap.addAlertReason("Meteor");
            snap.setClientType("Meteor");
            snap.addExemption("hacked-client");
            return;
        }
        if (containsWord(lower, "salwyrr")) {
            snap.addAlertReason("Salwyrr");
            snap.setClientType("Salwyrr");
            snap.addExemption("hacked-client");
            return;
        }
        if (containsWord(lower, "rise") || containsWord(lower, "riseclient")) {
            snap.addAlertReason("Rise");
            snap.setClientType("Rise");
            snap.addExemption("hacked-client");
            return;
        }
        if (containsWord(lower, "wurst")) {
            snap.addAlertReason("Wurst");
            snap.setClientType("Wurst");
            snap.addExemption("hacked-client");
            return;
        }
        if (containsWord(lower, "impact")) {
            snap.addAlertReason("Impact");
            snap.setClientType("Impact");
            snap.addExemption("hacked-client");
            return;
        }
        if (containsWord(lower, "baritone")) {
            snap.addAlertReason("Baritone");
            snap.setClientType("Baritone");
            snap.addExemption("pathfinding-client");
        }
    }

    /**
     * Each family is tested independently and stops at its first match; later families overwrite
     * the client type, while reasons from every matching family accumulate.
     */
    private void matchModLoader(ClientProfile snap, String brand) {
        String lower = brand.toLowerCase();

        for (String fid : forgeModIds) {
            if (containsWord(lower, fid)) { snap.addAlertReason("Forge"); snap.setClientType("Forge"); break; }
        }
        for (String fid : fabricModIds) {
            if (containsWord(lower, fid)) { snap.addAlertReason("Fabric"); snap.setClientType("Fabric"); break; }
        }

        for (String lid : lunarModIds) { if (containsWord(lower, lid)) { snap.addAlertReason("LunarClient"); snap.setClientType("LunarClient"); break; } }
        for (String bid : badlionModIds) { if (containsWord(lower, bid)) { snap.addAlertReason("BadlionClient"); snap.setClientType("BadlionClient"); break; } }
        for (String fid : featherModIds) { if (containsWord(lower, fid)) { snap.addAlertReason("FeatherClient"); snap.setClientType("FeatherClient"); break; } }
        for (String lid : labyModIds) { if (containsWord(lower, lid)) { snap.addAlertReason("LabyMod"); snap.setClientType("LabyMod"); break; } }
        for (String lbid : liquidBounceModIds) { if (containsWord(lower, lbid)) { snap.addAlertReason("LiquidBounce"); snap.setClientType("LiquidBounce"); break; } }
    }

    /**
     * Fewer than 15 yaw or pitch deltas returns before any statistics are stored, and also skips
     * the snap, packet-interval and verdict steps.
     */
    public void checkAimStatistics(Player player, PlayerData pd) {
        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        List<Float> yawDiffs = pd.getYawDeltas();
        List<Float> pitchDiffs = pd.getPitchDeltas();

        List<Double> yawD = new ArrayList<>();
        List<Double> pitchD = new ArrayList<>();

        for (double d : yawDiffs) yawD.add(d);
        for (double d : pitchDiffs) pitchD.add(d);

        if (yawD.size() < 15 || pitchD.size() < 15) return;

        double gcdYaw = Statistics.gcdOfList(yawD);
        double gcdPitch = Statistics.gcdOfList(pitchD);
        double varYaw = Statistics.variance(yawD);
        double varPitch = Statistics.variance(pitchD);

        snap.setYawGcd(gcdYaw);
        snap.setPitchGcd(gcdPitch);
        snap.setYawVariance(varYaw);
        snap.setPitchVariance(varPitch);

        // A GCD strictly between 0.01 and 5.0 marks that axis "robotic".
        if (gcdYaw > 0.01 && gcdYaw < 5.0 && yawD.size() >= 15) {
            snap.addExemption("robotic-yaw-gcd");
        }

        if (gcdPitch > 0.01 && gcdPitch < 5.0 && pitchD.size() >= 15) {
            snap.addExemption("robotic-pitch-gcd");
        }

        // Near-zero yaw variance counts only with at least 50 samples.
        if (varYaw < 0.00001 && yawD.size() >= 50) {
            snap.addExemption("perfect-smoothness");
        }

        checkSnapCounts(player, pd, snap);
        checkPacketIntervals(player, pd, snap);

        finalizeVerdict(player);
    }

    /**
     * Each count above 5 adds its own label; finalizeVerdict tests "high-snap-count" but not
     * "high-smooth-count".
     */
    private void checkSnapCounts(Player player, PlayerData pd, ClientProfile snap) {
        int snaps = pd.getSnapCount();
        int smooths = pd.getSmoothCount();

        if (snaps > 5) {
            snap.addExemption("high-snap-count");
        }
        if (smooths > 5) {
            snap.addExemption("high-smooth-count");
        }
    }

    /**
     * Needs 20 timestamps; counts consecutive gaps of 1 or 2 ms, with identical times excluded and
     * abs covering out-of-order entries, and five such gaps add "fabric-packets".
     */
    private void checkPacketIntervals(Player player, PlayerData pd, ClientProfile snap) {
        List<Long> intervals = pd.getPacketTimestamps();
        if (intervals.size() < 20) return;

        int nearZero = 0;
        for (int i = 1; i < intervals.size(); i++) {
            long d = Math.abs(intervals.get(i) - intervals.get(i - 1));
            if (d > 0 && d < 3) nearZero++;
        }

        if (nearZero >= 5) {
            snap.addExemption("fabric-packets");
        }
    }

    /**
     * A zero or negative move or attack time skips the gap check, but the verdict is still
     * refreshed.
     */
    public void checkMovementDelay(Player player, PlayerData pd) {
        ClientProfile snap = profiles.computeIfAbsent(
                player.getUniqueId(), k -> new ClientProfile());

        long packetTime = pd.getLastMoveTime();
        long actionTime = pd.getLastAttackTime();

        if (packetTime > 0 && actionTime > 0) {
            long delta = Math.abs(packetTime - actionTime);
            snap.setMoveAttackGap(delta);

            if (delta < 5) {
                snap.addExemption("instant-move-attack");
            }
        }

        finalizeVerdict(player);
    }

    /**
     * Bedrock detection ends early at confidence 1.0. Otherwise the name starts from the brand, is
     * overridden by the client type, then by hard detections, and aim signals are weighed only
     * when confidence is still below 0.7.
     */
    private void finalizeVerdict(Player player) {
        ClientProfile snap = profiles.get(player.getUniqueId());
        if (snap == null) return;

        PlayerData pd = plugin.getPlayerData(player);

        if (BedrockDetector.isBedrockPlayer(player) || BedrockDetector.isBedrockName(snap.getBrand())) {
            snap.setResolvedClient("Bedrock");
            snap.setConfidence(1.0);
            if (pd != null) {
                pd.setBedrock(true);
                pd.setDetectedClient("Bedrock");
                pd.setClientConfidence(1.0);
            }
            return;
        }

        String resolvedClient = "Unknown";
        double confidence = 0.0;
        String classified = classifyClient(snap.getBrand());
        if (classified != null && !"Unknown".equalsIgnoreCase(classified)) {
            resolvedClient = classified;
            // A brand classified as Vanilla gives 0.75, any other known result gives 0.9.
            confidence = Math.max(confidence, classified.equals("Vanilla") ? 0.75 : 0.9);
        }
        // A client type from channels, mods or brand matching overrides the brand classification,
        // e.g. brand "vanilla" with a Fabric mod list resolves to Fabric.
        if (snap.getClientType() != null && !snap.getClientType().isEmpty()) {
            resolvedClient = snap.getClientType();
            confidence = Math.max(confidence, 0.9);
        }

        boolean hardDetected = false;
        if (snap.isExempt("hacked-client")) {
            resolvedClient = "Hacked Client";
            confidence = Math.max(confidence, 0.95);
            hardDetected = true;
        }
        // Tested after "hacked-client", so when both are set the name becomes "Cheat Client" at
        // 0.99.
        if (snap.isExempt("cheat-mod-detected")) {
            resolvedClient = "Cheat Client";
            confidence = Math.max(confidence, 0.99);
            hardDetected = true;
        }
        // Tested last, so its name replaces earlier hard-detection names while confidence keeps
        // the highest value: with "cheat-mod-detected" also set the result is "Suspicious Mods" at
        // 0.99.
        if (snap.isExempt("suspicious-mod")) {
            boolean hasRobot = snap.isExempt("robotic-yaw-gcd") || snap.isExempt("robotic-pitch-gcd") ||
                    snap.isExempt("high-snap-count") || snap.isExempt("fast-handshake");
            resolvedClient = "Suspicious Mods";
            confidence = Math.max(confidence, hasRobot ? 0.79 : 0.45);
            hardDetected = true;
        }

        // Unknown, Vanilla and the generic loaders do not count as named clients.
        boolean namedClient = resolvedClient != null && !resolvedClient.equals("Unknown") && !resolvedClient.equals("Vanilla")
                && !resolvedClient.equals("Fabric") && !resolvedClient.equals("Forge") && !resolvedClient.equals("Quilt");
        // Counts 0 to 4 strong aim labels; two or more stop a named client from being accepted at
        // once.
        int strongSignals = (snap.isExempt("robotic-yaw-gcd") ? 1 : 0)
                + (snap.isExempt("robotic-pitch-gcd") ? 1 : 0)
                + (snap.isExempt("perfect-smoothness") ? 1 : 0)
                + (snap.isExempt("high-snap-count") ? 1 : 0);

        // A recognised client without hard detections or strong aim signals is accepted as-is
        if (namedClient && !hardDetected && strongSignals < 2) {
            snap.setResolvedClient(resolvedClient);
            snap.setConfidence(confidence);
            if (pd != null) {
                pd.setDetectedClient(resolvedClient);
                pd.setClientConfidence(confidence);
            }
            return;
        }

        // Skipped when brand or type already gave 0.75 or 0.9, so a named client with two strong
        // signals keeps its name at 0.9.
        if (confidence < 0.7) {
            boolean robotic = snap.isExempt("robotic-yaw-gcd") || snap.isExempt("robotic-pitch-gcd");
            boolean bothAxis = robotic && (snap.isExempt("robotic-yaw-gcd") && snap.isExempt("robotic-pitch-gcd"));
            boolean anyAxis = robotic;
            boolean smooth = snap.isExempt("perfect-smoothness");
            boolean hasSnaps = snap.isExempt("high-snap-count");

            // Later branches can rename: smooth aim plus high snaps without both axes first gives
            // "Suspicious Client" at 0.88, then "Aimbot/Modded" keeps 0.88, then the KillAura
            // branch ends at 0.95.
            if (bothAxis && hasSnaps) {
                resolvedClient = "Hacked Client";
                confidence = Math.max(confidence, 0.97);
            } else if (bothAxis || (smooth && hasSnaps)) {
                resolvedClient = "Suspicious Client";
                confidence = Math.max(confidence, 0.88);
            } else if (anyAxis) {
                resolvedClient = "Modded/Unknown";
                confidence = Math.max(confidence, 0.72);
            }

            if (smooth && !anyAxis && !bothAxis) {
                resolvedClient = "Aimbot/Modded";
                confidence = Math.max(confidence, 0.82);
            }

            if (hasSnaps && !bothAxis) {
                resolvedClient = "Hacked Client (KillAura)";
                confidence = Math.max(confidence, 0.95);
            }
        }

        // Renames to Fabric only below 0.5, then lifts confidence to at least 0.72.
        if (snap.isExempt("fabric-packets")) {
            if (confidence < 0.5) {
                resolvedClient = "Fabric";
            }
            confidence = Math.max(confidence, 0.72);
        }
        // Raises confidence without changing the name.
        if (snap.isExempt("fast-handshake")) {
            confidence = Math.max(confidence, 0.62);
        }

        // An empty, still Unknown profile reports 0.2 rather than 0.
        if (snap.getAlertReasons().isEmpty() && snap.getExemptions().isEmpty() && "Unknown".equals(resolvedClient)) {
            confidence = Math.max(confidence, 0.2);
        }

        snap.setResolvedClient(resolvedClient);
        snap.setConfidence(confidence);
        if (pd != null) {
            pd.setDetectedClient(resolvedClient);
            pd.setClientConfidence(confidence);
        }
    }

    /**
     * Keeps only printable ASCII (0x20 to 0x7E), removes the case-sensitive " (Velocity)" text
     * before lowercasing, trims, and returns "" for null.
     */
    private String normalizeBrand(String raw) {
        if (raw == null) return "";
        StringBuilder vis = new StringBuilder();
        for (char c : raw.toCharArray()) {
            if (c >= 0x20 && c <= 0x7E) vis.append(c);
        }
        return vis.toString().replace(" (Velocity)", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses substring tests, not word tests, so order decides ties: "lunar fabric" gives
     * LunarClient, and NeoForge is checked before Forge because "neoforge" contains "forge".
     * Brands combining "vanilla" with a loader resolve to the loader.
     */
    String classifyClient(String brand) {
        if (brand == null) return "Unknown";
        String normalised = normalizeBrand(brand);
        if (normalised.isBlank()) return "Unknown";
        String v = normalised.toLowerCase(Locale.ROOT);
        if (v.equals("vanilla") || v.equals("minecraft")) return "Vanilla";
        if (v.equals("default") || v.equals("java") || v.equals("client") || v.equals("unknown")) return "Unknown";
        if (v.contains("vanilla") && (v.contains("fabric") || v.contains("forge") || v.contains("quilt"))) {
            if (v.contains("fabric")) return "Fabric";
            if (v.contains("quilt")) return "Quilt";
            return "Forge";
        }
        if (v.contains("lunar")) return "LunarClient";
        if (v.contains("badlion")) return "BadlionClient";
        if (v.contains("feather")) return "FeatherClient";
        if (v.contains("labymod") || v.contains("laby")) return "LabyMod";
        if (v.contains("neoforge")) return "NeoForge";
        if (v.contains("fabric")) return "Fabric";
        if (v.contains("quilt")) return "Quilt";
        if (v.contains("forge") || v.contains("fml")) return "Forge";
        if (v.contains("liteloader")) return "LiteLoader";
        if (v.contains("pojav")) return "PojavLauncher";
        if (v.contains("meteor")) return "Meteor";
        if (v.contains("wurst")) return "Wurst";
        if (v.contains("impact")) return "Impact";
        if (v.contains("liquidbounce")) return "LiquidBounce";
        // Unmatched brands are title-cased, e.g. "my_client" becomes "My Client".
        String cap = capitalize(v);
        if (cap == null || cap.isBlank()) return "Unknown";
        if (cap.equalsIgnoreCase("Client")) return "Unknown";
        if (cap.equalsIgnoreCase("Unknown") || cap.equalsIgnoreCase("Minecraft")) return "Unknown";
        return cap;
    }

    /**
     * Underscores and hyphens become spaces; empty or over 32 characters returns "Unknown"; the
     * first letter of each word is uppercased and the rest kept.
     */
    private String capitalize(String value) {
        String cleaned = value.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isEmpty() || cleaned.length() > 32) return "Unknown";
        StringBuilder sb = new StringBuilder();
        boolean upper = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isWhitespace(c)) { upper = true; sb.append(c); }
            else if (upper) { sb.append(Character.toUpperCase(c)); upper = false; }
            else sb.append(c);
        }
        return sb.toString();
    }
}
