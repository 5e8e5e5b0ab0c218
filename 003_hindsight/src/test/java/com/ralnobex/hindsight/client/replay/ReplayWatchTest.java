/*
 * Records a short building session in a started game and watches it through the replay list,
 * driving the viewer only by clicks, keys and ticks. record is shared with ReplaySeekTest. It runs
 * the game on the wall clock for two stretches of 1.5 s, waits for the saver thread and returns
 * the saved .hsr file. The watch test checks pause, speed, spectating the recorded player, and
 * jumping to the end and the start. It also checks that a marker and a camera keyframe added while
 * watching are written back when the replay closes.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.Recording;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayWatchTest {

    /** Tester builds for three seconds, the game ticking, and leaves; the session's replay is saved. */
    static Path record(Game game) throws Exception {
        game.run("place 1 -60 3 minecraft:stone");
        // Runs the game loop for 1.5 s of wall time, so the second block lands about 1.5 s into
        // the recording whatever the tick rate.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) game.run();
        game.run("place 2 -60 3 minecraft:stone");
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) game.run();
        game.run("tp 4 -60 4", "leave");
        // Saving runs on its own thread; joining it for at most 10 s makes sure the file is
        // complete before it is listed, and nothing is joined if it has already ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Hindsight replay saver")) t.join(10_000);
        }
        try (var files = Files.list(game.dir.resolve("hindsight/replays"))) {
            // The temp game folder holds only this session's replay, so the first .hsr is it;
            // orElseThrow fails the test if none was saved.
            return files.filter(f -> f.toString().endsWith(".hsr")).findFirst().orElseThrow();
        }
    }

    @Test
    void aSessionIsWatchedWithItsKeysAndBarSpectatedAndItsMarkersAndCameraSavedOnClose(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            Path file = record(game);
            // The list shows a replay by its file name without the extension.
            String name = file.getFileName().toString().replace(".hsr", "");
            game.run("click Replays");
            // Watch with nothing picked does nothing.
            game.run("click Watch");
            assertInstanceOf(ReplayListScreen.class, game.client().field_1755);
            game.run("click " + name, "click Watch", "tick 10");
            ReplayViewer v = ReplayViewer.current();
            assertNotNull(v);
            // Paused, the replay stands still and the bar says so.
            game.now("key key.tghindsight.replay.pause", "tick");
            assertTrue(v.paused());
            int at = v.clock();
            game.now("tick 20");
            assertEquals(at, v.clock());
            // The bar reads the clock, a slash and the duration, followed by Paused.
            assertTrue(game.run("screen").contains("[text] " + ReplayHud.time(at) + " / " + ReplayHud.time(v.duration()) + "  Paused"));
            // Half speed: 20 ticks are half a second of the replay; twice the speed, 5 ticks are as much.
            game.now("key key.tghindsight.replay.slower", "key key.tghindsight.replay.pause", "tick");
            at = v.clock();
            game.now("tick 20");
            // After slower, the pause key resumed play; twenty ticks of 50 ms at 0.5x give 20 × 50
            // × 0.5 = 500 ms.
            assertEquals(at + 500, v.clock());
            assertTrue(game.now("screen").contains("  0.5x"));
            // Two steps faster from 0.5x reach 2x; the two ticks let the change take hold, and 5 ×
            // 50 × 2 = 500 ms.
            game.now("key key.tghindsight.replay.faster", "key key.tghindsight.replay.faster", "tick 2");
            at = v.clock();
            game.now("tick 5");
            assertEquals(at + 500, v.clock());
            // Attacking the recorded player looks through their eyes; sneaking flies free again.
            int recorded = v.recordedPlayerId();
            String shown = game.now("attack " + recorded, "tick", "shown");
            assertTrue(shown.matches("(?s).*\\[console\\] entity " + recorded + " minecraft:player [^\n]*\\(camera\\)\n.*"), shown);
            game.now("hold key.sneak", "tick", "release key.sneak");
            // After sneaking, method_1560 returns field_1724 again rather than the recorded
            // player.
            assertEquals(game.client().field_1724, game.client().method_1560());
            // Forward runs to the end (the replay is short) and pauses there; back goes to the
            // start, rebuilding the world.
            game.now("key key.tghindsight.replay.forward", "tick");
            // Forward stops at the duration and pauses instead of running past it.
            assertEquals(v.duration(), v.clock());
            assertTrue(v.paused());
            assertEquals("minecraft:stone", game.shown(2, -60, 3));
            game.run("key key.tghindsight.replay.back");
            assertEquals(0, v.clock());
            // The second block is gone again, so going back replaced the world rather than only
            // moving the clock.
            assertEquals("minecraft:air", game.shown(2, -60, 3));
            // A marker and a camera keyframe, kept in the file when the replay closes.
            game.run("key key.tghindsight.marker", "key key.tghindsight.timelapse", "tick");
            game.run("click Add key", "click Leave replay", "tick");
            assertInstanceOf(ReplayListScreen.class, game.client().field_1755);
            // Reopened from disk, so the counts come from the saved file and not from the viewer.
            try (Recording r = Recording.open(file)) {
                assertEquals(1, r.markers().size());
                assertEquals(1, r.timelines().current().camera.size());
            }
        }
    }
}
