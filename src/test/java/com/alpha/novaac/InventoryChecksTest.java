/*
 * Exercises the ChestStealer, Inventory, InventoryAura and GuiMove checks with scripted clicks,
 * moves and packets on the test server. Each test first runs a slow or permitted pattern that must
 * stay clean, then the fast or forbidden one that must flag.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** ChestStealer and the inventory click check; Steve fills a chest, then empties it. */
class InventoryChecksTest extends ServerTestBase {

    private void fillChest() {
        start();
        List<String> l = new ArrayList<>(List.of("join Alex op", "join Steve", "tp Alex 200 64 200", "tp Steve 0 64 0",
                "setblock 0 64 -2 CHEST"));
        // Twenty stacks of stone, one for each chest slot from 0 to 19.
        for (int i = 0; i < 20; i++) l.add("give Steve STONE 64");
        l.add("interact Steve right 0 64 -2");
        // The stacks sit in the hotbar (raw slots 54-62) and then in main storage (raw 27-37).
        for (int s = 0; s < 20; s++) l.addAll(List.of("click Steve " + (s < 9 ? 54 + s : 18 + s) + " shift_left", "wait 2"));
        // Reopens the chest, so that chest slots 0 to 19 now hold the stacks taken in the next
        // test.
        l.addAll(List.of("close Steve", "wait 2", "interact Steve right 0 64 -2"));
        run(l.toArray(new String[0]));
    }

    @Test
    void takingAChestsItemsAtBotSpeedFlagsChestStealer() {
        fillChest();
        List<String> l = new ArrayList<>();
        // Three ticks between shift-clicks is the player's pace that must stay clean.
        for (int s = 0; s < 20; s++) l.addAll(List.of("click Steve " + s + " shift_left", "wait 3"));
        String out = run(l.toArray(new String[0]));
        // At a player's pace nothing is flagged.
        assertFalse(out.contains("[Warn] Steve"), out);

        l.clear();
        // Puts the stacks back and takes them out again with no wait between clicks, so all 40
        // clicks fall in one tick.
        for (int s = 0; s < 20; s++) l.add("click Steve " + (s < 9 ? 54 + s : 18 + s) + " shift_left");
        for (int s = 0; s < 20; s++) l.add("click Steve " + s + " shift_left");
        l.add("wait 2");
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | ChestStealer"), out);
    }

    @Test
    void inventoryClicksAtInhumanSpeedFlagInventory() {
        start();
        run("join Alex op", "join Steve", "tp Alex 200 64 200", "give Steve STONE 64", "give Steve DIRT 64");
        List<String> l = new ArrayList<>();
        // Slots 9 and 12 clicked in turn, three ticks apart.
        for (int i = 0; i < 6; i++) l.addAll(List.of("click Steve 9", "wait 3", "click Steve 12", "wait 3"));
        String out = run(l.toArray(new String[0]));
        assertFalse(out.contains("[Warn] Steve"), out);

        l.clear();
        // The same twelve clicks with no wait between them.
        for (int i = 0; i < 6; i++) l.addAll(List.of("click Steve 9", "click Steve 12"));
        l.add("wait 2");
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | Inventory"), out);
    }

    @Test
    void attackingWithAChestOpenFlagsInventoryAura() {
        // PacketEvents is loaded because the attack is sent as a raw packet.
        start("PacketEvents");
        run("join Alex op", "join Steve", "wait 22", "setblock 0 64 2 CHEST");
        // Targets Alex's entity id.
        String attack = "packet Steve INTERACT_ENTITY entityId=" + server.getPlayerExact("Alex").getEntityId() + " action=ATTACK";
        // The chest is closed before the swing and attack, so nothing may flag.
        String out = run("interact Steve right 0 64 2", "wait 10", "close Steve", "packet Steve ANIMATION", attack, "wait 10");
        assertFalse(out.contains("InventoryAura"), out);
        List<String> l = new ArrayList<>(List.of("interact Steve right 0 64 2", "wait 8"));
        // Five swing-and-attack pairs two ticks apart while the chest is open.
        for (int i = 0; i < 5; i++) l.addAll(List.of("packet Steve ANIMATION", attack, "wait 2"));
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | InventoryAura"), out);
    }

    /** A wandering walk of {@code n} moves from step {@code i0}, speed {@code base} to base + 0.1 a move. */
    private List<String> walk(double[] at, int n, double base, int i0) {
        List<String> l = new ArrayList<>();
        for (int i = i0; i < i0 + n; i++) {
            // The yaw angle a swings within ±1.2 radians; speed cycles through base, base + 0.05
            // and base + 0.1. For i = 1, a = sin(1.3) × 1.2 and speed = base + 0.05.
            double a = Math.sin(i * 1.3) * 1.2, speed = base + 0.05 * (i * 7 % 3);
            at[0] += speed * Math.sin(a);
            // The z direction flips every eight steps (i / 8 even or odd), so the walk wanders
            // back and forth.
            at[1] += speed * Math.cos(a) * (i / 8 % 2 == 0 ? 1 : -1);
            // The caller's at array is updated in place, so a later walk continues from where this
            // one ended; Locale.ROOT keeps the decimal point a dot.
            l.addAll(List.of(String.format(java.util.Locale.ROOT, "move Steve %.3f 64 %.3f ground", at[0], at[1]), "wait 1"));
        }
        return l;
    }

    @Test
    void walkingWhileClickingInAnOpenChestFlagsGuiMove() {
        start();
        run("join Alex op", "join Steve", "tp Alex 30 64 30", "wait 22", "setblock 0 64 -3 CHEST");
        double[] at = {0.5, 0.5};
        List<String> l = walk(at, 70, 0.1, 0);
        // Standing still while the chest is open, then walking once it is closed, is clean.
        l.addAll(List.of("interact Steve right 0 64 -3", "wait 10", "click Steve 0", "wait 10", "close Steve", "wait 5"));
        // Starting at step 5 gives a different pattern of turns than the first walk.
        l.addAll(walk(at, 40, 0.1, 5));
        String out = run(l.toArray(new String[0]));
        assertFalse(out.contains("[Warn] Steve"), out);
        l = new ArrayList<>(List.of("wait 40", "interact Steve right 0 64 -3", "wait 34"));
        // Each move at the faster base speed of 0.22 is followed by a click while the chest is
        // open.
        for (String move : walk(at, 12, 0.22, 3)) l.addAll(List.of(move, "click Steve 1"));
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | GuiMove"), out);
    }

    @Test
    void attackingAfterAChestWasShutAtOnceDoesNotFlagInventoryAura() {
        start("PacketEvents");
        run("join Alex op", "join Steve", "wait 22", "setblock 0 64 2 CHEST");
        String attack = "packet Steve INTERACT_ENTITY entityId=" + server.getPlayerExact("Alex").getEntityId() + " action=ATTACK";
        // The chest is closed within the three ticks before the open flag is set.
        List<String> l = new ArrayList<>(List.of("interact Steve right 0 64 2", "close Steve", "wait 10"));
        // The same attack pattern that flags above, so only the early close makes the difference.
        for (int i = 0; i < 5; i++) l.addAll(List.of("packet Steve ANIMATION", attack, "wait 2"));
        String out = run(l.toArray(new String[0]));
        assertFalse(out.contains("InventoryAura"), out);
    }
}
