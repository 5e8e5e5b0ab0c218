/*
 * Drives a started game through its export queue from start to finish. Exports are added from the
 * editor's export settings, checked and pruned on the queue screen, then run from the replay list
 * or from the editor. Each test starts with small, silent 12 fps exports. Afterwards the JVM-wide
 * ClientConfig export settings are put back, the queue is stopped and its jobs are cleared, so no
 * queued job carries into the next test. Results are read from the screen dump text, from the
 * count of files in the exports folder and from ExportQueue.jobs().
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportQueueTest {

    @BeforeEach
    void small() {
        // These static settings must be in place before any job is queued; each queued row then
        // reads 480x270 12fps.
        ClientConfig.exportSize = ExportSettings.Size.SMALL;
        ClientConfig.exportFps = 12;
        ClientConfig.exportSound = false;
    }

    @AfterEach
    void back() {
        // The queue is stopped and then emptied, so a test that fails midway leaves neither a
        // running export nor leftover jobs behind.
        ExportQueue.stop();
        ExportQueue.jobs().clear();
        ClientConfig.exportSize = ExportSettings.Size.WINDOW;
        ClientConfig.exportFps = 60;
        // Format is put back as well, because the first test cycles it to webm and the second to
        // png.
        ClientConfig.exportFormat = ExportSettings.Format.MP4;
        ClientConfig.exportSound = true;
    }

    @Test
    void twoExportsAreQueuedInTheEditorOneRemovedOnTheQueueScreenAndTheOtherMadeFromTheList(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ReplayExportTest.editor(game);
            ReplayExportTest.path(game);
            // Two jobs are added: the first in the default MP4 format, the second after one Format
            // click, which the queue screen shows as webm.
            game.run("click Export settings", "click Add to queue", "click Format", "click Add to queue");
            String screen = game.run("click Queue (2)", "screen");
            // Both rows are listed as inactive before the queue starts; each label carries the job
            // number, length, size, fps and format.
            assertTrue(screen.contains("#1 (0:01)  480x270 12fps mp4\" (inactive)") && screen.contains("#2 (0:01)  480x270 12fps webm\" (inactive)"), screen);
            // The first x removes row #1 only, and row #2 keeps its number rather than being
            // renumbered.
            screen = game.run("click x", "screen");
            assertFalse(screen.contains("#1 (0:01)"));
            assertTrue(screen.contains("#2 (0:01)  480x270 12fps webm"));
            // Closing both screens and leaving the replay returns to the replay list, whose queue
            // button then counts the one job left.
            game.run("click Done", "click Done", "click Leave replay", "tick");
            assertInstanceOf(ReplayListScreen.class, game.client().field_1755);
            // From the list: the queue opens the replay, lets it settle and exports it.
            game.run("click Queue (1)", "click Start", "tick 80");
            // Only the webm job was made; the removed mp4 job left no file.
            assertEquals(1, files(dir.resolve("hindsight/exports"), ".webm"));
            assertEquals(0, files(dir.resolve("hindsight/exports"), ".mp4"));
            // With the queue empty there is nothing to start.
            game.run("key key.tghindsight.timelapse", "tick", "click Leave replay", "tick");
            // Start is inactive when the queue holds no job.
            assertTrue(game.run("click Queue (0)", "screen").contains("[widget] class_4185 \"Start\" (inactive)"));
        }
    }

    /**
     * Counts the entries directly in the folder whose path ends with the suffix;
     * try-with-resources closes the directory stream.
     */
    static long files(Path folder, String end) throws Exception {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(f -> f.toString().endsWith(end)).count();
        }
    }

    @Test
    void queuedShotsRunInTheirOrderWithoutTheRemovedOneAndEscapeStopsTheQueueKeepingTheRest(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ReplayExportTest.editor(game);
            // Without a path there is nothing to queue.
            assertTrue(game.now("click Export settings", "click Add to queue", "screen", "click Done").contains("\"Queue (0)\""));
            ReplayExportTest.path(game);
            // MP4, GIF and PNG frames, the GIF taken out again (the middle row's x).
            game.run("click Export settings", "click Add to queue", "click Format", "click Format", "click Format", "click Add to queue",
                    "click Format", "click Format", "click Format", "click Add to queue", "click Queue (3)", "click 587 62");
            String screen = game.run("screen");
            // Three Format clicks step MP4 to GIF and three more step GIF to PNG. (?s) lets .*
            // span the dump's newlines, so the pattern requires the #1 mp4 row before the #3 png
            // row and no gif row anywhere.
            assertTrue(screen.matches("(?s).*#1 \\(0:01\\)  480x270 12fps mp4.*#3 \\(0:01\\)  480x270 12fps png.*") && !screen.contains("gif"), screen);
            // The first is made first; Escape during the next stops the queue, which keeps it.
            game.run("click Start");
            // Ticks at most 400 times, until the first job has left the queue and the next export
            // has written two frames, so Escape lands during the second job and not between jobs.
            for (int i = 0; i < 400 && (ExportQueue.jobs().size() > 1 || VideoExporter.frames() < 2); i++) game.now("tick");
            assertEquals(1, files(dir.resolve("hindsight/exports"), ".mp4"));
            // Escape ends the running export and the queue together; the interrupted job stays
            // queued.
            game.now("press Escape");
            assertTrue(game.run("tick 3", "screen").contains("[text] Export queue stopped; 1 left in it."));
            assertEquals(1, ExportQueue.jobs().size());
            // The one job left is #3, the interrupted one, not a new or reordered entry.
            assertTrue(ExportQueue.jobs().getFirst().label().contains("#3"));
        }
    }
}
