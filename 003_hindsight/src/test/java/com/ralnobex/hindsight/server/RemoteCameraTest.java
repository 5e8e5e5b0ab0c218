/*
 * Drives the /hindsight camera command through a started Game and checks where Tester ends up, the
 * game mode set during the trip and after it, and the note file under world/camera that holds the
 * way home. A trip is "camera at" followed by "camera back", and the note named by Tester's UUID
 * lies on disk between the two. If the game is closed mid-trip, the note stays until the next
 * join. Settings written with Game.settings before Game.start turn the camera off or cap its
 * distance.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1934;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteCameraTest {

    /**
     * Looked up by name on every call rather than kept, so it still finds Tester in a game started
     * again after a restart.
     */
    private static class_3222 tester(Game game) {
        return game.server().method_3760().method_14566("Tester");
    }

    private static Path note(Game game) {
        // The note's path is world/camera/<Tester's UUID>.json. "camera at" writes it and "camera
        // back" deletes it.
        return game.world().resolve("camera").resolve(tester(game).method_5667() + ".json");
    }

    private static void assertAt(class_3222 p, double x, double y, double z) {
        // The three coordinates are compared as one string so that a failure shows all of them
        // together. The int arguments widen to double, so 300 is written 300.0 on both sides.
        assertEquals(x + " " + y + " " + z, p.method_23317() + " " + p.method_23318() + " " + p.method_23321());
    }

    @Test
    void theCameraGoesThereAndComesBack(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // Sets the position 3 -60 4 with the angles 10 and 5, and survival mode, so the trip
            // has something to restore.
            game.run("tp 3 -60 4 10 5", "/gamemode survival");
            String out = game.run("/hindsight camera at 300 -40 300 45 20");
            assertTrue(out.contains("Camera at 300 -40 300."), out);
            class_3222 p = tester(game);
            assertAt(p, 300, -40, 300);
            assertEquals(45f, p.method_36454());
            assertEquals(20f, p.method_36455());
            // While the camera is out the mode is field_9219, whatever mode Tester held before.
            assertEquals(class_1934.field_9219, p.field_13974.method_14257());
            // The note stores the mode held before the trip, by name.
            assertTrue(Files.readString(note(game)).contains("\"gameMode\":\"survival\""), "the way home is written down");
            out = game.run("/hindsight camera back");
            assertTrue(out.contains("Back where you were."), out);
            // Back restores the position and the first angle from before the trip, shows the mode
            // as field_9215 and deletes the note.
            assertAt(p, 3.0, -60.0, 4.0);
            assertEquals(10f, p.method_36454());
            assertEquals(class_1934.field_9215, p.field_13974.method_14257());
            assertFalse(Files.exists(note(game)));
            // A second trip, facing as Tester faces.
            game.run("/hindsight camera at 100 -50 100");
            assertAt(p, 100, -50, 100);
            // No angles were given, so the yaw stays at 10, the value restored by the last return.
            assertEquals(10f, p.method_36454());
            game.run("/hindsight camera back");
            assertAt(p, 3.0, -60.0, 4.0);
        }
    }

    @Test
    void onlyThoseAllowedSendTheCamera(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("join Bo");
            // Bo is not an operator, so the command changes nothing: Bo's mode stays field_9220
            // and no SCamera payload is logged.
            String out = game.run("as Bo /hindsight camera at 100 -50 100");
            assertEquals(class_1934.field_9220, game.server().method_3760().method_14566("Bo").field_13974.method_14257(), out);
            assertFalse(game.log().contains("SCamera"), "a non-operator's camera never goes");
        }
        // The settings are rewritten before the second start. With the camera off, even Tester,
        // who may otherwise use it, is refused.
        Game.settings(dir, "allowCamera=false\n");
        try (Game game = Game.start(dir)) {
            String out = game.run("/hindsight camera at 100 -50 100");
            assertTrue(out.contains("The camera is turned off on this server"), out);
            assertEquals(class_1934.field_9220, tester(game).field_13974.method_14257());
        }
    }

    @Test
    void theCameraIsKeptWithinTheDistanceLimit(@TempDir Path dir) throws Exception {
        // With a limit of 10 and the camera point at x 100, a teleport to x 150 is pulled back to
        // 109.5. A teleport to x 105 lies inside the limit and is kept as asked.
        Game.settings(dir, "cameraMaxDistance=10\n");
        try (Game game = Game.start(dir)) {
            game.run("/hindsight camera at 100 -50 100", "tp 150 -50 100");
            assertAt(tester(game), 109.5, -50.0, 100.0);
            game.run("tp 105 -50 100");
            assertAt(tester(game), 105.0, -50.0, 100.0);
        }
    }

    @Test
    void theWayHomeIsKeptUntilTheNextJoin(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The game is closed mid-trip, which leaves the note on disk.
            game.run("tp 3 -60 4", "/gamemode survival", "/hindsight camera at 300 -40 300");
            assertTrue(Files.exists(note(game)));
        }
        try (Game game = Game.start(dir)) {
            // Tester joins at the spawn in creative; the note puts him back as he was.
            game.run("tick 12");
            assertAt(tester(game), 3.0, -60.0, 4.0);
            assertEquals(class_1934.field_9215, tester(game).field_13974.method_14257());
            assertFalse(Files.exists(note(game)));
        }
    }
}
