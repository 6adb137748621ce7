/*
 * A local HTTP listener takes the webhook posts and answers the update check, and each test edits
 * config.yml before start or reloads after. run returns the console output, where a message to a
 * player is shown as "[to Name]". The tests check the spy messages, the command logs on disk and
 * in memory, the posted bodies, the plug-in hider's replies and probe log, and the update notice
 * on join.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What watches the commands players type: the logs and the spy, the plug-in hider, the update notice. */
class CommandLogTest extends ServerTestBase {
    /**
     * Set by listen and stopped after each test.
     */
    HttpServer http;
    /**
     * Filled on the listener's thread and read on the test thread, hence a copy-on-write list.
     */
    final List<String> posted = new CopyOnWriteArrayList<>();

    @AfterEach
    void stopListener() {
        // Null when a test never called listen; stop(0) closes at once.
        if (http != null) http.stop(0);
    }

    // A listener on this machine: keeps each body posted and answers every request with {@code answer}.
    String listen(String answer) throws IOException {
        // Port 0 lets the system pick a free port, read back below for the URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer gives length 0, which HttpServer sends as a chunked reply with no
            // data.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 60 times, 50 ms apart (about 3 s), and returns quietly if the condition
        // never holds, leaving the assertions after it to fail.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    void everyCommandIsLoggedSentToDiscordAndShownToSpies() throws Exception {
        String hook = listen("");
        start();
        // The replacements need the config text to match exactly; if it does not, the text stays
        // unchanged.
        Files.writeString(dataFile("config.yml").toPath(), read("config.yml")
                .replace("discord:\n  enabled: false\n  webhook_url: \"\"", "discord:\n  enabled: true\n  webhook_url: \"" + hook + "\"")
                .replace("command_logs:\n    enabled: false", "command_logs:\n    enabled: true"));
        // start already read the old config, so a reload picks up the edit.
        run("join Alex op", "join Steve", "as Alex nova reload");

        // Spy is on only between Alex's two toggles, so /spawn here is the only command spied.
        String out = run("as Steve me waves", "as Alex nova spy", "as Steve spawn here", "as Alex nova spy", "as Steve sethome");
        assertFalse(out.contains("[Spy] Steve: /me waves"), out);
        assertTrue(out.contains("[to Alex] [Spy] Steve: /spawn here"), out);
        assertFalse(out.contains("[Spy] Steve: /sethome"), out);
        assertFalse(out.contains("[to Steve] [Spy]"), out);

        // /sethome is the last command sent, so its post coming in stands for the whole batch.
        waitFor(() -> dataFile("commands.txt").isFile() && dataFile("logs/commands.log").isFile()
                && posted.stream().anyMatch(b -> b.contains("/sethome")));
        assertTrue(read("commands.txt").contains("Steve: /spawn here"));
        assertTrue(read("logs/commands.log").contains("Steve executed: /sethome"));
        // The last entry of the in-memory command log.
        assertTrue(Main.getInstance().getCommandLogs().get(Main.getInstance().getCommandLogs().size() - 1).endsWith("Steve: /sethome"));
        assertTrue(posted.stream().anyMatch(b -> b.contains("Player Command") && b.contains("/spawn here")), posted.toString());
        // Alex's own toggle is posted as a staff command.
        assertTrue(posted.stream().anyMatch(b -> b.contains("Staff Command") && b.contains("/nova spy")), posted.toString());
    }

    @Test
    void theCommandsAreHiddenFromPlayersWhoAreNotStaff() throws Exception {
        start();
        run("join Alex op", "join Steve", "wait 1");
        String out = run("as Steve nova info Alex", "as Steve banhammer", "as Steve pl", "as Steve revokeac", "as Alex nova info Steve");
        assertEquals(3, NovaCommandTest.count(out, "[to Steve] NovaAC » Unknown command."), out);
        assertTrue(out.contains("[to Alex] NovaAC - [PLUGIN HIDER] Steve tried to probe server plugins (/nova info Alex)!"), out);
        assertTrue(out.contains("[to Steve] Unknown command."), out);
        assertFalse(out.contains("[to Steve] NovaAC Info") || out.contains("[to Steve] No permission."), out);
        assertTrue(out.contains("[to Alex] NovaAC Info - Steve"), out);
        // The probe log is named from the player's name and UUID.
        String probes = Files.readString(new File(dataFile("plugin_probe_logs"), "Steve_" + org.bukkit.Bukkit.getPlayer("Steve").getUniqueId() + ".txt").toPath());
        assertTrue(probes.contains("| probe | /banhammer") && probes.contains("| command-1 | /revokeac"), probes);

        // With the anti-cheat off PluginCommandHider rests; PluginHiderManager's list still holds.
        out = run("as Alex ac", "as Steve novaac spectate Alex", "as Steve banhammer", "as Steve nova info Alex");
        // With the anti-cheat off, two commands get the plain reply and the third gets No
        // permission.
        assertEquals(2, NovaCommandTest.count(out, "[to Steve] Unknown command."), out);
        assertTrue(out.contains("[to Steve] No permission."), out);
        assertFalse(out.contains("Now spectating"), out);
    }

    @Test
    void aNewerVersionIsToldToStaffOnJoin() throws Exception {
        // The listener answers every request with 0.61.0 as the latest version.
        String url = listen("0.61.0");
        File config = dataFile("config.yml");
        // The config is written before start, so its folder is made here.
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), Files.readString(new File("src/main/resources/config.yml").toPath())
                .replace("https://api.spigotmc.org/legacy/update.php?resource=134592", url + "update.php"));
        start();
        waitFor(() -> printed.toString(StandardCharsets.UTF_8).contains("A new NovaAC version is available"));
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("A new NovaAC version is available: 0.61.0 (current 0.60.00)"));

        // The check's own notice went out to nobody; only the join hook can tell Alex.
        run("wait 2");
        String out = run("join Alex op", "join Steve", "wait 1");
        assertTrue(out.contains("[to Alex] NovaAC » New version available: 0.61.0 (current 0.60.00)"), out);
        assertTrue(out.contains("Click here to download the latest version"), out);
        // Only Alex, who joined as op, gets the notice.
        assertFalse(out.contains("[to Steve] NovaAC » New version"), out);
    }
}
