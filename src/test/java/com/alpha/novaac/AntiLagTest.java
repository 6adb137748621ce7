package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AntiLagTest extends ServerTestBase {

    @Test
    void manyEntitiesInOneChunkAreLimitedAndStaffAreTold() {
        start();
        run("join Alex op", "join Steve", "give Steve STONE 64", "give Steve DIRT 64");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 55; i++) l.add("spawn ZOMBIE 100 64 " + (100 + i % 5));
        String out = run(l.toArray(new String[0]));
        // The chunk already holds more than 50 entities: further spawns there are refused.
        assertEquals(51, out.split("spawned ZOMBIE", -1).length - 1, out);
        assertTrue(out.contains("spawn of ZOMBIE cancelled"), out);
        assertTrue(run("spawn ZOMBIE 300 64 300").contains("spawned ZOMBIE"));

        // The Anti-Lag Manager's "Clear Lag" clears the dropped items and tells only staff.
        run("click Steve 36 drop", "click Steve 37 drop", "wait 1");
        run("as Alex nova", "click Alex 24", "click Alex 19", "click Alex 13", "wait 1");
        String all = printed.toString();
        assertTrue(all.contains("[to Alex] NovaAC » Removed 2 lag-causing entities."), all);
        assertFalse(all.contains("[to Steve] NovaAC » Removed"), all);
    }

    @Test
    void redstoneExplosionsAndHopperMovesPastTheLimitsAreHeldBackUnlessSwitchedOff() {
        start();
        run("join Alex op", "join Steve", "setblock 120 64 120 CHEST", "setblock 120 65 120 HOPPER", "give Steve STONE 64",
                "tp Steve 120.5 66 121.5", "interact Steve right 120 65 120", "click Steve 32 shift_left", "close Steve", "wait 21");
        String out = run(burst());
        assertTrue(out.contains("[server] redstone at 100 64 100 held at 0"), out);
        assertTrue(out.contains("[server] explosion at 203.00 64.00 200.00 cancelled"), out);
        assertTrue(out.contains("[server] hopper move at 120 65 120 cancelled"), out);
        // The Anti-Lag Manager's Redstone, Explosion and Hopper switches turn those limits off.
        run("as Alex nova", "click Alex 24", "click Alex 19", "click Alex 20", "click Alex 24", "click Alex 31", "wait 21");
        out = run(burst());
        assertFalse(out.contains("held at") || out.contains("cancelled"), out);
    }

    // Redstone switching 130 times in one world, 11 crystal blasts in one chunk, 25 moves of one hopper, in one second.
    private static String[] burst() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 130; i++) l.add("redstone 100 64 100 " + i % 2 * 15);
        for (int i = 0; i < 11; i++) l.add("explode " + (193 + i) + " 64 200");
        for (int i = 0; i < 25; i++) l.add("hopper 120 65 120");
        return l.toArray(new String[0]);
    }

    @Test
    void theEntityLimiterSwitchLetsAFullChunkSpawn() {
        start();
        run("join Alex op");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 51; i++) l.add("spawn ZOMBIE 100 64 100");
        // A second past the limiters' one-second windows, so every count is fresh.
        l.add("wait 25");
        run(l.toArray(new String[0]));
        String off = run("as Alex nova", "click Alex 24", "click Alex 19", "click Alex 22", "spawn ZOMBIE 100 64 100");
        assertTrue(off.contains("spawned ZOMBIE") && !off.contains("cancelled"), off);
        String on = run("click Alex 22", "spawn ZOMBIE 100 64 100");
        assertTrue(on.contains("spawn of ZOMBIE cancelled") && !on.contains("spawned ZOMBIE"), on);
    }
}
