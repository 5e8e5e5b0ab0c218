/*
 * Checks the sound and text that exports carry. A timelapse export has block-placing tones and a
 * date overlay; a replay export has the game's sound, with voices written apart as one WAV per
 * speaker. Chat appears both burned into the frames and in an SRT subtitle file. The tests step
 * the game one tick at a time while VideoExporter is active, collecting screen dumps, then read
 * the files back. The MP4's single audio track is pulled out as raw PCM with the jcodec demuxer
 * and searched for loud samples, whose positions become times at 48,000 sample frames a second.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportSoundTest {

    /** Small exports at 10 fps with the built-in encoder (the settings last the JVM: put back after). */
    @BeforeEach
    void small() {
        ClientConfig.exportSize = ExportSettings.Size.SMALL;
        ClientConfig.exportFps = 10;
        // forceBuiltIn makes the exporter use its built-in encoder, whose MP4 sound is PCM that
        // soundTrack can read back directly.
        VideoExporter.forceBuiltIn = true;
    }

    @AfterEach
    void back() {
        ClientConfig.exportSize = ExportSettings.Size.WINDOW;
        ClientConfig.exportFps = 60;
        // Every setting a test here may switch on is reset whether or not the test passed.
        ClientConfig.exportVoiceTracks = ClientConfig.exportCaptions = ClientConfig.placeEffects = false;
        ClientConfig.lengthSeconds = 60;
        VideoExporter.forceBuiltIn = false;
    }

    /** Runs the game frame by frame until the export ends; returns what the screen showed meanwhile. */
    static String export(Game game) throws Exception {
        StringBuilder shown = new StringBuilder();
        // At most 400 ticks, so a stuck export fails the assertion below instead of hanging the
        // test.
        for (int i = 0; i < 400 && VideoExporter.active(); i++) shown.append(game.now("tick", "screen"));
        assertFalse(VideoExporter.active(), "the export ends");
        game.run();
        return shown.toString();
    }

    /** The file or folder in the exports folder whose name ends so. */
    static Path exported(Game game, String end) throws Exception {
        try (var files = Files.list(game.dir.resolve("hindsight/exports"))) {
            // Only the first match in listing order is taken, so each test should leave one file
            // per suffix; orElseThrow fails the test when none exists.
            return files.filter(f -> f.getFileName().toString().endsWith(end)).findFirst().orElseThrow();
        }
    }

    /** A WAV file's 16-bit samples (all channels), after its 44-byte header. */
    static short[] samples(byte[] wav) {
        // The array must hold at least the 44-byte header; an odd trailing byte is dropped by the
        // integer division.
        short[] s = new short[(wav.length - 44) / 2];
        // WAV PCM is little-endian, so the bytes 0x10 0x00 after the header read as the sample 16.
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Where the first (or last) sample louder than the given level is; -1 when there is none. */
    static int loud(short[] s, int level, boolean last) {
        for (int i = 0; i < s.length; i++) {
            // One loop serves both directions: with last set, i = 0 checks the final sample, so
            // the first hit is the last loud one. For example, {0, 2000, 0, 3000} at level 1000
            // gives 1 forwards and 3 with last.
            int at = last ? s.length - 1 - i : i;
            if (Math.abs(s[at]) > level) return at;
        }
        return -1;
    }

    /** The samples of the video's one sound track, as the built-in encoder writes it (PCM). */
    static short[] soundTrack(Path video) throws Exception {
        try (var in = org.jcodec.common.io.NIOUtils.readableChannel(video.toFile())) {
            var demuxer = org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(in);
            assertEquals(1, demuxer.getAudioTracks().size(), "one sound track");
            java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
            // Forty-four blank bytes go first because samples skips that many as a header.
            pcm.write(new byte[44]);
            var sound = demuxer.getAudioTracks().getFirst();
            for (var p = sound.nextFrame(); p != null; p = sound.nextFrame()) {
                ByteBuffer b = p.getData();
                // Copies only the packet's remaining bytes from its backing array, starting at
                // array offset plus position, so sliced buffers are read at the right place.
                pcm.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
            }
            return samples(pcm.toByteArray());
        }
    }

    /** Tester builds a short wall, plays its timelapse and opens its export settings. */
    static void exportSettings(Game game) throws Exception {
            // Four planks in a row give four placing events for the timelapse to play and sound.
            for (int x = 1; x <= 4; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
            // The real-time pause lets the placements be recorded before the timelapse opens.
            Thread.sleep(600);
            game.run("key key.tghindsight.timelapse", "tick 20");
            // The timelapse is started and run two ticks before the export screens open.
            game.run("click Start", "tick 2");
            game.run("click Export", "click Custom export settings...");
    }

    @Test
    void aTimelapseExportHasTheBuildsSoundAndTheOverlay(@TempDir Path dir) throws Exception {
        // A two-second timelapse with place effects gives four tones within about two seconds.
        ClientConfig.lengthSeconds = 2;
        ClientConfig.placeEffects = true;
        try (Game game = Game.start(dir)) {
            exportSettings(game);
            // A GIF would be silent, as the screen says; back round to MP4.
            assertTrue(game.run("click Format", "click Format", "click Format", "screen").contains("[text] GIFs have no sound"));
            // A fourth Format click cycles round from GIF back to MP4.
            game.run("click Format");
            game.now("click Export");
            String shown = export(game);
            // The overlay dates the build on every frame.
            String today = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy").format(java.time.LocalDate.now());
            // Today's date in d MMM yyyy form must appear as a line of its own in a frame's dump.
            assertTrue(shown.contains("[screen] none\n[text] " + today + "\n"), shown);
            // Each of the four blocks is heard once as it goes up, in the two seconds of the
            // timelapse (a tone of a fifth of a second each), and nothing in the margin after it.
            short[] track = soundTrack(exported(game, ".mp4"));
            int heard = 0;
            boolean was = false;
            // Windows of 4800 samples are a twentieth of a second of stereo at 48,000 frames a
            // second (96,000 samples a second × 0.05).
            for (int i = 0; i < track.length; i += 4800) {
                boolean now = loud(java.util.Arrays.copyOfRange(track, i, Math.min(track.length, i + 4800)), 1000, false) >= 0;
                // A tone is counted once, on the window where loudness starts after a quiet one,
                // so a tone spanning several windows is not counted twice.
                if (now && !was) heard++;
                was = now;
            }
            assertEquals(4, heard);
            // 2 channels × 48,000 × 2.5 s = 240,000 samples, so the last loud sample must fall in
            // the first two and a half seconds.
            assertTrue(loud(track, 1000, true) < 2 * 48_000 * 5 / 2, "within the timelapse");
        }
    }

    @Test
    void aReplayExportHasTheGameSoundTrackASeparateVoiceFileSubtitlesAndCaptions(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // Tester talks for a second, then sets off an explosion and says hello in the chat.
            game.run("talk Tester 1");
            VoiceTest.wait(game, 1500);
            game.run("explode 8 -60 8 1", "chat hello there");
            VoiceTest.wait(game, 700);
            // The recording's file name without .hsr is the entry clicked in the replay list.
            String name = VoiceTest.leave(game).getFileName().toString().replace(".hsr", "");
            game.run("click Replays", "click " + name, "click Watch", "tick 10");
            // At the end of the replay there is nothing left to export.
            game.run("key key.tghindsight.replay.forward", "tick", "key key.tghindsight.timelapse", "tick");
            game.run("click Export");
            // The refusal is read from the texts of the last rendered frame, and no export has
            // begun.
            assertTrue(game.client().field_1773.lastFrame.texts().stream().anyMatch(t -> t.text().startsWith("Nothing to export: move back")));
            assertFalse(VideoExporter.active());
            // Back to the start (the world is made again, the editor with it); sound with the
            // voices apart, and the chat in the picture too.
            game.run("click -5s", "tick");
            game.run("key key.tghindsight.timelapse", "tick");
            // One click moves Sound from On to voices separate; one click on Captions puts the
            // chat into the picture.
            game.run("click Export settings", "click Sound: ON", "click Captions in video: OFF");
            assertTrue(game.run("screen").contains("[text] Sound: On, voices separate"));
            game.now("click Export");
            String shown = export(game);
            assertTrue(shown.contains("[text] <Tester> hello there"), "the chat is burned into the picture");

            Path video = exported(game, ".mp4");
            // The voice file is named after the video, followed by .voice- and the speaker's name.
            short[] voice = samples(Files.readAllBytes(exported(game, ".mp4.voice-Tester.wav")));
            // Every 20 ms piece of the second of talk is in the voice file (a tone that crosses
            // zero 600 times a second), none lost.
            int said = 0;
            for (short v : voice) if (v != 0) said++;
            // A full second at 48,000 samples, less the 600 samples where the tone sits on zero,
            // gives 47,400; a lost 20 ms piece would lower the count.
            assertEquals(47_400, said);
            // The video's sound track holds the explosion, after the voice and without it.
            short[] track = soundTrack(video);
            // Stereo: two samples a sample frame.
            int boom = loud(track, 1000, false) / 2;
            // loud(voice, 0, true) is the last nonzero voice sample, so the first loud sample of
            // the track lies after the talk, which also shows the voice is not mixed in.
            assertTrue(boom > loud(voice, 0, true), "the explosion at " + boom + " comes after the voice");
            // The subtitle comes when the explosion is heard.
            String srt = Files.readString(exported(game, ".srt"));
            // Exactly one cue, with times under ten seconds, closed by a blank line.
            assertTrue(srt.matches("1\n00:00:0\\d,\\d\\d\\d --> 00:00:0\\d,\\d\\d\\d\n<Tester> hello there\n\n"), srt);
            // In 1\n00:00:SS,mmm the seconds sit at characters 8 and 9 and the milliseconds at 11
            // to 13; 00:00:02,350 gives 2350 ms.
            int from = Integer.parseInt(srt.substring(8, 10)) * 1000 + Integer.parseInt(srt.substring(11, 14));
            // At 48 sample frames a millisecond, boom / 48 is the explosion in ms; the cue may
            // start at most 150 ms away from it.
            assertTrue(Math.abs(from - boom / 48) <= 150, srt + " and the explosion at " + boom / 48 + " ms");
        }
    }

    @Test
    void chatStaysInThePictureEightSecondsAndInTheSubtitlesFour(@TempDir Path dir) throws Exception {
        // A fifteen-second timelapse leaves room for both eight-second lines to run their course.
        ClientConfig.lengthSeconds = 15;
        ClientConfig.exportCaptions = true;
        try (Game game = Game.start(dir)) {
            exportSettings(game);
            game.now("click Export", "tick 31");
            // Two lines a second and a half apart; each frame is a tenth of a second of video.
            java.util.List<Integer> one = new java.util.ArrayList<>(), two = new java.util.ArrayList<>();
            for (int frame = 0; VideoExporter.active(); frame++) {
                // At ten frames a second, frame 15 is 1.5 s after frame 0.
                if (frame == 0 || frame == 15) game.now(frame == 0 ? "chat one" : "chat two");
                String shown = game.now("tick", "screen");
                if (shown.contains("[text] <Tester> one\n")) one.add(frame);
                if (shown.contains("[text] <Tester> two\n")) two.add(frame);
            }
            game.run();
            // In the picture each line stands eight seconds, fading in its last (a frame at 7.9 s
            // still shows it), the later line below the earlier.
            assertEquals(80, one.size(), one.toString());
            // The first line's frames are contiguous: the count equals the span from the first
            // frame to the last.
            assertEquals(one.getLast() - one.getFirst() + 1, one.size());
            // The second line appears exactly 15 frames after the first.
            assertEquals(one.getFirst() + 15, two.getFirst());
            assertEquals(80, two.size());
            // In the subtitles each stands four seconds from when it came, to the millisecond.
            String srt = Files.readString(exported(game, ".srt"));
            assertTrue(srt.startsWith("1\n00:00:"), srt);
            int from = Integer.parseInt(srt.substring(8, 10)) * 1000 + Integer.parseInt(srt.substring(11, 14));
            // from + 4000 is split back into seconds and ms; from 2350 gives 00:00:02,350 -->
            // 00:00:06,350.
            assertTrue(srt.contains(String.format("\n00:00:%02d,%03d --> 00:00:%02d,%03d\n<Tester> one\n", from / 1000, from % 1000, (from + 4000) / 1000, (from + 4000) % 1000)), srt);
            int later = from + 1500;
            // The second cue starts 1500 ms later, matching the 15 frames, and ends the file with
            // a blank line.
            assertTrue(srt.endsWith(String.format("\n\n2\n00:00:%02d,%03d --> 00:00:%02d,%03d\n<Tester> two\n\n", later / 1000, later % 1000, (later + 4000) / 1000, (later + 4000) % 1000)), srt);
        }
    }
}
