/*
 * Each test builds a list of console lines and hands it to play, which starts the server, joins
 * Alex as an op and Steve, places them and runs the lines, returning what the console printed.
 * Most tests look for a "[Warn] Steve | Check" line in that output; two stop the server and read
 * violations.txt instead. A test that calls run after play stays on the same server, and each run
 * returns only its own batch of output, so each assertion sees only its batch.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The block checks, driven by place and break lines; Alex is staff far away, Steve builds and mines. */
class BlockChecksTest extends ServerTestBase {

    /**
     * Calls start, so a test may call it once; anything after goes through run directly.
     */
    private String play(List<String> lines) {
        start();
        run("join Alex op", "join Steve", "tp Alex 200 64 200", "tp Steve 0 64 0 0 60");
        return run(lines.toArray(new String[0]));
    }

    @Test
    void buildingAndMiningAtAPlayersPaceFlagsNothing() {
        List<String> l = new ArrayList<>();
        // The z of i % 3 + 1 walks 2, 3, 1, 2, 3, 1, so the six places reuse three spots, each six
        // ticks (300 ms) after the last.
        for (int i = 1; i <= 6; i++) l.addAll(List.of("place Steve 0 64 " + (i % 3 + 1) + " DIRT", "wait 6"));
        // Breaks the same three spots at the same six-tick pace.
        for (int i = 1; i <= 6; i++) l.addAll(List.of("break Steve 0 64 " + (i % 3 + 1), "wait 6"));
        String out = play(l);
        assertFalse(out.contains("[Warn] Steve"), out);
    }

    @Test
    void placingFasterThanAllowedFlagsFastPlace() {
        List<String> l = new ArrayList<>();
        // Six places at x -3 to 2 with no wait between them land in one tick; the wait after lets
        // the alert through.
        for (int i = 0; i < 6; i++) l.add("place Steve " + (i - 3) + " 64 2 DIRT");
        l.add("wait 2");
        String out = play(l);
        assertTrue(out.contains("[Warn] Steve | FastPlace"), out);
    }

    @Test
    void placingOrBreakingOutOfReachFlagsBlockReachOrBlockInteraction() {
        // Placing is judged a second after the teleport.
        String out = play(List.of("wait 22", "place Steve 0 64 7 DIRT", "wait 2"));
        assertTrue(out.contains("[Warn] Steve | BlockReach"), out);
        // Digging starts with a left click on the block, which is judged for its distance.
        List<String> l = new ArrayList<>();
        // Each left click comes before its break, as digging does, on x 0 to 2 at z 7, about seven
        // blocks from Steve.
        for (int i = 0; i < 3; i++) l.addAll(List.of("interact Steve left " + i + " 63 7", "break Steve " + i + " 63 7", "wait 5"));
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | BlockInteraction"), out);
    }

    @Test
    void manyBreaksInOneTickFlagNukerAndHardBlocksTooFastHardnessNuker() {
        List<String> l = new ArrayList<>();
        // Twelve breaks at x -6 to 5 in a single tick.
        for (int i = 0; i < 12; i++) l.add("break Steve " + (i - 6) + " 63 1");
        l.add("wait 2");
        String out = play(l);
        assertTrue(out.contains("[Warn] Steve | Nuker"), out);

        l.clear();
        l.add("wait 20");
        // The obsidian row is set from the console, so only the breaks are Steve's, one a tick,
        // fewer per tick than the Nuker batch above.
        for (int i = 0; i < 8; i++) l.add("setblock " + i + " 63 -2 OBSIDIAN");
        for (int i = 0; i < 8; i++) l.addAll(List.of("break Steve " + i + " 63 -2", "wait 1"));
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | HardnessNuker"), out);
    }

    @Test
    void miningStraightToHiddenOresFlagsXray() {
        // A tunnel under the surface; every second block ahead is an emerald ore.
        List<String> l = new ArrayList<>(List.of("tp Steve 0 58 0 0 0"));
        // z runs 1, 3, ..., 39 (20 steps): with z = 1 the ore is set at 2, stone at 1 is broken,
        // Steve steps to 1 and breaks the ore at 2.
        for (int z = 1; z <= 40; z += 2) {
            l.addAll(List.of("setblock 0 58 " + (z + 1) + " EMERALD_ORE", "break Steve 0 58 " + z, "wait 3",
                    "tp Steve 0 58 " + z + " 0 0", "break Steve 0 58 " + (z + 1), "wait 3"));
        }
        String out = play(l);
        assertTrue(out.contains("[Warn] Steve | Xray"), out);
        // Three ticks between breaks keeps the pace under what Nuker flags, so only Xray is
        // expected.
        assertFalse(out.contains("Nuker"), out);
    }

    @Test
    void anOversizedSignFlagsPayloadIntegrity() {
        String big = "x".repeat(400);
        // The "hello" edit is small and passes; only the 400-character one is oversized.
        String out = play(List.of("setblock 0 64 2 OAK_SIGN", "sign Steve 0 64 2 hello", "sign Steve 0 64 2 " + big, "wait 1"));
        // One oversized edit is refused; a second before the buffer decays is flagged.
        assertTrue(out.contains("sign edit by Steve cancelled"), out);
        assertFalse(out.contains("PayloadIntegrity"), out);
        out = run("sign Steve 0 64 2 " + big, "wait 1");
        assertTrue(out.contains("[Warn] Steve | PayloadIntegrity"), out);
    }

    @Test
    void clicksBehindAWallOutOfReachFlagInteractReachAndGhostHand() {
        // Steve faces the stone at z 6 past a wall at z 5, two blocks high; the 22-tick wait puts
        // the first click more than a second after the teleport.
        List<String> l = new ArrayList<>(List.of("tp Steve 0.5 64 0.5 0 10", "wait 22",
                "setblock 0 64 6 STONE", "setblock 0 64 5 STONE", "setblock 0 65 5 STONE"));
        // A click a second: the check judges no click within a second of the one before.
        for (int i = 0; i < 7; i++) l.addAll(List.of("interact Steve right 0 64 6", "wait 22"));
        String out = play(l);
        assertTrue(out.contains("[Warn] Steve | InteractReach"), out);
        assertTrue(out.contains("[Warn] Steve | GhostHand"), out);
    }

    @Test
    void miningOresOutsideTheirUsualDepthFlagsNoXray() {
        // A strip mine at y 10; ores show in its side wall, the first diamonds well above their usual band.
        List<String> l = new ArrayList<>(List.of("tp Steve 0 10 0 0 0"));
        // z runs 1 to 22; diamonds sit at z 2, 4, 6 and 8, coal elsewhere. Each step digs ahead at
        // x 0, steps in, turns to yaw -90 to face the ore at x 1, breaks it and turns back.
        for (int z = 1; z <= 22; z++) {
            l.addAll(List.of("setblock 1 10 " + z + " " + (z % 2 == 0 && z <= 8 ? "DIAMOND_ORE" : "COAL_ORE"), "break Steve 0 10 " + z,
                    "wait 3", "tp Steve 0 10 " + z + " -90 0", "break Steve 1 10 " + z, "wait 3", "tp Steve 0 10 " + z + " 0 0"));
        }
        String out = play(l);
        assertFalse(out.contains("Xray"), out);
    }

    @Test
    void clicksBehindAGrassWallFlagInteractThroughSolid() throws Exception {
        // The same layout as the GhostHand test, but the wall is grass blocks.
        List<String> l = new ArrayList<>(List.of("tp Steve 0.5 64 0.5 0 10", "wait 22",
                "setblock 0 64 6 STONE", "setblock 0 64 5 GRASS_BLOCK", "setblock 0 65 5 GRASS_BLOCK"));
        for (int i = 0; i < 7; i++) l.addAll(List.of("interact Steve right 0 64 6", "wait 22"));
        play(l);
        // violations.txt is read only after stop, since its writer is closed then.
        server.stop();
        // The info names the clicked block and the block in the way.
        assertTrue(read("violations.txt").contains("Info: interact-through-solid (block=STONE, face=GRASS_BLOCK)"), read("violations.txt"));
    }

    @Test
    void repeatedClicksOnABlockOutOfReachFlagGhostHand() throws Exception {
        // Stone at 0 64 8, eight blocks from Steve at the origin, hence dist=8.00 below.
        play(List.of("setblock 0 64 8 STONE"));
        org.bukkit.entity.Player steve = server.getPlayerExact("Steve");
        PlayerData data = Main.getInstance().getPlayerData(steve);
        org.bukkit.block.Block far = steve.getWorld().getBlockAt(0, 64, 8);
        // Three clicks eight blocks away: 2.0 each, the third passes the limit of 5.0.
        com.alpha.novaac.block.GhostHandCheck check = new com.alpha.novaac.block.GhostHandCheck();
        // handleCheck is called directly with a hand-built event: no item, no hand, a north face.
        for (int i = 0; i < 3; i++) check.handleCheck(steve, data, new org.bukkit.event.player.PlayerInteractEvent(steve,
                org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK, null, far, org.bukkit.block.BlockFace.NORTH, null));
        // The flag is logged on the tick after, so one tick must pass before stopping.
        run("wait 2");
        server.stop();
        assertTrue(read("violations.txt").contains("Info: distant-interaction dist=8.00 block=STONE"), read("violations.txt"));
    }
}
