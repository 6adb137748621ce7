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
        for (int i = 0; i < 20; i++) l.add("give Steve STONE 64");
        l.add("interact Steve right 0 64 -2");
        // The stacks sit in the hotbar (raw slots 54-62) and then in main storage (raw 27-37).
        for (int s = 0; s < 20; s++) l.addAll(List.of("click Steve " + (s < 9 ? 54 + s : 18 + s) + " shift_left", "wait 2"));
        l.addAll(List.of("close Steve", "wait 2", "interact Steve right 0 64 -2"));
        run(l.toArray(new String[0]));
    }

    @Test
    void takingAChestsItemsAtBotSpeedFlagsChestStealer() {
        fillChest();
        List<String> l = new ArrayList<>();
        for (int s = 0; s < 20; s++) l.addAll(List.of("click Steve " + s + " shift_left", "wait 3"));
        String out = run(l.toArray(new String[0]));
        // At a player's pace nothing is flagged.
        assertFalse(out.contains("[Warn] Steve"), out);

        l.clear();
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
        for (int i = 0; i < 6; i++) l.addAll(List.of("click Steve 9", "wait 3", "click Steve 12", "wait 3"));
        String out = run(l.toArray(new String[0]));
        assertFalse(out.contains("[Warn] Steve"), out);

        l.clear();
        for (int i = 0; i < 6; i++) l.addAll(List.of("click Steve 9", "click Steve 12"));
        l.add("wait 2");
        out = run(l.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | Inventory"), out);
    }
}
