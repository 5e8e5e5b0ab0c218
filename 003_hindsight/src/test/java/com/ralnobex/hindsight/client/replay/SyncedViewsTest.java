/*
 * Checks finding and exporting other players' recordings of the same moment, and the planning of
 * highlight reels. All tests share one static temp folder that recordTogether fills once. First a
 * dedicated server records sessions while a second player joins and the local one builds; then a
 * second start downloads the other player's recording. mine and later name the local recordings of
 * the two starts. The tests watch these through the replay screens and read ExportQueue's static
 * job list, cleared before each. The last two write altered copies of mine into a fresh folder, to
 * match recordings by server, world, players and time and to trace HighlightReel's clip
 * arithmetic.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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
        // Turns session recording on for both dedicated starts below.
        Game.settings(dir, "recordSessions=true\n");
        try (Game game = Game.dedicated(dir)) {
            game.run("join Alex", "place 1 -60 1 minecraft:stone", "tick 20");
            // Three seconds of wall time between the two placements, so the session has some
            // length.
            Thread.sleep(3000);
            game.run("place 2 -60 1 minecraft:stone", "as Alex tp 3 -60 3", "tick 20");
        }
        // Only the first start's recording exists yet, so the first name is it.
        mine = replays().getFirst();
        try (Game game = Game.dedicated(dir)) {
            // The download is saved to the local replays under a name that begins with the other
            // player's name.
            assertTrue(game.run("/hindsight recordings 1").contains("Recording saved to your replays: Alex-"));
        }
        // Three files now: the first start's, the download, and the second start's own session,
        // picked out by excluding the other two.
        later = replays().stream().filter(f -> !f.equals(mine) && !f.startsWith("Alex-")).findFirst().orElseThrow();
    }

    private static List<String> replays() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("hindsight/replays"))) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".hsr")).map(f -> f.replace(".hsr", "")).toList();
        }
    }

    @BeforeEach
    void emptyQueue() {
        // The job list is static and outlives a game, so jobs left by one test would change
        // another's counts.
        ExportQueue.jobs().clear();
    }

    private static String watch(Game game, String recording) throws Exception {
        // Opens the timelapse editor and pauses, since Other views is reached from there.
        game.run("click " + recording, "click Watch", "tick 10", "key key.tghindsight.timelapse", "click Pause");
        return game.run("click Other views", "screen");
    }

    @Test
    void anotherRecordingOfTheMomentIsWatchedAndEveryViewQueued() throws Exception {
        try (Game game = Game.dedicated(dir)) {
            game.run("leave", "click Replays");
            // Nobody else was there at the start that downloaded Alex's recording.
            String recent = watch(game, later);
            // Only the local player was on the second start, so nothing else covers its moments.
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
            // Both counts are the same number because the queue started empty.
            assertTrue(status.contains("[text] Queued " + queued.size() + " views (" + queued.size() + " in the queue)."), status);
            // The recording being watched is queued first, ahead of the other views.
            assertEquals(ReplayViewer.current().file, queued.getFirst());
            assertTrue(queued.contains(dir.resolve("hindsight/replays/" + mine + ".hsr")), queued.toString());
            // Every queued job exports through the player's eyes.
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
            // With no markers the reel has nothing to pick, and the first-person option is shown
            // inactive.
            assertTrue(none.contains("[text] No highlights yet: add markers to the"), none);
            assertTrue(none.contains("\"Through the player's eyes\" (inactive)"), none);
            String reel = game.run("click Cancel", "click Add marker", "click Highlights", "screen");
            // After one marker the reel can also draw on the other player's recording, counted as
            // one more.
            assertTrue(reel.contains("\"Through everyone's eyes (1 more recordings)\""), reel);
            game.run("click Through everyone's eyes");
            // One job per recording, compared without the part in brackets.
            assertEquals(List.of(mine + " - Highlights", "Alex Highlights"),
                    ExportQueue.jobs().stream().map(j -> j.label().replaceAll(" \\(.*", "")).toList());
            // Waits at most 30 rounds of 20 ticks for the queue to finish.
            for (int i = 0; i < 30 && ExportQueue.running(); i++) game.run("tick 20");
            try (Stream<Path> files = Files.list(dir.resolve("hindsight/exports"))) {
                // One mp4 per queued job.
                assertEquals(2, files.filter(f -> f.toString().endsWith(".mp4")).count());
            }
        }
    }

    /** A copy of Tester's recording in another game's replays, its details changed. */
    private static void copy(Path game, String name, Consumer<Hsr.Meta> change) throws Exception {
        Path file = game.resolve("hindsight/replays/" + name + ".hsr");
        Files.createDirectories(file.getParent());
        Files.copy(dir.resolve("hindsight/replays/" + mine + ".hsr"), file);
        Hsr.Meta meta;
        // The archive is closed before update rewrites the file.
        try (Hsr.Archive archive = new Hsr.Archive(file)) {
            meta = archive.meta;
        }
        // Long ago, so the sessions of the test's own start are no match.
        meta.date = 1_000_000_000_000L;
        change.accept(meta);
        // Only the META entry is replaced, with the changed details as UTF-8 JSON.
        Hsr.update(file, Map.of(Hsr.META, meta.toJson().getBytes(StandardCharsets.UTF_8)));
    }

    private static ReplayViewer watchCopy(Game game, String name) throws Exception {
        game.run("leave", "click Replays", "click " + name, "click Watch", "tick 10");
        return ReplayViewer.current();
    }

    @Test
    void otherRecordingsMatchOnTheSameWorldAndMomentByAnotherPlayer(@TempDir Path other) throws Exception {
        // The date every copy is measured from, here called D; the watched copy starts at D and
        // runs 60 s, so the moment 20 s in is D + 20 000.
        long date = 1_000_000_000_000L;
        copy(other, "mine", m -> m.duration = 60_000);
        // Ends just as the moment 20 s in comes, on the same server written with its port.
        copy(other, "touching", m -> { m.recordedBy = "Alex"; m.recordedById = "a"; m.date = date + 10_000; m.duration = 10_000;
            m.server = "127.0.0.1:25565"; m.world = "elsewhere"; m.players = List.of(); });
        // Ends at D − 20 000 + 39 999 = D + 19 999, one millisecond short of the moment, so it is
        // left out.
        copy(other, "ended", m -> { m.recordedBy = "Bo"; m.recordedById = "b"; m.date = date - 20_000; m.duration = 39_999; });
        // Another server, another world and only c among the players, so it does not match.
        copy(other, "otherServer", m -> { m.recordedBy = "Cy"; m.recordedById = "c"; m.server = "example.net"; m.world = "elsewhere"; m.players = List.of("c"); });
        // No server, but Tester was among its players.
        copy(other, "sharedPlayer", m -> { m.recordedBy = "Di"; m.recordedById = "d"; m.server = null; m.world = "elsewhere"; m.duration = 60_000; });
        // Same recorder id as the watched copy, so it is not another player's view and is left
        // out.
        copy(other, "sameRecorder", m -> m.date = date + 5_000);
        // Without the recorder's id, the same start and length are taken for a copy of this one.
        copy(other, "copied", m -> { m.recordedBy = "Ed"; m.recordedById = null; m.duration = 60_500; });
        try (Game game = Game.start(other)) {
            ReplayViewer viewer = watchCopy(game, "mine");
            // Each match reads as its recorder and the time into that recording.
            assertEquals(List.of("Alex at 10000", "Di at 20000"), SyncedViews.find(viewer, 20_000, 20_000).stream()
                    .map(v -> v.who() + " at " + v.at()).toList());
        }
    }

    private static Markers.Marker marker(int time, String name) {
        // Only time and name matter here; the six other fields are zero.
        return new Markers.Marker(time, name, 0, 0, 0, 0, 0, 0);
    }

    private static List<String> clips(HighlightReel.Plan plan) {
        // Each clip is written as its start and end in ms.
        return plan.clips().stream().map(c -> c[0] + "-" + c[1]).toList();
    }

    @Test
    void theReelPadsMarkedMomentsMergesCloseOnesAndKeepsToItsLength(@TempDir Path other) throws Exception {
        copy(other, "long", m -> m.duration = 200_000);
        try (Game game = Game.start(other)) {
            ReplayViewer viewer = watchCopy(game, "long");
            // Drops the markers that came with the copied file so only the ones below count.
            viewer.markers.clear();
            // Two close together, one alone, one at the end, one past it, and a cut marker.
            for (int time : new int[]{1_000, 4_500, 20_000, 199_000, 250_000}) viewer.markers.add(marker(time, "m"));
            viewer.markers.add(marker(50_000, Markers.START_CUT));
            HighlightReel.Plan plan = HighlightReel.plan(viewer);
            // The lone marker gives 16 000–22 500, so a marker is padded 4 000 before and 2 500
            // after. 1 000 and 4 500 become 0–3 500 and 500–7 000, which merge into 0–7 000. 199
            // 000 is cut at the 200 000 end. 250 000 is past the end, and the cut marker gives no
            // clip.
            assertEquals(List.of("0-7000", "16000-22500", "195000-200000"), clips(plan));
            // 7 000 + 6 500 + 5 000 = 18 500.
            assertEquals(18_500, plan.totalMs());
            // On a clock 17 s behind and 100 s long, only the middle clip is left, cut at 0.
            HighlightReel.Plan shifted = HighlightReel.shift(plan, -17_000, 100_000);
            // Moved back 17 000, the first clip falls before 0 and the last past 100 000; the
            // middle one, −1 000 to 5 500, is cut to 0–5 500.
            assertEquals(List.of("0-5500"), clips(shifted));
            assertEquals(5_500, shifted.totalMs());
            // A marker every 8 s runs into one clip, which still keeps to the reel's length.
            viewer.markers.clear();
            // 24 markers from 10 000 to 194 000, 8 000 apart.
            for (int time = 10_000; time < 200_000; time += 8_000) viewer.markers.add(marker(time, "m"));
            // The total stays within MAX_MS however many markers there are.
            assertTrue(HighlightReel.plan(viewer).totalMs() <= HighlightReel.MAX_MS, clips(HighlightReel.plan(viewer)).toString());
        }
    }
}
