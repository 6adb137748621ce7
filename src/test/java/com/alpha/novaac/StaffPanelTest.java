/*
 * Runs the NovaAC staff panel end to end, the way a staff member uses it: each test starts the
 * server with the built plug-in, joins players through script lines, opens the panel with "nova"
 * and then clicks slot numbers. Results are read back in three ways: the screen titles printed for
 * a player (screens), the YAML files in the plug-in's data folder (yaml, reloaded from disk on
 * each call), and item lore or state held by Main. Cheating is acted out by helpers such as
 * interactBurst and speedCheat, so a test can see whether a check flagged, set a player back or
 * kicked them. Each assertion reads files or state only after the run that changed them.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The staff panel (GuiMenus) driven by click lines, as a staff member uses it. */
class StaffPanelTest extends ServerTestBase {

    /**
     * Returns, in printed order, the text after "[gui who] " on every output line.
     * Pattern.MULTILINE makes ^ and $ match at each line, so lines opened for other players are
     * skipped. The name is put into the pattern unquoted; the names used here are plain letters.
     */
    private static List<String> screens(String out, String who) {
        List<String> titles = new ArrayList<>();
        Matcher m = Pattern.compile("^\\[gui " + who + "\\] (.*)$", Pattern.MULTILINE).matcher(out);
        while (m.find()) titles.add(m.group(1));
        return titles;
    }

    /**
     * Builds n copies of one script line for run's varargs. For example, repeat("as Steve nova",
     * 46) runs the command 46 times in one call.
     */
    private static String[] repeat(String line, int n) {
        String[] out = new String[n];
        Arrays.fill(out, line);
        return out;
    }

    // 40 right-clicks a few ms apart: RateLimit measures the span between them, and one that is
    // all in the same millisecond has no rate.
    private String interactBurst() throws InterruptedException {
        // Each run returns only its own output, so the 40 outputs are joined here for the caller
        // to search.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            out.append(run("interact Steve"));
            // The sleep makes real time pass between clicks, so the 40 clicks span at least about
            // 120 ms instead of one instant.
            Thread.sleep(3);
        }
        return out.toString();
    }

    // Steve walks past the join grace, then runs three blocks a tick on the ground (Speed).
    private String speedCheat() {
        List<String> l = new ArrayList<>(List.of("tp Steve 0.5 64 0.5", "wait 65")); // past the teleport's 3 s Speed grace
        double x = 0.5;
        double z = 0.5;
        // The first 64 moves shuffle x by 0.2 and reverse every ten steps: i 0 to 9 take x from
        // 0.5 to 2.5, and i 10 to 19 bring it back. Steve stays near the start. The last 24 moves
        // each add 3.0 to z, 72 blocks in all.
        for (int i = 0; i < 88; i++) {
            if (i < 64) x += (i / 10) % 2 == 0 ? 0.2 : -0.2;
            else z += 3.0;
            // Locale.ROOT keeps '.' as the decimal mark whatever the machine's locale is. The two
            // integer fields change with i through fixed formulas; for i = 1 they are 14 and 6.
            l.add(String.format(java.util.Locale.ROOT, "move Steve %.2f 64 %.2f %d %d ground", x, z, i * 37 % 23, i * 13 % 7));
            // A 5-tick pause follows every sixth fast move, at i = 65, 71, 77 and 83.
            if (i >= 64 && i % 6 == 5) l.add("wait 5");
        }
        return run(l.toArray(new String[0]));
    }

    // The lore of an item on Alex's open screen (the stand-in prints names only).
    private static List<String> lore(int slot) {
        // Expects an item with meta in the slot; an empty slot gives null here, and the chained
        // calls then throw.
        return Bukkit.getPlayer("Alex").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore();
    }

    /**
     * Loads the file from disk on every call, so it sees the latest save instead of a cached copy.
     */
    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    @Test
    void everyScreenOpensByClicksAndEveryBackReturns() throws Exception {
        start();
        // There are 46 replay files so that Saved Replays needs a second page, which the click
        // path visits.
        File replays = dataFile("replays");
        replays.mkdirs();
        for (int i = 0; i < 46; i++) Files.writeString(new File(replays, "Steve_" + i + ".replay").toPath(), "x");
        run("join Alex op", "join Steve");
        // Steve runs 46 commands so the command log fills a second page ("Command Logs | Pg 2").
        run(repeat("as Steve nova", 46));
        // The clicks are the path through every screen and back. The last three lines open the
        // ender chest of a player who has left, and slot 49 there leads to the Player List.
        String out = run(
                "as Alex nova", "click Alex 20", "click Alex 10", "click Alex 48", "click Alex 20", "click Alex 22",
                "click Alex 25", "click Alex 53", "click Alex 12", "click Alex 47", "click Alex 22", "click Alex 50",
                "click Alex 50", "click Alex 47", "click Alex 47", "click Alex 53", "click Alex 14", "click Alex 53",
                "click Alex 16", "click Alex 40", "click Alex 19", "click Alex 22", "click Alex 25", "click Alex 22",
                "click Alex 22",
                "click Alex 22", "click Alex 19", "click Alex 1", "click Alex 4", "click Alex 49", "click Alex 53",
                "click Alex 49", "click Alex 28", "click Alex 50", "click Alex 48", "click Alex 49", "click Alex 22",
                "click Alex 50", "click Alex 48", "click Alex 49", "click Alex 23", "click Alex 49", "click Alex 21",
                "click Alex 49",
                "as Alex nova", "click Alex 24", "click Alex 19", "click Alex 40", "click Alex 21", "click Alex 14",
                "click Alex 22", "click Alex 22", "click Alex 22", "click Alex 14", "click Alex 40", "click Alex 22",
                "click Alex 25", "click Alex 40", "click Alex 40", "click Alex 31", "click Alex 20", "click Alex 22",
                "click Alex 24", "click Alex 22", "click Alex 40", "click Alex 33", "click Alex 40", "click Alex 29",
                "click Alex 22",
                "quit Steve", "as Alex ecsee Steve", "click Alex 49");
        // Most titles carry this prefix; "Punished Players" and "Warn Logs" are printed without
        // it.
        String p = "NovaAC - ";
        // The list is compared whole and in order, so a screen that opens twice, fails to open or
        // returns to the wrong parent fails the test.
        assertEquals(List.of(
                p + "Main Panel", p + "AntiCheat Settings", p + "Combat Checks", p + "Combat Advanced",
                p + "Click Damage Limiter", p + "Combat Advanced", p + "Combat Checks", p + "AntiCheat Settings",
                p + "Movement Checks (1/2)", p + "Movement Advanced", p + "Movement Checks (1/2)",
                p + "Movement Checks (2/2)", p + "Movement Checks (3/3)", p + "Movement Checks (2/2)",
                p + "Movement Checks (1/2)", p + "AntiCheat Settings", p + "Block Checks", p + "AntiCheat Settings",
                p + "Bedrock Checks", p + "AntiCheat Settings", p + "Exploit Checks", p + "AntiCheat Settings",
                p + "Misc Checks", p + "AntiCheat Settings", p + "Main Panel",
                p + "Staff Manager", p + "Player List", p + "Inspect: Steve", p + "Player Inspect - EC: Steve",
                p + "Inspect: Steve", p + "Player List", p + "Staff Manager", p + "Command Logs | Pg 1",
                p + "Command Logs | Pg 2", p + "Command Logs | Pg 1", p + "Staff Manager", p + "Saved Replays | Pg 1",
                p + "Saved Replays | Pg 2", p + "Saved Replays | Pg 1", p + "Staff Manager", "Punished Players",
                p + "Staff Manager", "Warn Logs", p + "Staff Manager",
                p + "Main Panel", p + "Server Manager", p + "Anti-Lag Manager", p + "Server Manager",
                p + "System Stats", p + "Engine Advanced", p + "System Stats", p + "Server Manager",
                p + "Preset Selection", p + "Punishment Settings", p + "Preset Selection", p + "Server Manager",
                p + "AutoClicker Blocker", p + "Server Manager", p + "Main Panel", p + "Alert Management",
                p + "Alert Display Mode", p + "Alert Management", p + "Alert Sounds", p + "Alert Management",
                p + "Main Panel", p + "Staff Commands", p + "Main Panel", p + "Links", p + "Main Panel",
                p + "Player Inspect - EC: Steve (Offline)", p + "Player List"), screens(out, "Alex"));
    }

    @Test
    void checkItemClicksWriteChecksYmlAndTheCheckObeys() throws Exception {
        start();
        run("join Alex op", "join Steve");
        // Opens the check item in slot 15 (RateLimit, judging by the keys asserted below). The
        // plain click and the right click together leave it disabled with threshold 6, as checked
        // after the close.
        run("as Alex nova", "click Alex 20", "click Alex 25", "click Alex 15", "click Alex 15 right");
        // Shift+left flips the check's own lagback setting (on by default), and the item shows it,
        // while the global rollback switch stays off.
        for (boolean on : new boolean[] {false, true}) {
            run("click Alex 15 shift_left");
            assertEquals(on, yaml("checks.yml").getBoolean("misc.ratelimit.lagback.enabled"));
            assertTrue(lore(15).contains("§r§7Rollback (lagback): " + (on ? "§aON" : "§cOFF")), lore(15).toString());
        }
        // The screen is closed before checks.yml is read back.
        run("close Alex");
        YamlConfiguration checks = yaml("checks.yml");
        assertFalse(checks.getBoolean("misc.ratelimit.enabled", true));
        assertEquals(6, checks.getInt("misc.ratelimit.threshold", -1));

        // With the check off, the burst and two ticks of waiting must print neither a RateLimit
        // flag nor a cancelled action.
        String off = interactBurst() + run("wait 2");
        assertFalse(off.contains("RateLimit") || off.contains("cancelled"), off);

        // The same plain click on slot 15 turns the check back on.
        run("as Alex nova", "click Alex 20", "click Alex 25", "click Alex 15", "close Alex");
        assertTrue(yaml("checks.yml").getBoolean("misc.ratelimit.enabled"));
        String on = interactBurst() + run("wait 2");
        assertTrue(on.contains("[Warn] Steve | RateLimit"), on);
    }

    @Test
    void settingScreensChangeTheKeysTheyShow() throws Exception {
        start();
        // Each "as Alex nova" opens the panel again at the Main Panel, so every group of clicks
        // begins from a known screen.
        run("join Alex op",
                // Click Damage Limiter
                "as Alex nova", "click Alex 20", "click Alex 10", "click Alex 48", "click Alex 20", "click Alex 10",
                "click Alex 11 shift_right", "click Alex 12", "click Alex 13", "click Alex 14 right", "click Alex 15",
                // Server Manager: rollback, anti-lag, presets, punishment, autoclicker blocker
                "as Alex nova", "click Alex 24", "click Alex 23", "click Alex 19", "click Alex 11", "click Alex 40",
                "click Alex 22", "click Alex 16", "click Alex 13", "click Alex 20", "click Alex 24 right",
                "click Alex 22", "click Alex 40", "click Alex 22", "click Alex 25", "click Alex 11", "click Alex 13 right",
                // Alert Management
                "as Alex nova", "click Alex 31", "click Alex 22", "click Alex 22", "click Alex 21 right", "click Alex 21 right", "close Alex");
        // Read after the final "close Alex", so every change made on the screens is already in the
        // file.
        YamlConfiguration config = yaml("config.yml");
        assertTrue(config.getBoolean("combat.attack-rate-limiter.enabled"));
        assertEquals(10, config.getInt("combat.attack-rate-limiter.max-attack-tps", -1));
        assertEquals(1500, config.getInt("combat.attack-rate-limiter.sustain-ms", -1));
        assertFalse(config.getBoolean("combat.attack-rate-limiter.smart-mode"));
        // Read as a double, so the step is compared as 15.0.
        assertEquals(15.0, config.getDouble("combat.attack-rate-limiter.damage-step-percent", -1));
        assertEquals(3500, config.getInt("combat.attack-rate-limiter.recovery-ms", -1));
        assertTrue(config.getBoolean("rollback.enabled"));
        // The switch is on, but preset 3 (Alerts + Kick) sets nobody back.
        assertFalse(Main.getInstance().isRollbackEnabled());
        assertFalse(Main.getInstance().getAntiLagLimiter().isDynamicLimiter());
        // The preset number is checked twice: once in the file and once in the running plug-in,
        // which can differ if only one is updated.
        assertEquals(3, config.getInt("preset.active", -1));
        assertEquals(3, Main.getInstance().getActivePreset());
        assertEquals("BAN", config.getString("punishment.type"));
        assertTrue(config.getBoolean("punishment.enabled"));
        assertEquals(4, config.getInt("punishment.vl_trigger", -1));
        assertFalse(config.getBoolean("autoclicker-blocker.enabled"));
        assertEquals(15, config.getInt("autoclicker-blocker.min-tps", -1));
        assertEquals(7, config.getInt("alerts_frequency", -1));
        // The two right clicks on slot 21 in Alert Management take the reset time from the shipped
        // 600 to 570, 30 in all.
        assertEquals(570, config.getInt("punishment.reset_time", -1));
    }

    @Test
    void presetsDecideAlertsSetBacksAndKicks() {
        start();
        // Selects the preset on slot 10 of Preset Selection. After it, the cheat below raises no
        // alert and leaves the VL at 0.
        run("join Alex op", "join Steve", "as Alex nova", "click Alex 24", "click Alex 22", "click Alex 10");
        String out = speedCheat() + run("as Alex nova info Steve");
        assertFalse(out.contains("HACK"), out);
        assertTrue(out.contains("[to Alex] VL: 0"), out);
        // Alerts + Kick, with punishments switched on in the screen it leads to: no set-back.
        run("as Alex nova", "click Alex 24", "click Alex 22", "click Alex 16", "click Alex 20");
        out = speedCheat();
        assertTrue(out.contains("[kick Steve]") && !out.contains("[setback Steve]"), out);
        // Steve joins again because the previous preset kicked him.
        run("join Steve", "as Alex nova", "click Alex 24", "click Alex 22", "click Alex 14");
        out = speedCheat();
        assertTrue(out.contains("[kick Steve]") && out.contains("[setback Steve]"), out);
        // The preset on slot 12 gives the alert but neither kicks nor sets back.
        run("join Steve", "as Alex nova", "click Alex 24", "click Alex 22", "click Alex 12");
        out = speedCheat();
        assertTrue(out.contains("SPEED HACK") && !out.contains("[kick Steve]") && !out.contains("[setback Steve]"), out);
    }

    @Test
    void alertDisplayModeShapesEachStaffMembersAlert() {
        start();
        // Bea picks the mode on slot 11 and Cid the one on slot 15 (COMPACT and DEBUG, as the
        // preferences test shows). Alex keeps the default. The 20-tick wait comes before the
        // eating starts.
        run("join Alex op", "join Bea op", "join Cid op", "join Steve", "as Bea nova", "click Bea 31", "click Bea 20",
                "click Bea 11", "as Cid nova", "click Cid 31", "click Cid 20", "click Cid 15", "wait 20");
        // Six soups eaten one tick apart. The alert shows the count as [x3].
        String out = run("eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW",
                "wait 1", "eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 5");
        String detailed = "Steve suspected of using AUTOSOUP HACK [x3]";
        // Alex's default detailed alert also prints a "---" separator line, which Bea's compact
        // alert has none of.
        assertTrue(out.contains("[to Alex] NovaAC » " + detailed + " {click") && out.contains("[to Alex] ---"), out);
        assertTrue(out.contains("[to Bea] NovaAC » Steve failed AutoSoup [x3] {click") && !out.contains("[to Bea] ---"), out);
        // Cid's alert adds the figures it was judged on; only the ping and VL are fixed in this
        // setup, so the other numbers are matched as any decimal.
        assertTrue(Pattern.compile("\\[to Cid\\] NovaAC » " + Pattern.quote(detailed)
                + " \\[conf [0-9.]+ trust [0-9.]+ ping 0ms TPS [0-9.]+ VL 3\\]").matcher(out).find(), out);
    }

    @Test
    void violationLevelsResetAfterTheResetTimeWithoutFlags() throws Exception {
        // The config is written before start so the plug-in loads the shortened reset time instead
        // of writing its own default. dataFile("") is the data folder itself.
        dataFile("").mkdirs();
        Files.writeString(dataFile("config.yml").toPath(),
                Files.readString(Path.of("src/main/resources/config.yml")).replace("reset_time: 600", "reset_time: 3"));
        start();
        String soups = "eat %s MUSHROOM_STEW\nwait 1\n".repeat(6);
        run("join Alex op", "join Steve", "join Bob", "wait 20");
        run(soups.replace("%s", "Steve").split("\n"));
        // The 100-tick pause with no flags outlasts the shortened reset time, so Steve's VL drops
        // to 0. Bob flags just before info, so his VL is still above zero.
        run("wait 100");
        run(soups.replace("%s", "Bob").split("\n"));
        String out = run("as Alex nova info Steve", "as Alex nova info Bob");
        assertTrue(out.contains("Steve (Vanilla)\n[to Alex] VL: 0"), out);
        assertTrue(Pattern.compile("Bob \\(Vanilla\\)\n\\[to Alex\\] VL: [1-9]").matcher(out).find(), out);
    }

    @Test
    void autoClickerBlockerSwitchTakesEffectAtOnce() {
        start();
        run("join Alex op", "join Clicker", "gamemode Alex creative", "tp Clicker 1 64 1");
        // Two hits a tick (40 CPS) for five seconds, with the blocker switched off, then on again.
        List<String> burst = new ArrayList<>(List.of("as Alex nova", "click Alex 24", "click Alex 25", "click Alex 11", "close Alex"));
        // Clicker hits Alex twice per tick for 100 ticks; Alex is in creative mode.
        for (int i = 0; i < 100; i++) burst.addAll(List.of("attack Clicker Alex", "attack Clicker Alex", "wait 1"));
        String off = run(burst.toArray(new String[0]));
        assertFalse(off.contains("has high CPS") || off.contains("Your CPS is too high"), off);
        String on = run(burst.toArray(new String[0]));
        assertTrue(on.contains("[to Alex] NovaAC Clicker has high CPS"), on);
        assertTrue(on.contains("[to Clicker] NovaAC Your CPS is too high! Damage reduced to 0."), on);
    }

    @Test
    void playerScreensShowTheVlAndBothResetsClearIt() {
        start();
        String[] soups = "eat Steve MUSHROOM_STEW\nwait 1\n".repeat(6).split("\n");
        run("join Alex op", "join Steve", "wait 20");
        run(soups);
        // Captures Steve's VL as digits, so the screens can be checked for that same number.
        Matcher vl = Pattern.compile("\\[to Alex\\] VL: ([1-9]\\d*)").matcher(run("as Alex nova info Steve"));
        assertTrue(vl.find());
        // A warn entry is added so Steve shows up in Warn Logs; without it the details screen used
        // below would have no entry.
        Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve"))
                .addWarnEntry(new PlayerData.WarnEntry(System.currentTimeMillis(), "Fly", 10, "hover", "Steve"));
        run("as Alex nova", "click Alex 22", "click Alex 19");
        // Slot 1 of the Player List is Steve's item, with the session VL on its lore.
        assertTrue(lore(1).toString().contains("Session VL: " + vl.group(1) + ","), lore(1).toString());
        run("as Alex nova", "click Alex 22", "click Alex 21", "click Alex 0");
        // Slot 4 of Warn Log Details holds the header with the total.
        assertTrue(lore(4).toString().contains("Total Violations: " + vl.group(1) + ","), lore(4).toString());

        assertTrue(run("close Alex", "as Alex nova reset Steve", "as Alex nova info Steve").contains("[to Alex] VL: 0"));
        run(soups);
        // The second reset is the shift-left on slot 31 inside Alert Management; after fresh soups
        // it must bring the VL back to 0.
        run("as Alex nova", "click Alex 31", "click Alex 31 shift_left");
        assertTrue(run("as Alex nova info Steve").contains("[to Alex] VL: 0"));
    }

    @Test
    void alertModeAndSoundAreKeptPerStaffMemberAcrossRejoins() throws Exception {
        start();
        // Each choice is saved in the background; one run() a click lets each save finish first.
        run("join Alex op", "join Bea op", "as Alex nova", "click Alex 31", "click Alex 20");
        run("click Alex 15");
        // Back to Alert Management and on to Alert Sounds. Slot 10 switches the sounds off, and
        // slot 14 (next run) picks the anvil sound.
        run("click Alex 22", "click Alex 24", "click Alex 10");
        run("click Alex 14");
        run("as Bea nova", "click Bea 31", "click Bea 20", "click Bea 11");
        // The preferences are keyed by UUID string, not by player name.
        String alex = Bukkit.getPlayer("Alex").getUniqueId().toString();
        String bea = Bukkit.getPlayer("Bea").getUniqueId().toString();
        YamlConfiguration prefs = yaml("staff_prefs.yml");
        assertEquals("DEBUG", prefs.getString(alex + ".alertDisplayMode"));
        // Sound alerts are on by default; Alex turned them off.
        assertFalse(prefs.getBoolean(alex + ".soundAlertsEnabled"));
        assertEquals("BLOCK_ANVIL_LAND", prefs.getString(alex + ".alertSound"));
        assertEquals("COMPACT", prefs.getString(bea + ".alertDisplayMode"));

        // Back after a rejoin: the saved choices are loaded, so the toggle turns sounds on again.
        run("quit Alex", "join Alex op", "as Alex nova", "click Alex 31", "click Alex 24", "click Alex 10");
        prefs = yaml("staff_prefs.yml");
        assertTrue(prefs.getBoolean(alex + ".soundAlertsEnabled", false));
        assertEquals("DEBUG", prefs.getString(alex + ".alertDisplayMode"));
        assertEquals("BLOCK_ANVIL_LAND", prefs.getString(alex + ".alertSound"));
    }

    @Test
    void staffCommandItemsRunOrSuggest() throws Exception {
        start();
        // The three items on the Staff Commands screen: slot 12 reloads the configuration, slot 15
        // offers "/nova reset " as a click-to-suggest, and slot 29 switches the anti-cheat off.
        String out = run("join Alex op",
                "as Alex nova", "click Alex 33", "click Alex 12",
                "as Alex nova", "click Alex 33", "click Alex 15",
                "as Alex nova", "click Alex 33", "click Alex 29");
        assertTrue(out.contains("[to Alex] NovaAC - Configuration reloaded."), out);
        assertTrue(out.contains("{click: /nova reset }"), out);
        assertTrue(out.contains("Anti-cheat disabled"), out);
        assertFalse(Main.getInstance().isAnticheatEnabled());
    }

    @Test
    void playerListRightClickSpectates() throws Exception {
        start();
        // The right click on Steve's item in the Player List starts spectating, and spectating
        // puts Alex in creative mode.
        String out = run("join Alex op", "join Steve", "as Alex nova", "click Alex 22", "click Alex 19",
                "click Alex 1 right");
        assertTrue(out.contains("Now spectating Steve"), out);
        assertEquals(org.bukkit.GameMode.CREATIVE, Bukkit.getPlayer("Alex").getGameMode());
    }

    @Test
    void warnLogDetailsSavesAndDeletesEntries() throws Exception {
        start();
        run("join Alex op", "join Steve");
        PlayerData steve = Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve"));
        // Two entries fill details slots 0 (Fly) and 1 (Speed).
        steve.addWarnEntry(new PlayerData.WarnEntry(System.currentTimeMillis(), "Fly", 10, "hover", "Steve"));
        steve.addWarnEntry(new PlayerData.WarnEntry(System.currentTimeMillis(), "Speed", 11, "fast", "Steve"));
        // Slot 0 of Warn Logs opens Steve's details. Slot 0 there saves the Fly entry as a report,
        // and the right click on slot 1 deletes Speed.
        String out = run("as Alex nova", "click Alex 22", "click Alex 21", "click Alex 0", "click Alex 0",
                "click Alex 1 right");
        assertTrue(out.contains("Warn entry saved."), out);
        File[] saved = dataFile("false_reports").listFiles();
        assertEquals(1, saved.length);
        assertTrue(Files.readString(saved[0].toPath()).contains("Check: Fly | VL: 10 | Info: hover"));
        assertEquals(1, steve.getWarnLogs().size());
        assertEquals("Fly", steve.getWarnLogs().get(0).checkName);
        // The click sequence opens the details screen twice.
        assertEquals(2, screens(out, "Alex").stream().filter(t -> t.equals("NovaAC - Warn Log Details")).count());
    }

    @Test
    void savedReplayClicksPinAuditDeleteAndPlay() throws Exception {
        start();
        File replays = dataFile("replays");
        replays.mkdirs();
        Files.writeString(new File(replays, "Steve_1.replay").toPath(), "x");
        // Staff Manager, then Saved Replays. Right-clicking the first file pins it by renaming it
        // with a "saved_" prefix, and a second right click unpins it again.
        run("join Alex op", "as Alex nova", "click Alex 22", "click Alex 22", "click Alex 0 right");
        assertTrue(new File(replays, "saved_Steve_1.replay").isFile());
        run("click Alex 0 right");
        assertTrue(new File(replays, "Steve_1.replay").isFile());
        String audit = run("click Alex 0 shift_left");
        assertTrue(audit.contains("File: Steve_1.replay"), audit);
        // The file only holds "x", so playing it fails with a read error.
        String play = run("as Alex nova", "click Alex 22", "click Alex 22", "click Alex 0");
        assertTrue(play.contains("Failed to read replay file."), play);
        // The drop action on the file's item deletes it from disk.
        run("as Alex nova", "click Alex 22", "click Alex 22", "click Alex 0 drop");
        assertFalse(new File(replays, "Steve_1.replay").exists());
    }

    @Test
    void punishedPlayerHeadUnbans() throws Exception {
        dataFile("").mkdirs();
        // The ban entry exists before start, so Bob is banned as soon as the plug-in loads
        // bans.yml.
        Files.writeString(dataFile("bans.yml").toPath(), "bans:\n  00000000-0000-0000-0000-00000000beef:\n"
                + "    name: Bob\n    time: " + System.currentTimeMillis() + "\n    type: KICK\n");
        start();
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Bob"));
        // Staff Manager, then Punished Players. The click on slot 0, Bob's head, unbans him.
        String out = run("join Alex op", "as Alex nova", "click Alex 22", "click Alex 23", "click Alex 0");
        assertTrue(out.contains("Unbanned Bob."), out);
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Bob"));
        // The unban also removes his entry from bans.yml.
        assertNull(yaml("bans.yml").getConfigurationSection("bans").get("00000000-0000-0000-0000-00000000beef"));
    }

    @Test
    void nothingLeavesAScreenAndStaffOnlyMayClick() throws Exception {
        start();
        // Clicks of several kinds, including shift and drop, on panel items. None of them may move
        // an item into Alex's own inventory.
        run("join Alex op", "as Alex nova", "click Alex 0", "click Alex 11 shift_left", "click Alex 50",
                "click Alex 13 drop", "close Alex");
        for (ItemStack item : Bukkit.getPlayer("Alex").getInventory().getContents()) assertNull(item);

        // Without permission, "nova" answers as an unknown command.
        String refused = run("join Steve", "as Steve nova");
        assertTrue(refused.contains("[to Steve] NovaAC » Unknown command."), refused);
        // Steve opens the panel while he holds the permission and loses it before the click. The
        // click is refused and no second screen opens.
        String out = run("perm Steve novaac.admin", "as Steve nova", "perm Steve -novaac.admin", "click Steve 20");
        assertEquals(List.of("NovaAC - Main Panel"), screens(out, "Steve"));
        assertTrue(out.contains("[to Steve] No permission."), out);
        Player steve = Bukkit.getPlayer("Steve");
        for (ItemStack item : steve.getInventory().getContents()) assertNull(item);
    }

    @Test
    void warnEntryOfAPlayerWhoLeftIsSaved() throws Exception {
        start();
        run("join Alex op", "join Steve");
        PlayerData steve = Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve"));
        steve.addWarnEntry(new PlayerData.WarnEntry(System.currentTimeMillis(), "Fly", 10, "hover", "Steve"));
        // Steve quits while Alex is on his details screen. The entry is saved after that, with no
        // player to take a location from.
        run("as Alex nova", "click Alex 22", "click Alex 21", "click Alex 0", "quit Steve");
        String out = run("click Alex 0");
        assertTrue(out.contains("Warn entry saved."), out);
        File[] saved = dataFile("false_reports").listFiles();
        assertEquals(1, saved.length);
        String report = Files.readString(saved[0].toPath());
        // With the player gone, the report's location is "unknown".
        assertTrue(report.contains("Report: Check: Fly | VL: 10 | Info: hover") && report.contains("Location: unknown"), report);
    }

    @Test
    void warnLogDetailsKeepTheHeaderWithFiveEntries() throws Exception {
        start();
        run("join Alex op", "join Steve");
        PlayerData steve = Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve"));
        for (String check : List.of("Fly", "Speed", "Reach", "Timer", "NoFall")) {
            // Five entries, one more than the slots before the header.
            steve.addWarnEntry(new PlayerData.WarnEntry(System.currentTimeMillis(), check, 10, "info", "Steve"));
        }
        run("as Alex nova", "click Alex 22", "click Alex 21", "click Alex 0");
        assertTrue(lore(4).toString().contains("Total Violations: "), lore(4).toString());
        // The header keeps slot 4, so the fifth entry, NoFall, moves to slot 5.
        assertTrue(lore(5).toString().contains("Check: NoFall"), lore(5).toString());
        String out = run("click Alex 5");
        assertTrue(out.contains("Warn entry saved."), out);
        assertTrue(Files.readString(dataFile("false_reports").listFiles()[0].toPath()).contains("Check: NoFall"));
    }
}
