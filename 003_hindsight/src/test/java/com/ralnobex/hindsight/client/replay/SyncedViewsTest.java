package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncedViewsTest {
    @TempDir
    static Path dir;
    /** Tester's own recordings: of the session Alex was in, and of the start after. */
    static String mine, later;

    /**
     * On a dedicated server that records sessions, Alex joins and Tester builds for three seconds;
     * at the next start Tester downloads Alex's recording of it.
     */
    @BeforeAll
    static void recordTogether() throws Exception {
        Game.settings(dir, "recordSessions=true\n");
        try (Game game = Game.dedicated(dir)) {
            game.run("join Alex", "place 1 -60 1 minecraft:stone", "tick 20");
            Thread.sleep(3000);
            game.run("place 2 -60 1 minecraft:stone", "as Alex tp 3 -60 3", "tick 20");
        }
        mine = replays().getFirst();
        try (Game game = Game.dedicated(dir)) {
            assertTrue(game.run("/hindsight recordings 1").contains("Recording saved to your replays: Alex-"));
        }
        later = replays().stream().filter(f -> !f.equals(mine) && !f.startsWith("Alex-")).findFirst().orElseThrow();
    }

    private static List<String> replays() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("hindsight/replays"))) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".hsr")).map(f -> f.replace(".hsr", "")).toList();
        }
    }

    @BeforeEach
    void emptyQueue() {
        ExportQueue.jobs().clear();
    }

    private static String watch(Game game, String recording) throws Exception {
        game.run("click " + recording, "click Watch", "tick 10", "key key.tghindsight.timelapse", "click Pause");
        return game.run("click Other views", "screen");
    }

    @Test
    void anotherRecordingOfTheMomentIsWatchedAndEveryViewQueued() throws Exception {
        try (Game game = Game.dedicated(dir)) {
            game.run("leave", "click Replays");
            // Nobody else was there at the start that downloaded Alex's recording.
            String recent = watch(game, later);
            assertTrue(recent.contains("[text] No other recordings cover this moment."), recent);
            game.run("click Done", "click Leave replay", "tick 10");
            String views = watch(game, mine);
            assertTrue(views.contains("[widget] class_4185 \"Watch as Alex (at 0:0"), views);
            game.run("click Watch as Alex", "tick 10");
            assertTrue(ReplayViewer.current().file.getFileName().toString().startsWith("Alex-"));
            game.run("key key.tghindsight.timelapse", "click Pause");
            String theirs = game.run("click Other views", "screen");
            assertTrue(theirs.contains("\"Watch as Tester (at 0:0"), theirs);
            // This clip, Tester's of the same moment, and the sessions of the later starts that
            // fall in the next 30 seconds.
            String status = game.run("click Queue every view", "screen");
            List<Path> queued = ExportQueue.jobs().stream().map(ExportQueue.Job::replay).toList();
            assertTrue(status.contains("[text] Queued " + queued.size() + " views (" + queued.size() + " in the queue)."), status);
            assertEquals(ReplayViewer.current().file, queued.getFirst());
            assertTrue(queued.contains(dir.resolve("hindsight/replays/" + mine + ".hsr")), queued.toString());
            assertTrue(ExportQueue.jobs().stream().allMatch(ExportQueue.Job::pov));
        }
    }

    @Test
    void aHighlightReelOfEveryonesViewsIsExported() throws Exception {
        // Small and few frames, so the export is quick (the settings file is read once a run).
        ClientConfig.exportSize = ExportSettings.Size.SMALL;
        ClientConfig.exportFps = 10;
        try (Game game = Game.dedicated(dir)) {
            game.run("leave", "click Replays");
            watch(game, mine);
            // No markers yet, so there is nothing to pick.
            String none = game.run("click Done", "click Highlights", "screen");
            assertTrue(none.contains("[text] No highlights yet: add markers to the"), none);
            assertTrue(none.contains("\"Through the player's eyes\" (inactive)"), none);
            String reel = game.run("click Cancel", "click Add marker", "click Highlights", "screen");
            assertTrue(reel.contains("\"Through everyone's eyes (1 more recordings)\""), reel);
            game.run("click Through everyone's eyes");
            assertEquals(List.of(mine + " - Highlights", "Alex Highlights"),
                    ExportQueue.jobs().stream().map(j -> j.label().replaceAll(" \\(.*", "")).toList());
            for (int i = 0; i < 30 && ExportQueue.running(); i++) game.run("tick 20");
            try (Stream<Path> files = Files.list(dir.resolve("hindsight/exports"))) {
                assertEquals(2, files.filter(f -> f.toString().endsWith(".mp4")).count());
            }
        }
    }
}
