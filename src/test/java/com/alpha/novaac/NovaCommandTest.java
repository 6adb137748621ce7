/*
 * Drives the /nova command on a scripted server with an op player, Alex, and a plain player,
 * Steve. It checks what each subcommand prints, the messages for mistakes, tab completion and the
 * command list, and what a violation-level reset does. Each test calls start(), feeds console
 * lines to run and asserts on the text run returns; most assertions pass that text as their
 * message, so a failure shows the whole transcript. Some checks read real state instead: Alex's
 * inventory, files under the data folder and Steve's per-check violation counts. count backs the
 * assertions that expect a message an exact number of times.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** /nova as an op player types it: every subcommand, the mistakes it answers, tab completion. */
class NovaCommandTest extends ServerTestBase {

    @Test
    void everySubcommandAnswersFromRealState() throws Exception {
        start();
        // Both players join, then one tick passes before any command is typed.
        run("join Alex op", "join Steve", "wait 1");
        // The replays folder exists but stays empty. So replayaudit finds no file, the suite
        // counts 0, and both exports still have a folder to write into, as the file checks below
        // confirm.
        dataFile("replays").mkdirs();

        // gui opens a panel, so the output carries a [gui Alex] line with the panel title rather
        // than a chat line.
        String out = run("as Alex nova gui");
        assertTrue(out.contains("[gui Alex] NovaAC - Main Panel") && out.contains("Staff Commands"), out);
        out = run("as Alex nova alerts");
        assertTrue(out.contains("[gui Alex] NovaAC - Alert Management"), out);
        out = run("as Alex nova reload");
        assertTrue(out.contains("[to Alex] NovaAC - Configuration reloaded."), out);

        // Steve has sent no brand and has never been flagged, so info shows Vanilla with a VL of 0
        // and no punishments.
        out = run("as Alex nova info Steve");
        assertTrue(out.contains("[to Alex] NovaAC Info - Steve (Vanilla)"), out);
        assertTrue(out.contains("[to Alex] VL: 0") && out.contains("[to Alex] Punishments: 0"), out);
        out = run("as Alex nova prob Steve");
        assertTrue(out.contains("[to Alex] NovaAC - Probability for Steve") && out.contains("tier="), out);
        out = run("as Alex nova suspects");
        assertTrue(out.contains("[to Alex] None above watch threshold."), out);
        // The CPS monitor shows Steve's rate on Alex's action bar for 25 ticks. Steve clicks
        // nothing, so the rate reads 0, and "off" then disables the monitor.
        out = run("as Alex nova cps Steve", "wait 25", "as Alex nova cps off");
        assertTrue(out.contains("[actionbar Alex] [Nova] Steve » CPS: 0"), out);
        assertTrue(out.contains("CPS monitor disabled."), out);

        out = run("as Alex nova replayaudit", "as Alex nova replayaudit suite", "as Alex nova replayaudit export", "as Alex nova mlexport");
        assertTrue(out.contains("[to Alex] NovaAC - Replay file not found."), out);
        assertTrue(out.contains("Replay Suite") && out.contains("Files: 0"), out);
        assertTrue(out.contains("Replay dataset exported: replay_dataset.csv"), out);
        assertTrue(out.contains("ML training data exported: ml_training_data.csv"), out);
        assertTrue(dataFile("replays/replay_dataset.csv").isFile() && dataFile("replays/ml_training_data.csv").isFile());

        // The ban hammer is checked in Alex's real inventory as a golden axe, not only through the
        // message.
        out = run("as Alex nova banhammer", "as Alex nova spy", "as Alex nova help");
        assertTrue(out.contains("You received a generic Ban Hammer!"), out);
        assertTrue(Arrays.stream(Bukkit.getPlayer("Alex").getInventory().getContents())
                .anyMatch(i -> i != null && i.getType() == Material.GOLDEN_AXE));
        assertTrue(out.contains("[to Alex] NovaAC - Spy mode enabled."), out);
        assertTrue(out.contains("/nova spy - Toggle command spy for staff"), out);
    }

    @Test
    void harmlessMistakesGetTheCodesOwnMessages() throws Exception {
        start();
        run("join Alex op", "join Steve", "wait 1");
        // Five lookups of an absent player, one of them through the separate invsee command, all
        // answer with the same not-found line, so the count must be exactly 5.
        String out = run("as Alex nova info Nobody", "as Alex nova reset Nobody", "as Alex nova prob Nobody",
                "as Alex nova cps Nobody", "as Alex invsee Nobody");
        assertEquals(5, count(out, "[to Alex] NovaAC - Player not found."), out);
        // Missing arguments: cps prints its usage, info without a name falls back to the command
        // list, unspectate has no target, and replayaudit finds no file.
        out = run("as Alex nova cps", "as Alex nova info", "as Alex nova unspectate", "as Alex nova replayaudit");
        assertTrue(out.contains("Usage: /nova cps <player|off>"), out);
        assertTrue(out.contains("---------------- NovaAC Commands ----------------"), out);
        assertTrue(out.contains("[to Alex] NovaAC - You are not spectating anyone."), out);
        assertTrue(out.contains("[to Alex] NovaAC - Replay file not found."), out);

        // A player who is not staff: with the plug-in hider off, NovaCommand's own refusal.
        Files.writeString(dataFile("checks.yml").toPath(),
                read("checks.yml").replace("pluginhider:\n    enabled: true", "pluginhider:\n    enabled: false"));
        // The reload makes the edited checks.yml take effect before Steve types anything.
        run("as Alex nova reload");
        out = run("as Steve nova info Alex", "as Steve ac", "as Steve invsee Alex");
        // Three commands from Steve give three refusals, and none of the info output reaches him.
        assertEquals(3, count(out, "[to Steve] No permission."), out);
        assertFalse(out.contains("NovaAC Info"), out);
    }

    @Test
    void tabCompletionAndTheCommandListShowNovaToStaffOnly() {
        start();
        String out = run("join Alex op", "join Steve", "wait 1");
        // The [commands X] line shows the labels a client is sent: Alex, an op, gets nova with its
        // namespaced forms, and Steve gets none.
        assertTrue(out.contains("[commands Alex] nova novaac:nova novaac ") && out.contains(" ecsee novaac:ecsee"), out);
        assertTrue(out.contains("[commands Steve] (none)"), out);
        // Each tab line completes a partial input: the root label, an empty subcommand,
        // subcommands starting with s, the cps argument, a player name, and the replayaudit mode.
        out = run("tab Alex /nov", "tab Alex nova ", "tab Alex nova s", "tab Alex nova cps o", "tab Alex nova info st",
                "tab Alex nova replayaudit su");
        assertTrue(out.contains("[tab Alex] /nova /novaac:nova /novaac "), out);
        // An empty argument lists every subcommand in this order.
        assertTrue(out.contains("[tab Alex] gui alerts reload spectate unspectate reset info banhammer replayaudit spy prob suspicious cps"), out);
        assertTrue(out.contains("[tab Alex] spectate spy suspicious") && out.contains("[tab Alex] off"), out);
        assertTrue(out.contains("[tab Alex] Steve") && out.contains("[tab Alex] suite"), out);
        // PluginCommandHider takes NovaAC's labels and namespace out of a player's completions.
        out = run("tab Steve /nov", "tab Steve /novaac:", "tab Steve nova s");
        // All three of Steve's completions come back empty.
        assertEquals(3, count(out, "[tab Steve] (none)"), out);
    }

    // /nova reset clears the per-check VL, so the next flag counts from 1 again.
    @Test
    void resetStartsTheViolationLevelAgain() {
        start();
        // Steve is put in survival before he eats.
        run("join Alex op", "join Steve", "gamemode Steve survival", "wait 1");
        String soups = "eat Steve MUSHROOM_STEW";
        // Seven soups in a row raise AutoSoup's VL to 3 by the end of the two-tick wait.
        String out = run(soups, soups, soups, soups, soups, soups, soups, "wait 2");
        assertTrue(out.contains("[Warn] Steve | AutoSoup | VL=3"), out);
        out = run("as Alex nova reset Steve");
        assertTrue(out.contains("[to Alex] NovaAC - Reset flags for Steve"), out);
        // The reset empties Steve's map of per-check counts, read directly from his PlayerData.
        assertTrue(Main.getInstance().getPlayerData(Bukkit.getPlayer("Steve")).getCheckViolationCounts().isEmpty());
        // After four ticks, four more soups count from 1 again; a VL of 4 would mean the old count
        // carried on.
        out = run("wait 4", soups, soups, soups, soups, "wait 2");
        assertTrue(out.contains("[Warn] Steve | AutoSoup | VL=1"), out);
        assertFalse(out.contains("AutoSoup | VL=4"), out);
    }

    // The server's map inherits knownCommands from SimpleCommandMap: NovaAC's labels without a keyword
    // (/ac, /banhammer, /invsee ...) are read from it and hidden from a player who is not staff too.
    @Test
    void labelsReadFromTheCommandMapAreHiddenToo() {
        start();
        // Steve is not staff: his command list and his completion for /ba are empty, and /ac
        // answers as an unknown command rather than with a refusal.
        String out = run("join Steve", "wait 1", "tab Steve /ba", "as Steve ac");
        assertTrue(out.contains("[commands Steve] (none)") && out.contains("[tab Steve] (none)"), out);
        assertTrue(out.contains("[to Steve] NovaAC » Unknown command."), out);
    }

    /**
     * Counts the matches of part in text, overlapping ones included, because each search resumes
     * one character after the last hit. For example, "aaa" holds "aa" twice. The result is 0 when
     * part never occurs.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
