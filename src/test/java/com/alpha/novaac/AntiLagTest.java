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
