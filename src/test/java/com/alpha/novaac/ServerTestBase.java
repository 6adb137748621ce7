package com.alpha.novaac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Runs the built plug-in (target/classes) in the stand-in server, in a fresh run folder. */
abstract class ServerTestBase {
    @TempDir
    File runDir;
    StandInServer server;
    // Everything the server printed since it was built.
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the server with the plug-in and returns what it printed; {@code with} names host plug-ins. */
    String start(String... with) {
        server = new StandInServer(runDir, List.of(with), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.loadPlugin(new File("target/classes"));
        server.start();
        return printed.toString(StandardCharsets.UTF_8);
    }

    String run(String... lines) {
        return server.run(lines);
    }

    File dataFile(String name) {
        return new File(runDir, "plugins/NovaAC/" + name);
    }

    String read(String name) throws Exception {
        return Files.readString(dataFile(name).toPath());
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.isStopped()) server.stop();
    }
}
