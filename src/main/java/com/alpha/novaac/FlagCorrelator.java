/*
 * Static helpers that combine signals from several checks on one player's PlayerData.
 * correlateFlags is given the flag just raised and, using the player's violation-level map and a
 * 1200-span packet timeline summary, adds weights, flag weights, a multiplier and further
 * correlation flags. computeCorrelationMultiplier counts how many of six cross-check flags were
 * recorded in the last 2500 ms and turns that into a multiplier from 1.0 to 1.8. Three of the
 * flags correlateFlags records are among those the multiplier counts.
 */
package com.alpha.novaac;

import java.util.Map;

public final class FlagCorrelator {

    /**
     * Lookback passed to countRecent by computeCorrelationMultiplier.
     */
    private static final long WINDOW_MS = 2500L;
    private static final String[] CROSS_CHECK_FLAGS = {
            "fast-attack",
            "fast-click-pattern",
            "badpackets-anomaly",
            "packet-attack-order-correlation",
            "packet-cadence-correlation",
            "cross-check-killaura"
    };

    private FlagCorrelator() {
    }

    public static void correlateFlags(PlayerData data, String flag, long now) {
        ClickWindow window = data.getPacketTimeline().summarize(now, 1200L);
        Map<String, Integer> vlMap = data.getVlMap();

        // Several spellings of a check name are summed, for example "Reach" 1 plus "reach" 2 gives
        // reach 3.
        int click = vlMap.getOrDefault("ClickPattern", 0)
                + vlMap.getOrDefault("AttackCooldown", 0)
                + vlMap.getOrDefault("BedrockAutoClicker", 0);
        int reach = vlMap.getOrDefault("Reach", 0)
                + vlMap.getOrDefault("reach", 0);
        int aura = vlMap.getOrDefault("Killaura", 0)
                + vlMap.getOrDefault("killaura", 0)
                + vlMap.getOrDefault("KillAura", 0)
                + vlMap.getOrDefault("killAura", 0);

        // Presence based fusion
        if (click >= 2 && reach >= 2) {
            data.addWeight(0.18);
            data.addFlagWeight("Killaura", 2.5);
            data.addFlagWeight("KillauraSoft", 1.2);
        }

        // Multi signal fusion
        if (click >= 3 && reach >= 3) {
            // flag is compared case-sensitively against lowercase names throughout this method.
            if (aura > 0 || flag.contains("killaura")) {
                data.addWeight(0.28);
                data.addFlagWeight("Killaura", 4.0);
                data.addFlagWeight("KillauraSoft", 2.0);
                data.recordFlag("cross-check-killaura", 2.0, now);
            }
        }

        // Movement cross check
        if (flag.equals("fly") || flag.equals("speed") || flag.equals("simulation") || flag.equals("nofall") || flag.equals("groundspoof")) {
            // Needs the timeline summary to pass isWithin(now, 400L) and to hold at least four
            // samples.
            if (window.isWithin(now, 400L) && window.sampleCount() >= 4) {
                data.recordFlag("packet-movement-correlation", 0.18, now);
            }
        }

        // Cadence checks
        if ((flag.contains("badpackets") || flag.contains("timer"))
                && (window.cadenceHits() > 0 || window.orderHits() > 0)) {
            data.recordFlag("packet-cadence-correlation", 0.35, now);
        }

        // Attack order checks
        if ((flag.contains("killaura") || flag.contains("autoclicker") || flag.equals("reach"))
                && window.clicks() >= 2 && window.bursts() > 0) {
            data.addMultiplier(0.35);
            data.recordFlag("packet-attack-order-correlation", 0.35, now);
        }

        // Scaffold cross-signal
        if (flag.contains("scaffold")) {
            // These VL map keys include spaces and parentheses and must match exactly.
            int badPacket = vlMap.getOrDefault("BadPackets (Cadence)", 0)
                    + vlMap.getOrDefault("BadPackets (AttackOrder)", 0);
            if (click >= 2 && badPacket >= 2) {
                data.addWeight(0.15);
                data.addFlagWeight("Scaffold", 1.5);
                data.recordFlag("cross-check-scaffold", 1.5, now);
            }
        }
    }

    public static double computeCorrelationMultiplier(PlayerData data, long now) {
        int active = 0;
        for (String flag : CROSS_CHECK_FLAGS) {
            if (data.countRecent(flag, now, WINDOW_MS) > 0) {
                active++;
            }
        }
        // Fewer than two active flags gives 1.0. Two gives 1.4, three gives 1 + 2 × 0.4 = 1.8, and
        // more are capped at 1.8.
        if (active < 2) {
            return 1.0;
        }
        double multiplier = 1.0 + (active - 1) * 0.4;
        return Math.min(1.8, multiplier);
    }
}
