/*
 * Checks how markers and clips are decided. Highlight words and game events become named markers,
 * each kind waiting its turn; AutoClips.wanted filters clip events by a comma-separated list;
 * ClipSaver.write cuts a recording into a clip. Each test saves the static ClientConfig values it
 * changes and restores them in finally, since they last for the whole JVM. The clip test writes
 * stream.bin and replay.json by hand, so every record's phase and time is known, then reads the
 * clip back through Hsr.Archive.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkerRulesTest {

    @Test
    void wordsMatchAnywhereInAnyCaseAndEachKindWaitsItsTurn(@TempDir Path dir) throws Exception {
        String words = ClientConfig.highlightWords;
        boolean clips = ClientConfig.autoClips;
        // Spaces around the words and upper case are written in to show that both are ignored.
        ClientConfig.highlightWords = " Diamonds ,creeper";
        // Auto clips are off, so deaths and kills only add markers.
        ClientConfig.autoClips = false;
        try (Game game = Game.start(dir)) {
            game.run("join Alex", "join Bo");
            game.run("chat I found DIAMONDS", "as Alex chat nothing to see",
                    // The first word of the list that matches decides, and it was just marked.
                    "as Bo chat creepers near the diamonds", "as Bo chat a creeper right behind you, run to the house now!",
                    // Every victim has a window of its own; your kills share one.
                    "as Alex kill Bo", "as Bo kill Alex", "kill Bo", "kill Alex",
                    // Someone else's advancement is marked with their name.
                    "as Alex advancement Diamonds!");
            // Bo's first line matches Diamonds first, which was just marked, so it is skipped even
            // though creeper also appears. The creeper line is cut off with an ellipsis. Each
            // victim gets its own death marker, while Tester's two kills share one window, so only
            // Killed Bo stays. Alex's plain line is never marked.
            assertEquals(List.of("Chat: \"I found DIAMONDS\"", "Chat: \"a creeper right behind you, run to the \u2026\"",
                    "Bo died", "Alex died", "Killed Bo", "Alex got Diamonds!"),
                    SessionRecorder.active().markersNow().stream().map(Markers.Marker::name).toList());
        } finally {
            ClientConfig.highlightWords = words;
            ClientConfig.autoClips = clips;
        }
    }

    @Test
    void onlyTheChosenEventsMakeClips() {
        String events = ClientConfig.autoClipEvents;
        // The space before Kill and its capital show that list entries are trimmed and compared
        // without case.
        ClientConfig.autoClipEvents = "died, Kill";
        try {
            assertTrue(AutoClips.wanted("died"));
            assertTrue(AutoClips.wanted("kill"));
            assertFalse(AutoClips.wanted("boss"));
            assertFalse(AutoClips.wanted("advancement"));
        } finally {
            ClientConfig.autoClipEvents = events;
        }
    }

    @Test
    void aClipStartsAtTheSnapshotBeforeItsWindowAndIsShiftedToZero(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            Path rec = dir.resolve("rec/2026-01-01_10-00-00");
            Files.createDirectories(rec);
            try (Hsr.Writer w = new Hsr.Writer(rec.resolve("stream.bin"))) {
                byte[] b = {7};
                // The snapshot packs two one-byte parts; only its phase and time matter here.
                byte[] snapshot = Hsr.packSnapshot(List.of(new byte[]{1}, new byte[]{2}));
                // Head records at 0, play at 100, 1500, 3500 and 6000, and snapshots at 1000 and
                // 3000; records later prints these phases as 0 to 3.
                w.write(Hsr.LOGIN, 0, b, 0, 1);
                w.write(Hsr.CONFIGURATION, 0, b, 0, 1);
                w.write(Hsr.PLAY, 100, b, 0, 1);
                w.write(Hsr.SNAPSHOT, 1000, snapshot, 0, snapshot.length);
                w.write(Hsr.PLAY, 1500, b, 0, 1);
                w.write(Hsr.SNAPSHOT, 3000, snapshot, 0, snapshot.length);
                w.write(Hsr.PLAY, 3500, b, 0, 1);
                w.write(Hsr.PLAY, 6000, b, 0, 1);
            }
            Hsr.Meta meta = new Hsr.Meta();
            meta.date = 1_000_000;
            Files.writeString(rec.resolve("replay.json"), meta.toJson());
            List<Markers.Marker> markers = List.of(new Markers.Marker(500, "before", 0, 0, 0, 0, 0, 0),
                    new Markers.Marker(1200, "in", 0, 0, 0, 0, 0, 0), new Markers.Marker(5500, "after", 0, 0, 0, 0, 0, 0));

            // From 2 s to 5 s: the clip starts at the snapshot at 1 s, and the window at 1 s into it.
            Path clip = ClipSaver.write(rec, 2000, 5000, markers, "a/b");
            // The slash in the label becomes a dash in the file name, which also carries the
            // source folder's name and a time of saving.
            assertTrue(clip.getFileName().toString().matches("2026-01-01_10-00-00 clip \\d\\d-\\d\\d-\\d\\d \\(a-b\\)\\.hsr"), clip.toString());
            try (Hsr.Archive a = new Hsr.Archive(clip)) {
                // start is where the window begins inside the clip: 2000 - 1000 = 1000.
                assertEquals(1000, a.meta.start);
                // The duration runs to the last kept record, the play at 3500, shifted to 2500;
                // the play at 6000 lies past the window and is dropped.
                assertEquals(2500, a.meta.duration);
                // The clip's date is the recording's moved on by the 1000 ms the clip was cut
                // from: 1_000_000 + 1000.
                assertEquals(1_001_000, a.meta.date);
                // The head is copied at 0 and the play at 100 is dropped. The 1 s snapshot comes
                // back as two play records at 0, one for each packed part. The later records are
                // shifted by 1000.
                assertEquals(List.of("0@0", "1@0", "2@0", "2@0", "2@500", "3@2000", "2@2500"), records(a));
                // Only the marker inside the window survives, shifted by the clip start: 1200 -
                // 1000 = 200.
                assertEquals(List.of("in@200"), Hsr.readMarkers(a.entry(Hsr.MARKERS)).stream().map(m -> m.name() + "@" + m.time()).toList());
            }
            // With no snapshot before the window, the clip keeps the recording's head and times.
            try (Hsr.Archive a = new Hsr.Archive(ClipSaver.write(rec, 500, 1500, markers, ""))) {
                // With no snapshot before 500, times stay unshifted, so start is the window start
                // itself and the duration ends at the play at 1500.
                assertEquals(500, a.meta.start);
                assertEquals(1500, a.meta.duration);
                // Records up to the play at 1500 are kept; the 3000 snapshot and everything after
                // it are dropped.
                assertEquals(List.of("0@0", "1@0", "2@100", "3@1000", "2@1500"), records(a));
            }
        }
    }

    /**
     * Lists each record as phase@time until next returns null; try-with-resources closes the
     * reader.
     */
    private static List<String> records(Hsr.Archive a) throws Exception {
        List<String> seen = new ArrayList<>();
        try (Hsr.Reader r = a.packets()) {
            for (Hsr.Rec rec; (rec = r.next()) != null; ) seen.add(rec.phase() + "@" + rec.time());
        }
        return seen;
    }
}
