package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BedrockTest extends ServerTestBase {

    // A Floodgate player (UUID 00000000-0000-0000-0009-..., name ".Bob") is recognised; 1.2 blocks
    // a move is past the Bedrock ceiling (0.75), and a Java player moving alike gets no Bedrock flag.
    @Test
    void bedrockPlayerMovingTooFastFlagsBedrockSpeed() {
        start();
        List<String> lines = new ArrayList<>(List.of("join Alex op", "join Bob bedrock", "join Carl", "wait 2"));
        for (int i = 1; i <= 40; i++) {
            lines.add("move Bob 0 64 " + (i * 1.2) + " ground");
            lines.add("move Carl 5 64 " + (i * 1.2) + " ground");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[Warn] .Bob | BedrockSpeed"), out);
        assertTrue(out.contains("BEDROCKSPEED HACK") && out.contains("Click to spectate .Bob (Bedrock)"), out);
        assertFalse(out.contains("Carl | Bedrock"), out);
    }

    // Bob (Bedrock, with PacketEvents) stands 2 blocks from Alex; each line list ends with a short wait.
    private String bob(List<String> lines) {
        start("PacketEvents");
        List<String> all = new ArrayList<>(List.of("join Alex op", "join Bob bedrock", "wait 45",
                "tp Alex 0.5 64 2.5", "tp Bob 0.5 64 0.5", "wait 5"));
        all.addAll(lines);
        all.add("wait 5");
        return run(all.toArray(new String[0]));
    }

    // The same 2 degrees every rotation packet; a hand on a touch screen or mouse never turns so evenly.
    @Test
    void perfectlySteadyRotationsFlagBedrockAimAssist() {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 42; i++) {
            lines.add("packet Bob PLAYER_ROTATION yaw=" + (i * 2) + " pitch=0 onGround=true");
            lines.add(i > 30 ? "attack Bob Alex" : "wait 1");
            if (i > 30) lines.add("wait 16");
        }
        String out = bob(lines);
        assertTrue(out.contains("[Warn] .Bob | BedrockAimAssist"), out);
    }

    @Test
    void steadyTenHitsASecondFlagBedrockAutoClicker() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            lines.add("attack Bob Alex");
            lines.add("wait 2");
        }
        String out = bob(lines);
        assertTrue(out.contains("[Warn] .Bob | BedrockAutoClicker"), out);
    }

    // Alex steps to and fro 6 blocks away; each hit rewinds him through his moves.
    @Test
    void aHitFromSixBlocksFlagsBedrockReach() {
        List<String> lines = new ArrayList<>(List.of("tp Alex 0.5 64 6.5", "wait 30"));
        for (int i = 0; i < 12; i++) {
            for (int t = 1; t <= 4; t++) {
                lines.add("move Alex 0.5 64 " + (6.5 + (i % 2 == 0 ? t : 4 - t) * 0.05) + " ground");
                lines.add("wait 1");
            }
            lines.add("attack Bob Alex");
        }
        String out = bob(lines);
        assertTrue(out.contains("[Warn] .Bob | BedrockReach") || out.contains("[Warn] .Bob | BedrockHitbox"), out);
    }

    @Test
    void aBedrockPlayerTurningAndHittingByHandIsNotFlagged() {
        List<String> lines = new ArrayList<>();
        double yaw = 0;
        for (int i = 0; i < 150; i++) {
            yaw += (i * 7919 % 13) - 6;
            lines.add("packet Bob PLAYER_ROTATION yaw=" + yaw + " pitch=" + (i * 31 % 9) + " onGround=true");
            if (i % 8 == 7) lines.add("attack Bob Alex");
            lines.add("wait " + (1 + i % 3));
        }
        String out = bob(lines);
        assertFalse(out.contains("| Bedrock"), out);
    }

    // A knockback long before (here 1 s) must not widen the ceilings: the same 1.2 blocks a move still flags.
    @Test
    void anOldKnockbackLeavesTheBedrockSpeedCeilingAsItWas() {
        start();
        List<String> lines = new ArrayList<>(List.of("join Alex op", "join Bob bedrock", "wait 2",
                "velocity Bob 0.4 0.36 0", "wait 20"));
        for (int i = 1; i <= 40; i++) {
            lines.add("move Bob 0 64 " + (i * 1.2) + " ground");
            lines.add("wait 1");
        }
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[Warn] .Bob | BedrockSpeed"), out);
    }

    // Two inventory clicks between two hits: the Bedrock AutoClicker's intervals hold the one between the hits.
    @Test
    void inventoryClicksStayOutOfTheHitIntervals() {
        bob(List.of("attack Bob Alex", "wait 4", "click Bob 9", "wait 4", "click Bob 10", "wait 4", "attack Bob Alex"));
        List<Long> intervals = Main.getInstance().getPlayerData(org.bukkit.Bukkit.getPlayer(".Bob")).getClickIntervals();
        assertTrue(intervals.size() == 1, intervals.toString());
    }
}
