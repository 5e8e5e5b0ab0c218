/*
 * Cuts part of a replay into a new file and copies a replay to other formats. It does this first
 * through the File screen in a running game, then through ReplayTrim.write on a hand-built
 * recording. The hand-built recording gives fixed record times, fixed metadata and one extra
 * archive entry. The records helper lists a file's contents as phase:time:first byte, so the
 * expected lists show which records were carried in, shifted or dropped.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Recording;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayFileTest {

    @Test
    void aPartIsSavedAsANewReplayAndTheReplayCopiedForOtherMods(@TempDir Path dir) throws Exception {
        Path replays = dir.resolve("hindsight/replays");
        try (Game game = Game.start(dir)) {
            // Three block placements 1.5 s apart make a session over three seconds long, leaving
            // room for a part of at least one second.
            game.run("place 1 -60 3 minecraft:oak_planks");
            Thread.sleep(1500);
            game.run("place 2 -60 3 minecraft:oak_planks");
            Thread.sleep(1500);
            game.run("place 3 -60 3 minecraft:oak_planks", "leave");
            // The stamp is the first replay file's name without .hsr; it is used to click the
            // file's row and to build the output names.
            String stamp = ReplayListTest.files(replays).getFirst().replace(".hsr", "");
            game.run("click Replays", "click " + stamp, "click Watch", "tick 10");
            game.run("key key.tghindsight.timelapse");
            game.run("click File");
            assertInstanceOf(ReplayFileScreen.class, game.client().field_1755);
            // A part shorter than a second is refused.
            game.run("click Start here", "tick 2", "click End here", "click Save this part");
            assertTrue(game.run("screen").contains("[text] The part to keep must be at least a second long."));
            // Thirty more ticks, 1.5 s, make the part long enough to be accepted.
            game.run("tick 30", "click End here");
            String range = game.run("screen").lines().filter(l -> l.startsWith("[text] Keep ")).findFirst().orElseThrow();
            game.run("click Save this part");
            // "Keep 0:00 to 0:02 (now at 0:02)" names the new file "... (0.00-0.02).hsr".
            String[] times = range.substring("[text] Keep ".length()).split(" ");
            Path part = replays.resolve(stamp + " (" + times[0].replace(':', '.') + "-" + times[2].replace(':', '.') + ").hsr");
            ReplayListTest.await(game, part);
            try (Recording r = Recording.open(part)) {
                // The length is checked within bounds rather than exactly: at least a second and
                // under 2.5 s.
                assertTrue(r.duration >= 1000 && r.duration < 2500, "the part's length " + r.duration);
            }
            List<String> names = ReplayListTest.names(part);
            assertEquals(List.of("phase 0", "phase 1", "login"), names.subList(0, 3), "the part opens with the state at its start");
            game.run("click To Flashback");
            // The Flashback copy is written in the background, hence the wait; the ReplayMod copy
            // is checked at once.
            ReplayListTest.await(game, dir.resolve("flashback/replays/" + stamp + ".zip"));
            game.run("click To ReplayMod");
            assertTrue(Files.exists(dir.resolve("replay_recordings/" + stamp + ".mcpr")));
        }
    }

    /** Records at these times: login and configuration, then play ones, with a snapshot at 1500. */
    private static Path recording(Path dir) throws IOException {
        // Records are written to a raw stream first, and Hsr.write then packs that stream together
        // with the metadata and a DIMENSIONS entry into a.hsr. Each record's single byte serves as
        // its tag in the records list.
        Path stream = dir.resolve("stream.bin");
        try (Hsr.Writer w = new Hsr.Writer(stream)) {
            w.write(Hsr.LOGIN, 0, new byte[]{1}, 0, 1);
            w.write(Hsr.CONFIGURATION, 10, new byte[]{2}, 0, 1);
            w.write(Hsr.PLAY, 100, new byte[]{3}, 0, 1);
            w.write(Hsr.SNAPSHOT, 1500, new byte[]{4}, 0, 1);
            w.write(Hsr.PLAY, 2000, new byte[]{5}, 0, 1);
            w.write(Hsr.PLAY, 5000, new byte[]{6}, 0, 1);
        }
        Hsr.Meta meta = new Hsr.Meta();
        meta.date = 1_000_000;
        meta.start = 2500;
        meta.duration = 5000;
        Path file = dir.resolve("a.hsr");
        Hsr.write(file, meta, stream, Map.of(Hsr.DIMENSIONS, new byte[]{9}));
        return file;
    }

    private static List<String> records(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        try (Recording r = Recording.open(file); Recording.Packets p = r.records()) {
            // Each record becomes phase:time:first byte; for example, the play record at 2000 with
            // byte 5 reads "2:2000:5".
            for (Recording.Packet x; (x = p.next()) != null; ) out.add(x.phase() + ":" + x.time() + ":" + x.data()[0]);
        }
        return out;
    }

    @Test
    void trimmingCarriesTheStartAndShiftsWhatIsKept(@TempDir Path dir) throws IOException {
        Path source = recording(dir);
        CameraPath path = new CameraPath();
        // Time keys map video 0 to replay 500 and video 1000 to replay 2000; only the second lies
        // inside the cut.
        path.putTime(0, 500);
        path.putTime(1000, 2000);
        CameraPath.Timelines timelines = new CameraPath.Timelines();
        timelines.paths.put("", path);
        // Markers sit at 500 and 2500; only b, inside 1000 to 3000, should survive, moved to 1500.
        List<Markers.Marker> markers = List.of(new Markers.Marker(500, "a", 0, 0, 0, 0, 0, 0),
                new Markers.Marker(2500, "b", 0, 0, 0, 0, 0, 0));

        // From 1000 to 3000, with the state at 1000 carried in (the viewer had read three records).
        Path part = dir.resolve("part.hsr");
        // Trim from 1000 to 3000. Login and configuration come first at time 0, then the carried
        // state byte 7 at 0, and the three source records already read are skipped. The snapshot
        // at 1500 becomes 500, the play record at 2000 becomes 1000, and the one at 5000 lies past
        // the end.
        ReplayTrim.write(source, part, List.of(new byte[]{7}), 3, 1000, 3000, timelines, markers);
        assertEquals(List.of("0:0:1", "1:0:2", "2:0:7", "3:500:4", "2:1000:5"), records(part));
        try (Recording r = Recording.open(part); Hsr.Archive a = new Hsr.Archive(part)) {
            // Worked: duration 3000 − 1000 = 2000; date 1_000_000 + 1000; start 2500 − 1000 =
            // 1500; the time key at replay 2000 becomes 1000; the DIMENSIONS entry is copied
            // unchanged.
            assertEquals(2000, r.duration);
            assertEquals(1_001_000, r.date);
            assertEquals(1500, r.start);
            assertEquals(List.of(new Markers.Marker(1500, "b", 0, 0, 0, 0, 0, 0)), r.markers());
            assertEquals(List.of(1000), r.timelines().current().time.stream().map(k -> k.replay).toList());
            assertEquals(9, a.entry(Hsr.DIMENSIONS)[0]);
        }

        // From the start nothing is carried and the records keep their times.
        Path head = dir.resolve("head.hsr");
        // With no carried state and a skip count of 0 from time 0, every record up to 2000 keeps
        // its time and the one at 5000 is dropped.
        ReplayTrim.write(source, head, null, 0, 0, 2000, new CameraPath.Timelines(), List.of());
        assertEquals(List.of("0:0:1", "1:10:2", "2:100:3", "3:1500:4", "2:2000:5"), records(head));
    }
}
