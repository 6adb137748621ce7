package com.alpha.novaac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTestBase {

    @Test
    void startsWritesItsConfigAndStopsCleanly() throws Exception {
        String out = start();
        assertTrue(out.contains("NovaAC v0.60.00 enabled."), out);
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("checks.yml").isFile());

        run("join Alex op", "wait 2", "quit Alex", "wait 1");
        server.stop();
        String all = printed.toString(StandardCharsets.UTF_8);
        assertFalse(all.contains("Exception"), all);
        assertFalse(all.contains("SEVERE"), all);
    }

    @Test
    void reloadKeepsAChangedValue() throws Exception {
        start();
        String config = read("config.yml").replace("alerts_frequency: 5", "alerts_frequency: 7");
        java.nio.file.Files.writeString(dataFile("config.yml").toPath(), config);
        String out = run("join Alex op", "as Alex nova reload", "wait 1");
        assertTrue(out.contains("[to Alex]"), out);
        assertTrue(Main.getInstance().getConfig().getInt("alerts_frequency", 0) == 7);
        assertTrue(read("config.yml").contains("alerts_frequency: 7"));
    }
}
