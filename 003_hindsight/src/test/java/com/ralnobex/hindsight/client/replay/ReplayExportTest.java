/*
 * Exports a keyed camera path from the replay editor in several formats and checks the files
 * written, the preset store, and the rules that refuse an export. Each game test records a session
 * through ReplayWatchTest.record, opens it in the editor with editor, and keys a one-second path
 * with path. Exports land under hindsight/exports, either as single files or as folders of PNG
 * frames. Setup shrinks size and frame rate so exports finish quickly. Teardown restores the
 * static ClientConfig and VideoExporter values, because these statics outlive one test and would
 * otherwise carry into the next.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class ReplayExportTest {

    @BeforeEach
    void small() {
        ClientConfig.exportSize = ExportSettings.Size.SMALL;
        ClientConfig.exportFps = 12;
        ClientConfig.exportSound = false;
    }

    @AfterEach
    void back() {
        // Restores every value a test may change, including exportFormat and forceBuiltIn, which
        // only some tests set.
        ClientConfig.exportSize = ExportSettings.Size.WINDOW;
        ClientConfig.exportFps = 60;
        ClientConfig.exportFormat = ExportSettings.Format.MP4;
        ClientConfig.exportSound = true;
        VideoExporter.forceBuiltIn = false;
    }

    /** A recorded session watched in the editor. */
    static void editor(Game game) throws Exception {
        Path file = ReplayWatchTest.record(game);
        // The list row is clicked by the file name without .hsr; ten ticks let the replay load
        // before the timelapse key opens the editor.
        game.run("click Replays", "click " + file.getFileName().toString().replace(".hsr", ""), "click Watch", "tick 10");
        game.run("key key.tghindsight.timelapse", "tick");
    }

    /** A camera path a second long, keyed in the editor as the replay plays. */
    static void path(Game game) {
        // Two keys 20 ticks apart, which at 50 ms a tick is the one-second length that the frame
        // counts below rely on.
        game.now("click Add key", "tick 20", "click Add key");
    }

    /**
     * Counts only the entries directly in the folder whose names end as given; subfolders are not
     * searched.
     */
    private static long files(Path folder, String end) throws Exception {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(f -> f.toString().endsWith(end)).count();
        }
    }

    /**
     * Returns the first subfolder Files.list yields. When several exist that order is not fixed,
     * so tests that make a second folder find it by excluding the first.
     */
    private static Path folder(Path exports) throws Exception {
        try (Stream<Path> s = Files.list(exports)) {
            return s.filter(Files::isDirectory).findFirst().orElseThrow();
        }
    }

    @Test
    void aCameraPathIsExportedAsMp4ByFfmpegAndTheBuiltInEncoderAsPngFramesAndAGifAndStopped(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            editor(game);
            path(game);
            Path exports = dir.resolve("hindsight/exports");
            // Fifty ticks give the export time to finish before the screen text and the file count
            // are read.
            game.run("click Export", "tick 50");
            assertTrue(game.run("screen").contains("[text] Export saved: hindsight/exports/"));
            assertEquals(1, files(exports, ".mp4"));
            // WebM without FFmpeg: PNG frames instead. A second at 12 fps: frames at 0, 83 ... 1000 ms, 13 of them.
            VideoExporter.forceBuiltIn = true;
            // ClientConfig keeps the format between exports, so each Format click moves on from
            // wherever the previous export left it.
            game.run("key key.tghindsight.timelapse", "tick", "click Export settings", "click Format", "click Export", "tick 50");
            // There is no .webm file, only a folder of PNG frames, which shows the fallback used
            // when the built-in encoder is forced.
            assertEquals(0, files(exports, ".webm"));
            assertEquals(13, files(folder(exports), ".png"));
            // The built-in encoder writes the MP4 (one of its own: names go by the second).
            Thread.sleep(1000);
            game.run("key key.tghindsight.timelapse", "tick", "click Export settings", "click Format", "click Format", "click Format", "click Export", "tick 50");
            // Two .mp4 files now exist: the earlier one from FFmpeg and this one from the built-in
            // encoder.
            assertEquals(2, files(exports, ".mp4"));
            // A GIF, made by FFmpeg.
            VideoExporter.forceBuiltIn = false;
            game.run("key key.tghindsight.timelapse", "tick", "click Export settings", "click Format", "click Format", "click Format", "click Export", "tick 50");
            assertTrue(game.run("screen").contains("[text] GIF saved: hindsight/exports/"));
            try (Stream<Path> s = Files.list(exports)) {
                // The file is read as ISO-8859-1 so that each byte maps to one char, and the
                // GIF89a header can be matched as text.
                assertTrue(Files.readString(s.filter(f -> f.toString().endsWith(".gif")).findFirst().orElseThrow(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("GIF89a"));
            }
            // Escape stops an export: the pause menu it opens is closed, and the frames made are kept
            // (in a folder of its own: names go by the second).
            Path first = folder(exports);
            Thread.sleep(1000);
            // Escape is pressed 33 ticks into the export, so only part of the frames have been
            // written; 3 is the count this timing leaves.
            game.now("key key.tghindsight.timelapse", "tick", "click Export settings", "click Format", "click Format", "click Format", "click Export", "tick 33", "press Escape");
            game.run("tick 5");
            assertNull(game.client().field_1755);
            try (Stream<Path> s = Files.list(exports)) {
                Path stopped = s.filter(f -> Files.isDirectory(f) && !f.equals(first)).findFirst().orElseThrow();
                assertEquals(3, files(stopped, ".png"));
            }
        }
    }

    @Test
    void settingsAreChangedOnTheScreenAndKeptAsNamedPresetsPickedAndDeleted(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // Reloads the presets so the list reflects this game's config folder rather than
            // whatever an earlier test left.
            ExportPresets.reload();
            editor(game);
            path(game);
            Path presets = dir.resolve("config/hindsight-presets.json");
            String screen = game.run("click Export settings", "screen");
            assertTrue(screen.contains("[widget] class_4185 \"Preset: Custom\""), screen);
            // An empty name saves nothing and leaves the box open.
            game.run("click Save as preset", "click Save");
            assertInstanceOf(PresetNameScreen.class, game.client().field_1755);
            // Typing Tinyy and then pressing Backspace exercises editing; the name saved is Tiny.
            game.run("click Preset name", "type Tinyy", "press Backspace", "click Save");
            assertInstanceOf(ExportSettingsScreen.class, game.client().field_1755);
            assertTrue(game.run("screen").contains("\"Preset: Tiny\""));
            assertTrue(Files.readString(presets).contains("\"name\": \"Tiny\""));
            // A changed setting is saved at once and the combination is no preset any more.
            assertTrue(game.run("click Frame rate", "screen").contains("\"Preset: Custom\""));
            // One Frame rate click takes the rate from 12 to 24, and the new value is written to
            // hindsight-client.properties at once.
            assertTrue(Files.readString(dir.resolve("config/hindsight-client.properties")).contains("exportFps=24"));
            // Picking goes round the presets: the first starter, then on to Tiny at the end.
            assertTrue(game.run("click Preset", "screen").contains("\"Preset: YouTube 1080p\""));
            assertEquals(ExportSettings.Size.FULL_HD, ClientConfig.exportSize);
            game.run("click Preset", "click Preset", "click Preset", "click Preset");
            assertEquals(ExportSettings.Size.SMALL, ClientConfig.exportSize);
            assertEquals(12, ClientConfig.exportFps);
            // The name box offers the picked preset's name; Escape leaves it, Delete removes it.
            game.run("click Save as preset", "press Escape");
            assertInstanceOf(ExportSettingsScreen.class, game.client().field_1755);
            // The name box opens prefilled with Tiny, the picked preset; Delete there removes it,
            // and the label falls back to Custom.
            assertTrue(game.run("click Save as preset", "screen").contains("text=\"Tiny\""));
            game.run("click Delete");
            assertTrue(game.run("screen").contains("\"Preset: Custom\""));
            assertFalse(Files.readString(presets).contains("Tiny"));
            // An entry that can't be read is skipped, the ones after it stay, and the file is kept aside.
            Files.writeString(presets, "[{\"name\": \"Odd\", \"fps\": \"fast\"}, {\"name\": \"Kept\"}]");
            ExportPresets.reload();
            assertEquals("Kept", ExportPresets.all().getFirst().name());
            assertTrue(Files.readString(dir.resolve("config/hindsight-presets.json.bak")).contains("Odd"));
        }
    }

    @Test
    void anExportHasAFrameForEachStepOfItsRateWithinItsLengthTheReplayRunningAlongAndNeedsAPath(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            editor(game);
            path(game);
            ReplayViewer v = ReplayViewer.current();
            // end is the replay moment of the path's last time key, where the clock should stop
            // once the export finishes.
            int end = v.path().time.getLast().replay;
            // At 7 fps a second has frames at 0, 143 ... 857 and 1000 ms; at 30 fps, 31 frames.
            ClientConfig.exportFormat = ExportSettings.Format.PNG;
            ClientConfig.exportFps = 7;
            // With the PNG format each export is a folder of frames, so counting .png files counts
            // frames.
            game.run("click Export", "tick 50");
            Path exports = dir.resolve("hindsight/exports");
            Path first = folder(exports);
            assertEquals(8, files(first, ".png"));
            // The replay ran with the video, a tick each 50 ms of it, to the path's end.
            assertEquals(end, v.clock(), 50);
            Thread.sleep(1000); // a folder of its own: names go by the second
            ClientConfig.exportFps = 30;
            // At 30 fps there are more frames to draw, so this export waits 80 ticks.
            game.run("key key.tghindsight.timelapse", "tick", "click Export", "tick 80");
            try (Stream<Path> s = Files.list(exports)) {
                assertEquals(31, files(s.filter(f -> Files.isDirectory(f) && !f.equals(first)).findFirst().orElseThrow(), ".png"));
            }
            // At the end of the replay with no path there is nothing to export; one camera key is no path.
            game.run("key key.tghindsight.timelapse", "tick", "click Clear", "click Clear", "click +5s", "tick 2", "click Export");
            assertTrue(game.run("press Escape", "screen").contains("[text] Nothing to export: move back from the end of the replay"));
            // A single key added to an empty path is refused with a prompt to add at least two.
            game.run("key key.tghindsight.timelapse", "tick", "click Add key", "click Export");
            assertTrue(game.run("screen").contains("[text] Add at least two keyframes first."));
            try (Stream<Path> s = Files.list(exports)) {
                // There are still only the two frame folders; neither refused export made one.
                assertEquals(2, s.filter(Files::isDirectory).count());
            }
        }
    }
}
