/*
 * Runs the mod's built-in self tests inside the game until the game stops itself, and looks for
 * each one's PASS line in what was written to System.err. Each JUnit test is enabled by its own
 * system property, so a JVM started with one property runs just that test and skips the rest. The
 * download test uses two dedicated starts in the same directory. The first records a session with
 * placements on either side of an eleven-second pause, and the second starts from there so its
 * self test can download that recording.
 */
package com.ralnobex.hindsight.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's in-game self tests, each run to its PASS line. Each reads its switch when it loads, so
 * each runs in a JVM of its own with its switch set (see the pom); the others are skipped there.
 */
class InGameTestsRunTest {

    /** Ticks the game until it stops by itself (the self test ends it); returns what was logged. */
    private static String untilItStops(Game game, int rounds) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The PASS lines are looked for on System.err, so it is swapped for a buffer while the
        // game runs.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // Stops as soon as method_3806 turns false or the rounds run out; each round ticks at
            // least five times, so 3000 rounds allow at least 15000 ticks.
            for (int i = 0; i < rounds && game.server().method_3806(); i++) game.run("tick 5");
        } finally {
            // Restored in finally, so a failing round still leaves System.err working for later
            // tests.
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    @EnabledIfSystemProperty(named = "hindsight.clienttest", matches = "true")
    void clientAndReplayTestsPass(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            String said = untilItStops(game, 3000);
            // Everything captured becomes the failure message, so a missing PASS shows what the
            // self test reported instead.
            assertTrue(said.contains("HINDSIGHT CLIENTTEST PASS"), said);
        }
    }

    @Test
    @EnabledIfSystemProperty(named = "hindsight.compattest", matches = "true")
    void compatTestPasses(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            String said = untilItStops(game, 600);
            assertTrue(said.contains("HINDSIGHT COMPATTEST PASS"), said);
        }
    }

    /** A session of over ten seconds is recorded on a dedicated server; the next start downloads it. */
    @Test
    @EnabledIfSystemProperty(named = "hindsight.downloadtest", matches = "true")
    void downloadTestPasses(@TempDir Path dir) throws Exception {
        // Written before the start so the dedicated server reads recordSessions=true.
        Game.settings(dir, "recordSessions=true\n");
        // Fewer than the 100 ticks after which the download test asks for the list.
        try (Game game = Game.dedicated(dir)) {
            // now adds exactly one tick per placement, so the two loops spend 16 ticks in all.
            for (int x = 0; x < 8; x++) game.now("place " + x + " -60 2 minecraft:oak_planks", "tick");
            // The eleven-second wait makes the session longer than the ten seconds the method's
            // description requires for recording.
            Thread.sleep(11_000);
            for (int x = 0; x < 8; x++) game.now("place " + x + " -60 3 minecraft:oak_planks", "tick");
        }
        // Closing the first game waited for the replay saver, so the recording is on disk before
        // this start.
        try (Game game = Game.dedicated(dir)) {
            String said = untilItStops(game, 200);
            assertTrue(said.contains("HINDSIGHT DOWNLOAD PASS"), said);
        }
    }
}
