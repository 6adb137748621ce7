/*
 * Drives AutoSoup flags through the test server and checks each place a flag reaches: staff
 * alerts, the VL from /nova info, three violation log files, kicks and bans with their logs,
 * bStats chart values, AdvancedBan and a Discord webhook. Every test first writes edited copies of
 * the shipped checks.yml and config.yml into the data folder through config(), then calls start(),
 * then feeds script lines to run() and inspects the printed output or the written files.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.BanList;
import org.bstats.charts.CustomChart;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** A check (AutoSoup, driven by eat lines) flags a player; the flag goes through the whole pipeline. */
class FlagPipelineTest extends ServerTestBase {

    /** A shipped file with the given (old, new) pairs replaced, written before start(). */
    private void write(String name, String... pairs) throws Exception {
        // Starts from the shipped default in the source tree, not from a data file left by an
        // earlier test, so each edit applies to known text.
        String text = Files.readString(Path.of("src/main/resources/" + name));
        for (int i = 0; i < pairs.length; i += 2) {
            // A pair that no longer matches the default would otherwise leave the file unchanged
            // without notice; this fails the test and names the missing text.
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        // Creates the data folder, which does not exist yet before start().
        dataFile(name).getParentFile().mkdirs();
        Files.writeString(dataFile(name).toPath(), text);
    }

    // AutoEat would flag the same soups (under 100 ms apart): off, so only AutoSoup counts.
    private void config(String... pairs) throws Exception {
        // Runs on every call, so AutoEat is off in every test; with no pairs, config.yml is copied
        // unchanged and punishment stays off.
        write("checks.yml", "  autoeat:\n    enabled: true", "  autoeat:\n    enabled: false");
        write("config.yml", pairs);
    }

    /**
     * Turns punishment on and selects preset 2. The tests that add their own pairs pass these four
     * one by one, since varargs cannot take an array plus extra items.
     */
    private static final String[] PUNISH = {"punishment:\n  enabled: false", "punishment:\n  enabled: true",
            "preset:\n  active: 1", "preset:\n  active: 2"};

    // A soup every tick: from the fourth on, each one flags AutoSoup (n - 3 flags). First the
    // TPS average settles, as the punishment VL of a movement check grows while the TPS is low.
    private String[] soups(String player, int n) {
        List<String> lines = new ArrayList<>(List.of("wait 20"));
        for (int i = 0; i < n; i++) {
            lines.add("eat " + player + " MUSHROOM_STEW");
            lines.add("wait 1");
        }
        // Four more ticks after the last soup, so the output returned by run includes what the
        // last soup triggers.
        lines.add("wait 4");
        return lines.toArray(new String[0]);
    }

    private String all() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void alertReachesStaffVlRisesAndLinesAreLogged() throws Exception {
        config();
        start();
        run("join Alex op", "join Mod", "perm Mod novaac.alerts", "join Bob", "join Steve");
        // Eight soups give 8 - 3 = 5 flags, which is the VL 5 asserted below and the five log
        // lines.
        String out = run(soups("Steve", 8));
        String alert = "Steve suspected of using AUTOSOUP HACK [x3] {click: /novaac spectate Steve} {hover: Click to spectate Steve";
        assertTrue(out.contains("[to Alex] NovaAC » " + alert), out);
        assertTrue(out.contains("[to Mod] NovaAC » " + alert), out);
        // Bob has neither op nor novaac.alerts; Alex gets the alert as op and Mod through the
        // permission.
        assertFalse(out.contains("[to Bob] NovaAC"), out);
        // Punishment is still off here, so no flag count leads to a kick.
        assertFalse(out.contains("[kick Steve]"), out);
        // Each flag raises the VL by one; /nova info counts each flag once.
        String info = run("as Alex nova info Steve");
        assertTrue(info.contains("[to Alex] VL: 5"), info);
        server.stop();
        // One line per flag, each with the VL it raised, so VL 1 through 5 all appear.
        for (int vl = 1; vl <= 5; vl++) {
            assertTrue(read("violations_log.txt").contains("[Warn] | Steve | AutoSoup | VL=" + vl + " |"), read("violations_log.txt"));
        }
        assertTrue(read("violations.txt").contains("Player: Steve"), read("violations.txt"));
        assertTrue(read("violations.txt").contains("Check: AutoSoup | VL: 5 |"), read("violations.txt"));
        assertTrue(read("logs/violations.log").contains("ALERT | Steve | AutoSoup | VL=5 | rapid soup chain"), read("logs/violations.log"));
    }

    @Test
    void flagsOfOneTickLogTheVlEachEndsWith() throws Exception {
        config();
        start();
        String soup = "eat Steve MUSHROOM_STEW";
        // Seven soups between two ticks: the fourth to the seventh flag.
        run("join Steve", "wait 20", soup, soup, soup, soup, soup, soup, soup, "wait 4");
        server.stop();
        for (int vl = 1; vl <= 4; vl++) {
            assertTrue(read("violations.txt").contains("Check: AutoSoup | VL: " + vl + " |"), read("violations.txt"));
        }
    }

    // A chart's JSON as bStats builds it to send, from the chart's own callable.
    private static String chart(String id) throws Exception {
        // Reaches the bStats Metrics object through private fields, so renaming a field in the
        // stats manager or a bStats update breaks this lookup.
        Object base = field(field(Main.getInstance().getStatsManager(), "metrics"), "metricsBase");
        assertEquals(31002, field(base, "serviceId"));
        for (Object c : (Set<?>) field(base, "customCharts")) {
            // Builds the chart's request JSON with a no-op error logger; String.valueOf turns a
            // null result into the text null, which matches no chart id.
            String json = String.valueOf(((CustomChart) c).getRequestJsonObject((m, t) -> { }, false));
            if (json.startsWith("{\"chartId\":\"" + id + "\"")) return json;
        }
        // Null when no chart has that id, so the assertEquals calls below fail with the expected
        // JSON shown.
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void kickPastTheTrigger() throws Exception {
        config(PUNISH);
        start();
        run("join Alex op", "join Steve", "join Bob");
        // Twelve soups give 9 flags, enough under preset 2 for the kick asserted below.
        String out = run(soups("Steve", 12));
        assertTrue(out.contains("[kick Steve] ----------------------------------------------"), out);
        assertTrue(out.contains("You got kicked from the anticheat | Reason: AutoSoup"), out);
        assertTrue(out.contains("Punished Steve for AutoSoup (Attempt #1)"), out);
        assertTrue(read("bans.yml").contains("type: KICK"), read("bans.yml"));
        assertTrue(read("bans_log.txt").contains("PUNISHED | Steve | Reason=AutoSoup | Attempt=1"), read("bans_log.txt"));
        assertTrue(read("logs/bans.log").contains(" | KICK | Steve | Reason=AutoSoup | Duration=KICK"), read("logs/bans.log"));
        // A kick must not put the name on the server's ban list.
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
        // Then a ban: bStats' charts count both and give the game version.
        Main.getInstance().getConfig().set("punishment.type", "BAN");
        run(soups("Bob", 12));
        assertEquals("{\"chartId\":\"kicks\",\"data\":{\"value\":1}}", chart("kicks"));
        assertEquals("{\"chartId\":\"bans\",\"data\":{\"value\":1}}", chart("bans"));
        // Counts one kick for Steve plus one ban for Bob, giving 2.
        assertEquals("{\"chartId\":\"punishments\",\"data\":{\"value\":2}}", chart("punishments"));
        assertEquals("{\"chartId\":\"mc_version\",\"data\":{\"value\":\"1.21.4\"}}", chart("mc_version"));
    }

    @Test
    void banGoesToBansYmlAndTheBanList() throws Exception {
        // The extra pair switches punishment.type from KICK to BAN.
        config(PUNISH[0], PUNISH[1], PUNISH[2], PUNISH[3], "  type: KICK", "  type: BAN");
        start();
        run("join Alex op", "join Steve");
        String out = run(soups("Steve", 12));
        assertTrue(out.contains("Punished Steve for AutoSoup (Attempt #1)"), out);
        String bans = read("bans.yml");
        assertTrue(bans.contains("name: Steve") && bans.contains("type: BAN") && bans.contains("duration: 2h"), bans);
        // No tempban command on a plain server; the next start puts bans.yml's ban on the ban list.
        server.stop();
        // A second start() on the same data folder; its output must report the ban that bans.yml
        // holds.
        out = start();
        assertTrue(out.contains("Restored missing ban for: Steve"), out);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
        // A banned name is refused on join.
        assertTrue(run("join Steve").contains("Steve was refused"));
    }

    @Test
    void advancedBanApiGetsTheBan() throws Exception {
        config(PUNISH[0], PUNISH[1], PUNISH[2], PUNISH[3], "  type: KICK", "  type: BAN");
        String out = start("AdvancedBan");
        assertTrue(out.contains("AdvancedBan detected"), out);
        // AdvancedBan's bans live as long as the JVM: a name no other test uses.
        run("join Alex op", "join Mallory");
        out = run(soups("Mallory", 12));
        assertTrue(out.contains("[AdvancedBan] TEMP_BAN Mallory by CONSOLE"), out);
        assertTrue(out.contains("[kick Mallory] You are banned for 2h."), out);
        // Checks AdvancedBan's own manager, not only the printed lines.
        assertTrue(me.leoko.advancedban.manager.PunishmentManager.get().isBanned("Mallory"));
        assertTrue(read("bans.yml").contains("type: BAN"));
    }

    @Test
    void discordGetsTheAlertAndThePunishment() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 makes the system choose a free port; the handler records each request's method
        // and body and answers 204 with no body.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            posts.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        try {
            config(PUNISH[0], PUNISH[1], PUNISH[2], PUNISH[3], "discord:\n  enabled: false\n  webhook_url: \"\"",
                    "discord:\n  enabled: true\n  webhook_url: \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\"");
            start();
            run("join Alex op", "join Steve");
            run(soups("Steve", 12));
            // Webhook posts arrive on other threads; this polls every 50 ms for up to 5 s until
            // two have come in.
            for (int i = 0; i < 100 && posts.size() < 2; i++) Thread.sleep(50);
            assertEquals(2, posts.size(), posts.toString());
            String alert = posts.stream().filter(p -> p.contains("flagged for")).findFirst().orElse("");
            assertTrue(alert.startsWith("POST {\"username\":\"NovaAC\",\"embeds\":[{\"title\":\" Steve flagged for AutoSoup\""), alert);
            // The alert post carries VL 5.
            assertTrue(alert.contains("{\"name\":\"Violations\",\"value\":\"5\",\"inline\":true}"), alert);
            String punish = posts.stream().filter(p -> p.contains("Staff Punishment")).findFirst().orElse("");
            // The punishment post names Steve and the KICK action.
            assertTrue(punish.contains("{\"name\":\"Target\",\"value\":\"Steve\",\"inline\":true},{\"name\":\"Action\",\"value\":\"KICK\""), punish);
        } finally {
            // Stops the hook server in finally, so its port is released even when an assertion
            // fails.
            hook.stop(0);
        }
    }

    @Test
    void bypassHolderIsNotFlagged() throws Exception {
        config();
        start();
        run("join Alex op", "join Bob", "perm Bob novaac.bypass", "join Steve");
        List<String> lines = new ArrayList<>(List.of("wait 20"));
        // Bob and Steve eat in the same ticks, so the bypass permission is the only difference
        // between them.
        for (int i = 0; i < 8; i++) {
            lines.addAll(List.of("eat Bob MUSHROOM_STEW", "eat Steve MUSHROOM_STEW", "wait 1"));
        }
        lines.add("wait 4");
        String out = run(lines.toArray(new String[0]));
        assertTrue(out.contains("[Warn] Steve | AutoSoup"), out);
        assertFalse(out.contains("[Warn] Bob"), out);
        assertFalse(out.contains("Bob suspected"), out);
        server.stop();
        assertTrue(read("violations.txt").contains("Player: Steve"));
        assertFalse(read("violations.txt").contains("Player: Bob"), read("violations.txt"));
    }
}
