/*
 * Runs the plug-in on the test server from ServerTestBase. One test checks the startup message and
 * the two YAML files it writes, then has a player join and quit and stops the server, with no
 * exception or SEVERE line in the output. The other test raises an AutoSoup warning, switches that
 * check off in checks.yml, reloads, and replays the same input.
 */
package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTestBase {

    @Test
    void startsWritesItsConfigAndStopsCleanly() throws Exception {
        String out = start();
        assertTrue(out.contains("NovaAC v0.60.00 enabled."), out);
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("checks.yml").isFile());

        run("join Alex op", "wait 2", "quit Alex", "wait 1");
        // Stopping before reading the output lets shutdown errors fail the assertions below too.
        server.stop();
        String all = printed.toString(StandardCharsets.UTF_8);
        assertFalse(all.contains("Exception"), all);
        assertFalse(all.contains("SEVERE"), all);
    }

    @Test
    void reloadTurnsOffACheckSwitchedOffInChecksYml() throws Exception {
        start();
        run("join Alex op", "join Steve", "wait 20");
        // The same five-stew sequence is replayed after the reload, so only the config differs
        // between the two runs.
        String[] soups = {"eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 1",
                "eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 1", "eat Steve MUSHROOM_STEW", "wait 4"};
        String out = run(soups);
        assertTrue(out.contains("[Warn] Steve | AutoSoup"), out);
        String checks = read("checks.yml");
        // The replace below matches this exact text, so this assertion ensures the file edit
        // actually happens.
        assertTrue(checks.contains("  autosoup:\n    enabled: true"), checks);
        Files.writeString(dataFile("checks.yml").toPath(),
                checks.replace("  autosoup:\n    enabled: true", "  autosoup:\n    enabled: false"));
        assertTrue(run("as Alex nova reload").contains("Configuration reloaded."));
        out = run(soups);
        // Only the reload picked up the edited file, since the server was not restarted.
        assertFalse(out.contains("AutoSoup"), out);
    }
}
