/*
 * Records a session with simulated voice chat, checks the voice pieces saved in the replay file,
 * then exports the replay as video and inspects its sound. The static helpers run in a fixed
 * order: talk and wait in real time, leave so the replay is saved, read its voice entry, then open
 * the replay paused at its start before exporting. Setup and teardown reuse ExportSoundTest's
 * small and back. Teardown also sets the static Visuals.voices back to true, because the first
 * test turns voices off through the Visuals screen.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.core.replay.Recording;
import com.ralnobex.hindsight.core.replay.VoiceTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceTest {
    /**
     * Derived from "OfflinePlayer:" plus the name in the same way offline-mode player ids are, so
     * pieces spoken by the joined Alex can be matched by speaker.
     */
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    @BeforeEach
    void small() {
        new ExportSoundTest().small();
    }

    @AfterEach
    void back() {
        new ExportSoundTest().back();
        Visuals.voices = true;
    }

    /** Runs the game for that long, as the voice chat talks in real time. */
    static void wait(Game game, long ms) throws Exception {
        // Calls game.run() with no commands until the wall clock passes the deadline. The number
        // of runs therefore depends on machine speed, not on a tick count.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) game.run();
    }

    /** Tester moves (so the replay runs on past the talk) and leaves; the session's replay. */
    static Path leave(Game game) throws Exception {
        game.run("tp 4 -60 4", "leave");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to ten seconds for each thread with the saver's name, so the .hsr file is
            // complete before it is listed. join returns at once if that thread has already ended.
            if (t.getName().equals("Hindsight replay saver")) t.join(10_000);
        }
        try (var files = Files.list(game.dir.resolve("hindsight/replays"))) {
            // Takes the first .hsr file found, and orElseThrow fails the run if saving produced
            // none. Each test has its own temp dir, so only one file is expected.
            return files.filter(f -> f.toString().endsWith(".hsr")).findFirst().orElseThrow();
        }
    }

    /** Watches the replay from its start, paused, with its editor open. */
    static void watch(Game game, Path file) throws Exception {
        // The replay is picked by its file name without the extension, and ten ticks let it load.
        game.run("click Replays", "click " + file.getFileName().toString().replace(".hsr", ""), "click Watch", "tick 10");
        // Pauses, then steps back to the start. The timelapse key on the next line opens the
        // editor whose buttons the tests click.
        game.run("key key.tghindsight.replay.pause", "key key.tghindsight.replay.back", "tick");
        game.run("key key.tghindsight.timelapse", "tick");
    }

    static List<VoiceTrack.Piece> voices(Path file) throws Exception {
        try (Recording r = Recording.open(file)) {
            // Reads the voice.bin entry while the recording is still open.
            return VoiceTrack.read(r.entry("voice.bin"));
        }
    }

    @Test
    void voicesAreRecordedIntoTheSessionAndPlayedInItsReplay(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // Tester talks for a second, then Alex, who stands by, for half a second.
            game.run("join Alex", "talk Tester 1");
            wait(game, 1300);
            game.run("talk Alex 0.5");
            wait(game, 800);
            Path file = leave(game);
            // Every 20 ms frame is kept, in time order: Tester's own voice (kind 3), then Alex's
            // as heard from Alex's place (kind 1); the empty frame that ends each is not.
            List<VoiceTrack.Piece> pieces = voices(file);
            // Tester's second is 50 frames of 20 ms and Alex's half second is 25, giving 75. Each
            // frame holds 960 samples, which is 48 samples per millisecond.
            assertEquals(75, pieces.size());
            assertTrue(pieces.subList(0, 50).stream().allMatch(p -> p.kind() == 3 && !p.speaker().equals(ALEX) && p.samples().length == 960));
            assertTrue(pieces.subList(50, 75).stream().allMatch(p -> p.kind() == 1 && p.speaker().equals(ALEX) && p.distance() == 48f));
            // The 1300 ms wait after a one-second talk leaves at least 250 ms between Tester's
            // last piece and Alex's first.
            assertTrue(pieces.get(50).time() - pieces.get(49).time() >= 250, "Alex talks after Tester has stopped");

            // Watched with the voices turned off, the replay's export is silent.
            watch(game, file);
            // The button shows the current state ON, and clicking it turns voices off. This is why
            // back() sets Visuals.voices to true again.
            game.run("click Visuals", "click Voice chat: ON");
            game.run("click Done", "click Export");
            ExportSoundTest.export(game);
            // (OpenAL's dither leaves a sample at most one step from silence.)
            assertEquals(-1, ExportSoundTest.loud(ExportSoundTest.soundTrack(ExportSoundTest.exported(game, ".mp4")), 1, false));
            // With them on, both voices are heard in it, from the first to the last piece.
            Files.delete(ExportSoundTest.exported(game, ".mp4"));
            // Returns to the start and reopens the editor, repeating the last two steps of
            // watch(), before the second export.
            game.run("key key.tghindsight.replay.back", "tick");
            game.run("key key.tghindsight.timelapse", "tick");
            game.run("click Visuals", "click Voice chat: OFF", "click Done", "click Export");
            ExportSoundTest.export(game);
            short[] track = ExportSoundTest.soundTrack(ExportSoundTest.exported(game, ".mp4"));
            // from is the first loud sample and to is the last (the true flag searches from the
            // end). Halving and dividing by 48 gives milliseconds. For example, interleaved index
            // 96,000 gives 48,000, then 1000 ms.
            int from = ExportSoundTest.loud(track, 1000, false) / 2, to = ExportSoundTest.loud(track, 1000, true) / 2;
            // The video starts at the replay's start; a piece plays from the frame it falls in.
            assertEquals(pieces.getFirst().time(), from / 48, 150);
            assertEquals(pieces.getLast().time() + 20, to / 48, 150);
        }
    }

    @Test
    void eachSpeakerHasAVoiceFileOnTheVideosClockAndNoneIsInTheMix(@TempDir Path dir) throws Exception {
        // Set before the game starts so that the export also writes one .wav file per speaker.
        ClientConfig.exportVoiceTracks = true;
        try (Game game = Game.start(dir)) {
            // Alex talks first, Tester a second later, half a second each.
            game.run("join Alex", "talk Alex 0.5");
            wait(game, 1000);
            game.run("talk Tester 0.5");
            wait(game, 800);
            Path file = leave(game);
            List<VoiceTrack.Piece> pieces = voices(file);
            watch(game, file);
            game.run("click Export");
            ExportSoundTest.export(game);
            for (String who : new String[] {"Alex", "Tester"}) {
                // Each speaker's file is named after the .mp4 with ".voice-" plus the name and
                // ".wav" appended.
                short[] stem = ExportSoundTest.samples(Files.readAllBytes(ExportSoundTest.exported(game, ".mp4.voice-" + who + ".wav")));
                // Finds the first piece by Alex's id for Alex, and the first piece by any other id
                // for Tester.
                VoiceTrack.Piece first = pieces.stream().filter(p -> p.speaker().equals(ALEX) == who.equals("Alex")).findFirst().orElseThrow();
                // Silent up to when that one began, as the video has it, then all 25 pieces.
                assertEquals(first.time(), ExportSoundTest.loud(stem, 0, false) / 48, 150, who);
                int said = 0;
                for (short v : stem) if (v != 0) said++;
                // Compared with 25 × 960 = 24,000 samples in that speaker's pieces.
                assertEquals(23_700, said, who);
            }
            // With per-speaker files on, the mixed soundtrack stays silent: voices go only to the
            // separate files.
            assertEquals(-1, ExportSoundTest.loud(ExportSoundTest.soundTrack(ExportSoundTest.exported(game, ".mp4")), 1, false));
        }
    }
}
