/*
 * Tests the staff tools through the same script lines: spectating and how it ends, the ban hammer,
 * the inventory and ender chest viewers, and turning the checks off and on. The ban hammer test
 * also starts a small HTTP listener on this machine and points the Discord webhook at it, then
 * checks the bodies that were posted there.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spectating, the ban hammer and the anti-cheat toggle (/nova toggle, /ac). */
class StaffToolsTest extends ServerTestBase {
    HttpServer http;
    /**
     * The handler adds bodies on the HTTP server's threads while the test thread reads them, hence
     * a thread-safe list.
     */
    final List<String> posted = new CopyOnWriteArrayList<>();

    @AfterEach
    void stopListener() {
        if (http != null) http.stop(0);
    }

    // A webhook on this machine that keeps every body posted to it.
    String listen() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reports after binding.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with a length of -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
    }

    @Test
    void spectateTakesAlexToSteveAndUnspectateGivesEverythingBack() {
        start();
        // Alex starts in survival with a sword in slot 0 at x 10 and Steve at x 50, so spectating
        // and its undo can both be measured.
        run("join Alex op", "join Steve", "join Mod", "perm Mod novaac.alerts", "gamemode Alex survival",
                "tp Alex 10 65 10", "tp Steve 50 65 50", "give Alex DIAMOND_SWORD 1 0", "effect Steve SPEED 610 1", "wait 1");
        Player alex = Bukkit.getPlayer("Alex");

        String out = run("as Alex nova spectate Steve");
        assertTrue(out.contains("[to Alex] NovaAC - Now spectating Steve (Vanished & Hammer given)"), out);
        assertTrue(out.contains("[to Alex]   - SPEED 2 (30s)"), out);
        assertTrue(out.contains("[server] Alex is hidden from Steve"), out);
        assertTrue(out.contains("[to Mod] NovaAC - [Staff] Alex is now spectating Steve"), out);
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        // Spectating moves Alex to Steve's x.
        assertEquals(50.0, alex.getLocation().getX());
        assertEquals(Material.COMPASS, alex.getInventory().getItem(0).getType());
        assertEquals(Material.GOLDEN_AXE, alex.getInventory().getItem(4).getType());
        assertEquals(Material.BARRIER, alex.getInventory().getItem(8).getType());

        // The tools work on a right-click: the book inspects Steve, the barrier ends spectating.
        out = run("held Alex 1", "interact Alex right");
        assertTrue(out.contains("[gui Alex] NovaAC - Inspect: Steve"), out);
        out = run("close Alex", "held Alex 8", "interact Alex right");
        assertTrue(out.contains("[to Alex] NovaAC - Stopped spectating and removed from vanish."), out);
        assertTrue(out.contains("[server] Alex is shown to Steve"), out);
        assertTrue(out.contains("[to Mod] NovaAC - [Staff] Alex is no longer spectating."), out);
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        // Ending spectating puts Alex back at x 10, with his game mode and sword restored.
        assertEquals(10.0, alex.getLocation().getX());
        ItemStack sword = alex.getInventory().getItem(0);
        assertEquals(Material.DIAMOND_SWORD, sword.getType());
        assertNull(alex.getInventory().getItem(8));

        // Offline: the snapshot PlayerListener took at logout.
        out = run("give Steve GOLDEN_APPLE 3 2", "quit Steve", "as Alex nova spec steve", "as Alex nova spec Ghost");
        assertTrue(out.contains("[gui Alex] Offline: steve") && out.contains("2: GOLDEN_APPLE x3"), out);
        assertTrue(out.contains("Player is offline. Opened offline inspect GUI."), out);
        assertTrue(out.contains("Player not found online or in offline records."), out);
    }

    @Test
    void aBanHammerHitFreezesTheTargetThenBansIt() throws Exception {
        // The listener starts first so its URL can be written into the config.
        String hook = listen();
        start();
        // The webhook is switched on in the generated config after start, and "nova reload" below
        // makes it take effect.
        Files.writeString(dataFile("config.yml").toPath(), read("config.yml")
                .replace("discord:\n  enabled: false\n  webhook_url: \"\"", "discord:\n  enabled: true\n  webhook_url: \"" + hook + "\""));
        run("join Alex op", "join Steve", "tp Alex 10 65 10", "tp Steve 12 65 10", "as Alex nova reload", "as Alex banhammer", "wait 1");

        // Two hits, then Steve tries to walk away and run a command. Only one freeze message is
        // printed, the move is set back to where he was struck, and the command is refused.
        String out = run("attack Alex Steve", "attack Alex Steve", "move Steve 15 65 10 ground", "as Steve spawn");
        assertEquals(1, NovaCommandTest.count(out, "[to Alex] NovaAC - Steve is frozen and will be banned."), out);
        assertTrue(out.contains("[world] lightning effect at 12.00 65.00 10.00"), out);
        assertTrue(out.contains("[server] attack by Alex on Steve cancelled"), out);
        assertTrue(out.contains("[setback Steve] 12.00 65.00 10.00"), out);
        assertTrue(out.contains("[to Steve] NovaAC » You cannot run commands while frozen!"), out);
        assertFalse(out.contains("[kick Steve]"), out);

        // The ban follows after a delay: no kick before this wait, and a kick after it.
        out = run("wait 62");
        assertTrue(out.contains("[kick Steve] You are banned from this server."), out);
        assertTrue(Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned("Steve"));
        assertTrue(read("bans_log.txt").contains("BAN HAMMER | Steve | By=Alex"));
        assertTrue(read("logs/bans.log").contains(" | BAN | Steve | Reason=Ban Hammer | Duration=permanent"));
        // The webhook post happens in the background, so the test polls up to 40 times 50 ms,
        // about 2 seconds.
        for (int i = 0; i < 40 && posted.stream().noneMatch(b -> b.contains("Staff Punishment")); i++) Thread.sleep(50);
        assertTrue(posted.stream().anyMatch(b -> b.contains("Staff Punishment") && b.contains("Alex") && b.contains("Steve")), posted.toString());
    }

    @Test
    void invseeShowsTheTargetsInventoryAndArmour() {
        start();
        String out = run("join Alex op", "join Steve", "give Steve IRON_SWORD 1 0", "give Steve BREAD 5",
                "give Steve IRON_HELMET 1 39", "as Alex invsee Steve");
        assertTrue(out.contains("[gui Alex] NovaAC - Inspect: Steve"), out);
        // Hotbar along the fifth row, armour and off-hand along the bottom.
        assertTrue(out.contains("  36: IRON_SWORD x1\n  37: BREAD x5\n") && out.contains("  48: IRON_HELMET x1"), out);
    }

    @Test
    void toggleAndAcTurnTheChecksOffAndOnAgain() {
        start();
        run("join Alex op", "join Steve", "wait 1");
        String soups = "eat Steve MUSHROOM_STEW";
        // The 4-tick wait comes before the eating, and the four soups that flag AutoSoup while the
        // checks are on must not flag while they are off.
        String out = run("as Alex nova toggle", "wait 4", soups, soups, soups, soups, "wait 2");
        assertTrue(out.contains("[to Alex] NovaAC - Anti-cheat disabled."), out);
        assertFalse(out.contains("AutoSoup"), out);
        out = run("as Alex ac", "wait 4", soups, soups, soups, soups, "wait 2");
        assertTrue(out.contains("[to Alex] NovaAC - Anti-cheat enabled."), out);
        assertTrue(out.contains("[Warn] Steve | AutoSoup"), out);
    }

    @Test
    void ecseeShowsWhatIsInThePlayersEnderChest() {
        start();
        String out = run("join Alex op", "join Steve", "give Steve ENDER_PEARL 16 ender", "as Alex ecsee Steve");
        assertTrue(out.contains("[gui Alex] NovaAC - Player Inspect - EC: Steve\n  0: ENDER_PEARL x16"), out);
    }
}
