/*
 * Runs the server's built-in self-test and passes when it writes HINDSIGHT SELFTEST PASS to
 * standard error, which is captured into a buffer while the game runs.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in its own JVM with -Dhindsight.selftest=true (see the pom), as the start command does. */
class SelfTestRunTest {

    @Test
    void selfTestPasses(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed again so the admin
        // server can take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Game.settings(dir, "adminPort=" + port + "\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try (Game game = Game.start(dir)) {
            // Ticks in steps of 5, at most 600 times, and stops early once method_3806 returns
            // false.
            for (int i = 0; i < 600 && game.server().method_3806(); i++) game.run("tick 5");
        } finally {
            // Standard error is restored even when the game fails, so later output doesn't go into
            // the buffer.
            System.setErr(err);
        }
        String said = log.toString(StandardCharsets.UTF_8);
        assertTrue(said.contains("HINDSIGHT SELFTEST PASS"), said);
    }
}
