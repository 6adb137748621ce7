package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

class BehaviourTest extends ServerTestBase {

    /**
     * Runs line(i) on the dot of each period, as a client macro sends them; after each group of
     * lines a tick lets the alert through, until the output shows {@code until}.
     */
    private String paced(long periodMs, int group, IntFunction<String> line, int max, String until) {
        int before = printed.toString(StandardCharsets.UTF_8).length();
        String out = "";
        long next = System.currentTimeMillis() + periodMs;
        for (int i = 0; i < max && !out.contains(until); ) {
            for (int j = 0; j < group; j++, i++, next += periodMs) {
                while (System.currentTimeMillis() < next) Thread.onSpinWait();
                server.execute(line.apply(i));
            }
            server.execute("wait 1");
            // Stay on the same grid of periods: a tick that overruns skips whole periods only.
            while (next < System.currentTimeMillis()) next += periodMs;
            out = printed.toString(StandardCharsets.UTF_8).substring(before);
        }
        return out;
    }

    // Sleeping until the last millisecond keeps the scheduler from cutting the spin short.
    private static void sleepUntil(long millis) {
        long left = millis - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Held-item switches and sneak toggles every 100 ms, alternating: regular, repeating, machine-timed.
    // A busy machine may run an action a few ms late, which reads as human: that session is ended
    // and Dan joins afresh.
    @Test
    void hotbarMacroFlagsMacro() {
        start();
        run("join Alex op", "wait 1");
        int before = printed.toString(StandardCharsets.UTF_8).length();
        String out = "";
        for (int session = 0; session < 300 && !out.contains("Dan | Macro"); session++) {
            run("join Dan", "wait 1");
            long next = System.currentTimeMillis() + 100;
            boolean onTime = true;
            for (int i = 0; i < 10 && onTime; i++, next += 100) {
                sleepUntil(next - 1);
                while (System.currentTimeMillis() < next) Thread.onSpinWait();
                server.execute(i % 2 == 0 ? "held Dan " + (i / 2 % 2) : "sneak Dan " + (i / 2 % 2 == 0 ? "on" : "off"));
                onTime = System.currentTimeMillis() == next;
            }
            run("wait 1", "quit Dan");
            out = printed.toString(StandardCharsets.UTF_8).substring(before);
        }
        assertTrue(out.contains("[Warn] Dan | Macro"), out);
    }

    // The same 2-degree turn every move at an even pace (one each 100 ms), in batches of 45 moves.
    @Test
    void perfectlySmoothRotationsFlagCinematic() {
        start();
        run("join Alex op", "join Eve", "wait 1");
        String out = paced(100, 45, i -> "move Eve 0.5 64 0.5 " + ((i + 1) * 2 % 360) + " 0 ground", 900, "Eve | Cinematic");
        assertTrue(out.contains("[Warn] Eve | Cinematic"), out);
    }

    // Placements feed the baseline and block changes the behaviour log; both are written on quit,
    // and the baseline is read back when the plug-in starts again and the player rejoins.
    @Test
    void behaviourLogAndBaselineWrittenOnQuitAndReadOnJoin() throws Exception {
        start();
        List<String> lines = new ArrayList<>(List.of("join Steve", "wait 2", "give Steve STONE 64"));
        for (int i = 0; i < 12; i++) {
            lines.add("place Steve " + (i % 3) + " 64 " + (1 + i / 3) + " STONE");
            lines.add("wait 3");
        }
        for (int i = 0; i < 60; i++) {
            lines.add("move Steve 10.5 64 " + (i % 2 == 0 ? "10.9" : "11.1") + " ground");
        }
        lines.add("quit Steve");
        run(lines.toArray(new String[0]));
        File[] logs = dataFile("behavior_logs").listFiles();
        assertEquals(1, logs.length);
        String log = Files.readString(logs[0].toPath());
        assertTrue(log.startsWith("Player: Steve") && log.contains("Total Moves: 60"), log);
        String uuid = log.lines().filter(l -> l.startsWith("UUID: ")).findFirst().orElseThrow().substring(6);
        String baseline = read("behavioral_baseline.yml");
        assertTrue(baseline.contains(uuid + ":") && baseline.contains("samples: 11"), baseline);

        server.stop();
        start();
        String out = run("join Steve", "wait 1");
        assertTrue(out.contains("Loaded behavioral baseline for Steve"), out);
    }
}
