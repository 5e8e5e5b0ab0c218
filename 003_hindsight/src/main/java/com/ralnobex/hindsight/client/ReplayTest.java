/*
 * Runs the replay part of the in-game client test as a chain of numbered steps, one call to run()
 * per tick with the current step number. Each case either acts and then calls ClientTest.advance,
 * or polls by returning or breaking early until a file appears, the viewer has loaded, or an
 * export ends, failing once ClientTest.timeoutTick() passes a limit. Steps share their findings
 * through static fields rather than locals, so the order matters: later steps reopen, trim,
 * convert and export files that earlier steps found or wrote. Failures go through
 * ClientTest.failStep, and most of them let the run continue; unrecoverable ones call
 * ClientTest.end.
 */
package com.ralnobex.hindsight.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.AudioCapture;
import com.ralnobex.hindsight.client.replay.CameraEffects;
import com.ralnobex.hindsight.client.replay.ExportQueue;
import com.ralnobex.hindsight.client.replay.ExportSettings;
import com.ralnobex.hindsight.client.replay.HighlightReel;
import com.ralnobex.hindsight.client.replay.PathRecorder;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.ReplayConvert;
import com.ralnobex.hindsight.client.replay.ReplayEditorScreen;
import com.ralnobex.hindsight.client.replay.ReplayListScreen;
import com.ralnobex.hindsight.client.replay.ReplayTrim;
import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.SessionRecorder;
import com.ralnobex.hindsight.client.replay.SyncedViews;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.client.replay.Visuals;
import com.ralnobex.hindsight.client.ui.ExportCaptions;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Flashback;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Recording;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_442;
import net.minecraft.class_742;
import net.minecraft.class_745;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

/**
 * Automated in-game test of the replay viewer: waits for the recording from {@link ClientTest}
 * to be saved, opens it, checks spectator mode, jumps to moments before and after the
 * build (which should look different), exports, converts, takes screenshots, and closes again.
 */
final class ReplayTest {
    /**
     * No instances are made; every member is static and reached through run().
     */
    private ReplayTest() {
    }

    /**
     * State shared between steps. run() is called once per tick and keeps nothing in locals across
     * calls.
     */
    private static Path recording;
    /**
     * Wall-clock cutoff in milliseconds used by newest() and by the trimmed-copy search: files
     * last modified before it are ignored. Each step that expects a fresh file sets it to one
     * second before acting, so a file stamped up to 1000 ms early still counts.
     */
    private static long leftAt;
    /**
     * Replay times in milliseconds, copied from ClientTest at step 13. Seeks and camera-path
     * keyframes are placed relative to them; for example, towerStart - 300 lands 300 ms before the
     * first block of the build.
     */
    private static int towerStart, towerEnd;
    /**
     * String form of the UUID that step 13 reads from mc.field_1724. The player-list check and
     * findRecordedPlayer compare entity UUIDs against this text.
     */
    private static String testUuid;
    /**
     * The newest clip file found in step 14. Step 23 copies it to stand for a second player's
     * recording, and fails if the clip itself is offered as another view.
     */
    private static Path clip;

    /**
     * Switches on t. Any value outside 13 to 49 hits the empty default and does nothing. Polling
     * steps end with return or break and without ClientTest.advance, so the same case runs again
     * on the next tick.
     */
    static void run(class_310 mc, int t) {
        switch (t) {
            case 13 -> {
                // Without an active SessionRecorder there would be no file for the rest of the
                // chain to open, so the run ends here instead of only marking the step failed.
                if (SessionRecorder.active() == null) {
                    ClientTest.failStep("the session wasn't being recorded");
                    ClientTest.end(mc);
                    return;
                }
                towerStart = ClientTest.towerStart;
                towerEnd = ClientTest.towerEnd;
                // The UUID is captured now because findRecordedPlayer later searches replay worlds
                // for an entity with this same UUID.
                testUuid = mc.field_1724.method_5667().toString();
                // The recording is only expected to reach disk after the call below, so newest()
                // in step 14 should accept files from this moment on, with one second of slack.
                leftAt = System.currentTimeMillis() - 1000;
                mc.method_1562().method_48296().method_10747(class_2561.method_43470("Hindsight test"));
                mc.method_18096(new class_442(), false);
                // The timeout is reset so that the 1200-tick wait in step 14 counts from this
                // point rather than from earlier steps.
                ClientTest.resetTimeout();
                ClientTest.advance(20);
            }
            case 14 -> {
                // newest() returns null until a file modified at or after leftAt appears. The step
                // keeps polling each tick and gives up once timeoutTick passes 1200.
                recording = newest(SessionRecorder.folder());
                if (recording == null) {
                    if (ClientTest.timeoutTick() > 1200) {
                        ClientTest.failStep("no replay file was saved");
                        ClientTest.end(mc);
                    }
                    return;
                }
                // A wrong extension is reported, but the step still tries to open the file, so the
                // detailed checks below can still run.
                if (!recording.getFileName().toString().endsWith(".hsr")) {
                    ClientTest.failStep("the recording isn't a Hindsight replay: " + recording.getFileName());
                }
                // Recording is closed by try-with-resources. Any exception while opening or
                // reading ends the whole run, because every later step depends on this file.
                try (Recording replay = Recording.open(recording)) {
                    if (replay.duration < 3000) {
                        ClientTest.failStep("replay is too short: " + replay.duration + " ms");
                    }
                    if (!replay.players.contains(testUuid)) {
                        ClientTest.failStep("replay's player list misses the test player");
                    }
                    if (ReplayViewer.problem(replay) != null) {
                        ClientTest.failStep("own replay can't be opened: " + ReplayViewer.problem(replay));
                    }
                    // Walks the packet iterator to its end just to count packets. A recording of
                    // at least 3000 ms with fewer than 100 packets is reported, since the build
                    // and movement should produce more.
                    int packets = 0;
                    try (var it = replay.packets()) {
                        while (it.next() != null) {
                            packets++;
                        }
                    }
                    Hindsight.LOGGER.info("Replay test: {} has {} packets over {} ms",
                            recording.getFileName(), packets, replay.duration);
                    if (packets < 100) {
                        ClientTest.failStep("replay has only " + packets + " packets");
                    }
                    // entry() returning null means the archive has no dimensions.bin member; this
                    // is reported but does not stop the step.
                    if (replay.entry("dimensions.bin") == null) {
                        ClientTest.failStep("replay has no dimension list");
                    }
                } catch (Exception e) {
                    ClientTest.failStep("replay file unreadable: " + e);
                    ClientTest.end(mc);
                    return;
                }
                // The search picks files whose name contains " clip ", ends in .hsr and has no
                // "(". Names with "(" are what step 30 treats as trimmed copies, so they are left
                // out here. The newest one by lastModified wins. A listing error is swallowed,
                // leaving clip null, which is then reported as missing.
                try (var files = Files.list(SessionRecorder.folder())) {
                    clip = files.filter(rec -> rec.getFileName().toString().contains(" clip ")
                                    && !rec.getFileName().toString().contains("(")
                                    && rec.getFileName().toString().endsWith(".hsr"))
                            .max(Comparator.comparing(rec -> rec.toFile().lastModified()))
                            .orElse(null);
                } catch (Exception ignored) {
                }
                if (clip == null) {
                    ClientTest.failStep("the clip saved while recording isn't there");
                } else {
                    // The clip must last at least 2000 ms and pass ReplayViewer.problem. An
                    // unreadable clip is reported without ending the run.
                    try (Recording clipped = Recording.open(clip)) {
                        Hindsight.LOGGER.info("Replay test: clip {} lasts {} ms",
                                clip.getFileName(), clipped.duration);
                        if (clipped.duration < 2000) {
                            ClientTest.failStep("the clip lasts only " + clipped.duration + " ms");
                        }
                        if (ReplayViewer.problem(clipped) != null) {
                            ClientTest.failStep("the clip can't be opened: " + ReplayViewer.problem(clipped));
                        }
                    } catch (Exception e) {
                        ClientTest.failStep("the clip is unreadable: " + e);
                    }
                }
                // open() starts the viewer and calls advance, so step 15 then waits through
                // loaded() for the world to be ready.
                open(mc, recording);
            }
            case 15 -> {
                // loaded() is false while the viewer is loading or seeking or a screen is shown.
                // It ends the run after 1200 ticks without becoming ready.
                if (!loaded(mc)) return;
                if (!mc.field_1724.method_7325()) {
                    ClientTest.failStep("replay camera isn't in spectator mode");
                }
                if (!ReplayViewer.current().hasVoices()) {
                    ClientTest.failStep("the replay has no voice chat");
                }
                // Looks for any marker whose name contains the player name that the test's death
                // message carries. A null name is skipped rather than dereferenced.
                boolean deathMarked = false;
                for (Markers.Marker m : ReplayViewer.current().markers) {
                    if (m.name() != null && m.name().contains("Steve")) {
                        deathMarked = true;
                    }
                }
                if (!deathMarked) {
                    ClientTest.failStep("no highlight marker for the death in chat (markers: "
                            + ReplayViewer.current().markers + ")");
                }
                // Jump to just before the build: the tower should be missing.
                ReplayViewer.current().seekNow(towerStart - 300);
                ClientTest.advance(10);
            }
            case 16 -> {
                if (!loaded(mc)) return;
                // Counts tower positions for which method_26215 is true, treating them as air.
                // Half or more must be air: with 10 positions, 5 pass and 4 fail. Only half is
                // required, so a few blocks already present at the seek target still pass.
                int air = 0;
                for (var p : ClientTest.tower()) {
                    if (mc.field_1687.method_8320(p).method_26215()) air++;
                }
                if (air < ClientTest.tower().size() / 2) {
                    ClientTest.failStep("before building, the replay shows "
                            + air + "/" + ClientTest.tower().size() + " air");
                }
                // A missing player is reported but not fatal; the seek below still runs so step 17
                // can check the finished tower.
                var recorded = findRecordedPlayer(mc);
                if (recorded == null) {
                    ClientTest.failStep("the recorded player isn't visible in the replay");
                }
                // Jump past the end of the build; the tower should now stand.
                ReplayViewer.current().seekNow(towerEnd + 1000);
                ClientTest.advance(20);
            }
            case 17 -> {
                if (!loaded(mc)) return;
                // After the build every tower position must be non-air. Unlike the before-check
                // there is no tolerance: 9 of 10 fails.
                int built = 0;
                for (var p : ClientTest.tower()) {
                    if (!mc.field_1687.method_8320(p).method_26215()) built++;
                }
                if (built < ClientTest.tower().size()) {
                    ClientTest.failStep("after building, the replay shows "
                            + built + "/" + ClientTest.tower().size() + " blocks");
                }

                // Visual overrides: freeze the day time at noon.
                var viewer = ReplayViewer.current();
                // The viewer is paused before the day-time override is applied and checked.
                viewer.setPaused(true);
                // The check compares dayTime modulo 24000 with 6000, so any day count passes:
                // 30000 % 24000 = 6000 passes, while 6001 fails.
                Visuals.time = 3;
                Visuals.tick();
                if (dayTime(mc) % 24000 != 6000) {
                    ClientTest.failStep("Visuals noon shows day time " + dayTime(mc));
                }
                // Visuals.reset() removes the override so it cannot leak into the export below.
                Visuals.reset();

                // A camera path that pans across the tower and zooms in.
                var path = viewer.path();
                // Both keyframe lists are cleared first so the path holds only the keys added next
                // and nothing left by the viewer or earlier use.
                path.time.clear();
                path.camera.clear();
                // Time keys map path time to replay time: path 0 ms plays replay time towerEnd -
                // 500, and path 1500 ms plays towerEnd + 1000. That is 1500 ms of replay in 1500
                // ms of path, crossing the end of the build.
                path.putTime(0, towerEnd - 500);
                path.putTime(1500, towerEnd + 1000);
                // Two camera keys at path times 0 and 1500. They differ in the first value (8 to
                // -8) and the fourth (45 to -45); the remaining values are equal.
                var from = path.putCamera(0, 8, -56, -8, 45, 30);
                var to = path.putCamera(1500, -8, -56, -8, -45, 30);
                // FOV falls from 90 to 50, so step 18 can sample a span of up to 40, well above
                // the 20 it requires.
                from.fov = 90;
                to.fov = 50;
                to.roll = 20;
                from.dayTime = 1000; // morning, then dusk: time keyframes must reach the video
                // The day time moves from 1000 to 13000, a span of 12000; step 18 requires the
                // sampled keyframedTime to cover at least 5000 of it.
                to.dayTime = 13000;

                // A short video export: 20 fps for 1.5 s.
                ClientConfig.exportFps = 20;
                // The window size is saved before the HD export so step 18 can verify that
                // exporting restored it afterwards.
                windowBefore = new int[]{mc.method_22683().method_4489(), mc.method_22683().method_4506()};
                ClientConfig.exportSize = ExportSettings.Size.HD;
                VideoExporter.forceBuiltIn = true; // test the encoder inside the jar, not a binary on the machine
                ClientConfig.exportVoiceTracks = true;
                ClientConfig.exportSubtitles = true;
                ClientConfig.exportMotionBlur = ExportSettings.MotionBlur.LIGHT;
                ClientConfig.exportCaptions = true;
                // Both caption counters are zeroed so the counts read in step 18 come only from
                // this export.
                ExportCaptions.drawn = 0;
                ExportCaptions.drawnTitles = 0;
                // exportReplay returns a text that is only logged. Whether the export really began
                // is judged by VideoExporter.active() right after.
                Hindsight.LOGGER.info("Replay test: export {}",
                        VideoExporter.exportReplay(viewer).getString());
                if (!VideoExporter.active()) {
                    ClientTest.failStep("video export didn't start");
                }
                ClientTest.resetTimeout();
                ClientTest.advance(5);
            }
            case 18 -> {
                // Plays one sound and shows one title, once at least 3 frames are written.
                // notePlayed keeps this from repeating on later ticks of the same export. The
                // loudness and title checks after the export depend on it.
                if (VideoExporter.active() && VideoExporter.frames() >= 3 && !notePlayed) {
                    // Once the export is recording: this sound and title must
                    // end up inside the video.
                    notePlayed = true;
                    mc.method_1483().method_4873(class_1109.method_47978(class_3417.field_14622, 1));
                    mc.field_1705.method_34004(class_2561.method_43470("Caption test"));
                }
                if (VideoExporter.active()) {
                    // CameraEffects.fov is sampled every tick while exporting. NaN is skipped, so
                    // ticks without a value cannot turn the min and max into NaN.
                    float fov = CameraEffects.fov;
                    if (!Float.isNaN(fov)) {
                        fovMin = Math.min(fovMin, fov);
                        fovMax = Math.max(fovMax, fov);
                    }
                    // A negative keyframedTime is not recorded in the range; only values of 0 or
                    // more count.
                    long day = Visuals.keyframedTime;
                    if (day >= 0) {
                        timeMin = Math.min(timeMin, day);
                        timeMax = Math.max(timeMax, day);
                    }
                    // Timeout of 2400 ticks. Cancelling stops the export, so on the next tick
                    // active() is false and the checks below run on whatever was written.
                    if (ClientTest.timeoutTick() > 2400) {
                        ClientTest.failStep("video export never finished");
                        VideoExporter.cancel();
                    }
                    // break leaves the switch without advancing, so this case runs again next tick
                    // until the export ends.
                    break;
                }
                // leftAt still holds the cutoff set in step 13, so newest() picks the latest
                // export output since then, skipping .srt, .wav and the other names it filters
                // out.
                var out = newest(VideoExporter.folder());
                ClientConfig.exportCaptions = false;
                Hindsight.LOGGER.info("Replay test: captions drew {} chat lines and {} titles during the export",
                        ExportCaptions.drawn, ExportCaptions.drawnTitles);
                if (ExportCaptions.drawn == 0) {
                    ClientTest.failStep("no chat captions were drawn into the export");
                }
                if (ExportCaptions.drawnTitles == 0) {
                    ClientTest.failStep("the title wasn't drawn into the export");
                }
                try {
                    // The output is checked in one of three ways: a folder of PNG frames, a file
                    // under 10,000 bytes that counts as failed, or a real video that is opened
                    // with jcodec.
                    if (out == null) {
                        ClientTest.failStep("no video was written");
                    } else if (Files.isDirectory(out)) {
                        // A frames-only export is a folder of PNGs.
                        try (Stream<Path> frames = Files.list(out)) {
                            long n = frames.count();
                            if (n < 25) {
                                ClientTest.failStep("only " + n + " PNG frames exported");
                            }
                        }
                    } else if (Files.size(out) < 10_000) {
                        ClientTest.failStep("video file is tiny: " + Files.size(out) + " bytes");
                    } else {
                        // Open it again: real video, real size, sound recorded.
                        try (FileChannelWrapper channel = NIOUtils.readableChannel(out.toFile())) {
                            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
                            Size sizeValue = demuxer.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
                            if (sizeValue.getWidth() != 1280 || sizeValue.getHeight() != 720) {
                                ClientTest.failStep("video is " + sizeValue.getWidth() + "x" + sizeValue.getHeight()
                                        + ", not 1280x720");
                            }
                            if (demuxer.getAudioTracks().isEmpty()) {
                                ClientTest.failStep("the video has no sound track");
                            } else {
                                DemuxerTrack audio = demuxer.getAudioTracks().getFirst();
                                int loudest = 0;
                                Packet packet = audio.nextFrame();
                                while (packet != null) {
                                    // Each audio packet is read as 16-bit little-endian samples,
                                    // keeping the largest absolute value. A peak under 200 out of
                                    // 32767 means the note played in this step did not reach the
                                    // track. A trailing odd byte is left unread by the remaining()
                                    // >= 2 test.
                                    ByteBuffer data = packet.getData().order(ByteOrder.LITTLE_ENDIAN);
                                    while (data.remaining() >= 2) {
                                        loudest = Math.max(loudest, Math.abs(data.getShort()));
                                    }
                                    packet = audio.nextFrame();
                                }
                                Hindsight.LOGGER.info("Replay test: sound track of {} s, loudest sample {}",
                                        audio.getMeta().getTotalDuration(), loudest);
                                if (loudest < 200) {
                                    ClientTest.failStep("the note played during export isn't in the video's sound (peak "
                                            + loudest + ")");
                                }
                            }
                        }
                    }
                    // With no samples at all, fovMax - fovMin is -Float.MAX_VALUE -
                    // Float.MAX_VALUE, which overflows to negative infinity, so the step still
                    // fails. Normally 90 to 50 gives 40.
                    if (fovMax - fovMin < 20) {
                        ClientTest.failStep("field-of-view keyframes didn't change the view (" + fovMin
                                + " to " + fovMax + ")");
                    }
                    // With no samples, Long.MIN_VALUE - Long.MAX_VALUE wraps around to 1, which is
                    // still below 5000, so an unsampled export fails here too.
                    if (timeMax - timeMin < 5000) {
                        ClientTest.failStep("time-of-day keyframes didn't move (" + timeMin
                                + " to " + timeMax + ")");
                    }
                    // The window size must match what step 17 saved; this covers the HD export
                    // putting the window back afterwards.
                    if (mc.method_22683().method_4489() != windowBefore[0]
                            || mc.method_22683().method_4506() != windowBefore[1]) {
                        ClientTest.failStep("the window didn't get its size back after exporting ("
                                + mc.method_22683().method_4489() + "x" + mc.method_22683().method_4506() + ")");
                    }
                    // AudioCapture must be inactive once the export is over.
                    if (AudioCapture.active()) {
                        ClientTest.failStep("the sound didn't go back to the speakers");
                    }
                    // The size goes back to WINDOW so later steps only use HD when they set it
                    // themselves.
                    ClientConfig.exportSize = ExportSettings.Size.WINDOW;
                    Hindsight.LOGGER.info("Replay test: video {} (field of view {} to {}, day time {} to {})",
                            out, fovMin, fovMax, timeMin, timeMax);

                    // Stems and subtitles lie beside the video.
                    if (out != null && !Files.isDirectory(out)) checkStemsAndSubtitles(out);
                } catch (Exception e) {
                    ClientTest.failStep("couldn't check the video: " + e);
                }

                ClientTest.shot(mc);
                ClientTest.advance(5);
            }
            case 19 -> {
                // 360° export with a transparent background
                shadersBefore = shadersInUse();
                Hindsight.LOGGER.info("Replay test: shader pack in use: {}", shadersBefore);
                ClientConfig.exportVoiceTracks = false;
                ClientConfig.exportMotionBlur = ExportSettings.MotionBlur.OFF;
                // half a second of the tower from one spot
                var viewer = ReplayViewer.current();
                var path = viewer.path();
                path.time.clear();
                path.camera.clear();
                // A 500 ms path with the same camera key at both ends keeps the view still. At 10
                // fps this gives about 5 frames, of which only frame_000000.png is inspected.
                path.putTime(0, towerEnd);
                path.putTime(500, towerEnd + 500);
                path.putCamera(0, 4, -57, -6, 20, 0);
                path.putCamera(500, 4, -57, -6, 20, 0);
                ClientConfig.exportFps = 10;
                ClientConfig.exportSize = ExportSettings.Size.HD;
                ClientConfig.exportFormat = ExportSettings.Format.PNG;
                ClientConfig.exportProjection = ExportSettings.Projection.EQUIRECTANGULAR;
                // shaders must be back on after the transparent export
                ClientConfig.exportBackground = ExportSettings.Background.TRANSPARENT;
                // leftAt is moved up so newest() in step 20 skips the MP4 from step 18 and finds
                // this export's folder.
                leftAt = System.currentTimeMillis() - 1000;
                Hindsight.LOGGER.info("Replay test: 360 export {}", VideoExporter.exportReplay(viewer).getString());
                if (!VideoExporter.active()) {
                    ClientTest.failStep("360° export didn't start");
                }
                ClientTest.resetTimeout();
                ClientTest.advance(5);
            }
            case 20 -> {
                // Same polling as step 18, with a 2400-tick limit.
                if (VideoExporter.active()) {
                    if (ClientTest.timeoutTick() > 2400) {
                        ClientTest.failStep("360° export never finished");
                        VideoExporter.cancel();
                    }
                    break;
                }
                // The format, projection, background and size settings are put back before any
                // check runs. A failing check below therefore cannot leave the 360° settings in
                // place for later exports.
                ClientConfig.exportFormat = ExportSettings.Format.MP4;
                ClientConfig.exportProjection = ExportSettings.Projection.NORMAL;
                ClientConfig.exportBackground = ExportSettings.Background.NORMAL;
                ClientConfig.exportSize = ExportSettings.Size.WINDOW;

                if (shadersBefore && !shadersInUse()) {
                    ClientTest.failStep("shaders weren't switched back on after the transparent export");
                }
                var folder = newest(VideoExporter.folder());
                try {
                    if (folder == null || !Files.isDirectory(folder)) {
                        ClientTest.failStep("no 360° picture folder was written");
                    } else {
                        // Only the first frame is read; ImageIO returns null when the file is not
                        // a readable image.
                        var frame = folder.resolve("frame_000000.png");
                        BufferedImage image = ImageIO.read(frame.toFile());
                        if (image == null) {
                            ClientTest.failStep("360° frame isn't a readable PNG");
                        } else {
                            // Equirectangular output is expected at 2:1: 1280 by 640 for the HD
                            // setting.
                            if (image.getWidth() != 1280 || image.getHeight() != 640) {
                                ClientTest.failStep("360° frame is " + image.getWidth() + "x"
                                        + image.getHeight() + ", not 1280x640");
                            }
                            // Samples every 8th pixel in both directions, 160 by 80, which is
                            // 12800 samples. Alpha is taken from the top byte of getRGB. Fully
                            // clear samples count as sky, fully opaque ones count as world, and
                            // values in between count as neither. Both counts must be above 0.
                            int clear = 0, filled = 0;
                            for (int y = 0; y < image.getHeight(); y += 8) {
                                for (int x = 0; x < image.getWidth(); x += 8) {
                                    int alpha = image.getRGB(x, y) >>> 24;
                                    if (alpha == 0) clear++;
                                    if (alpha == 255) filled++;
                                }
                            }
                            Hindsight.LOGGER.info("Replay test: 360 frame {} has {} see-through and {} solid samples",
                                    frame, clear, filled);
                            if (clear == 0) {
                                ClientTest.failStep("the transparent 360° frame has no see-through sky");
                            }
                            if (filled == 0) {
                                ClientTest.failStep("the transparent 360° frame has no world in it");
                            }
                        }
                        // The replay's voice chat is in sound.wav in the same folder.
                        if (!Files.exists(folder.resolve("sound.wav"))) {
                            ClientTest.failStep("the PNG export has no sound.wav");
                        } else {
                            // The first 44 bytes are skipped as a WAV header and the rest is read
                            // as 16-bit little-endian samples. A file shorter than 44 bytes makes
                            // wrap throw, which the catch below reports.
                            byte[] wav = Files.readAllBytes(folder.resolve("sound.wav"));
                            ByteBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44)
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            int loudest = 0;
                            while (pcm.remaining() >= 2) {
                                loudest = Math.max(loudest, Math.abs(pcm.getShort()));
                            }
                            Hindsight.LOGGER.info("Replay test: voice chat in the 360 export peaks at {}", loudest);
                            if (loudest < 200) {
                                ClientTest.failStep("the replay's voice chat isn't heard (peak " + loudest + ")");
                            }
                        }
                    }
                } catch (Exception e) {
                    ClientTest.failStep("couldn't check the 360° export: " + e);
                }
                ClientTest.advance(5);
            }
            case 21 -> {
                // A Full HD photo without the sky.
                ClientConfig.photoSize = PhotoMode.Size.FULL_HD;
                ClientConfig.photoSubject = PhotoMode.Subject.NO_SKY;
                leftAt = System.currentTimeMillis() - 1000;
                Hindsight.LOGGER.info("Replay test: photo {}", PhotoMode.take("test").getString());
                ClientTest.resetTimeout();
                ClientTest.advance(2);
            }
            case 22 -> {
                // While PhotoMode is active, the step waits up to 600 ticks. Past that it reports
                // a failure but still goes on to look for a file.
                if (PhotoMode.active()) {
                    if (ClientTest.timeoutTick() > 600) {
                        ClientTest.failStep("the photo was never taken");
                    } else {
                        break;
                    }
                }
                // Photos are looked up under the "hindsight/photos" folder below mc.field_1697.
                // Until 600 ticks pass, a missing file only means waiting another tick.
                var folder = newest(mc.field_1697.toPath().resolve("hindsight").resolve("photos"));
                if (folder == null) {
                    if (ClientTest.timeoutTick() < 600) break;
                }
                try {
                    BufferedImage image = folder == null ? null : ImageIO.read(folder.toFile());
                    if (image == null) {
                        ClientTest.failStep("no photo was saved");
                    } else {
                        if (image.getWidth() != 1920 || image.getHeight() != 1080) {
                            ClientTest.failStep(
                                    "the photo is " + image.getWidth() + "x" + image.getHeight());
                        }
                        boolean seeThrough = false;
                        // Samples every 16th pixel and stops after the first row that holds a
                        // fully clear pixel. For 1920 by 1080 that is at most 120 by 68, which is
                        // 8160 samples.
                        for (int y = 0; y < image.getHeight() && !seeThrough; y += 16) {
                            for (int x = 0; x < image.getWidth(); x += 16) {
                                if (image.getRGB(x, y) >>> 24 == 0) seeThrough = true;
                            }
                        }
                        if (!seeThrough) {
                            ClientTest.failStep("the no-sky photo has no see-through sky");
                        }
                    }
                    // Only checked when shaders were on in step 19; without shaders, shadersBefore
                    // is false and this never fails.
                    if (shadersBefore && !shadersInUse()) {
                        ClientTest.failStep("shaders weren't switched back on after the see-through photo");
                    }
                } catch (Exception e) {
                    ClientTest.failStep("couldn't read the photo: " + e);
                }

                // Path recording: fly the camera while it records
                var viewer = ReplayViewer.current();
                // The path is cleared and playback resumed so PathRecorder records fresh keyframes
                // from the camera as it moves.
                var recorded = viewer.path();
                recorded.time.clear();
                recorded.camera.clear();
                viewer.setPaused(false);
                PathRecorder.start(viewer);
                ClientTest.advance(0);
                // flyTicks is reset here because step 23 counts its ticks in this shared field.
                flyTicks = 0;
            }
            case 23 -> {
                // For 35 ticks the camera moves 0.2 along its first coordinate each tick, 7 blocks
                // in total. The recorded path needs at least 3 keys, and the last must be at least
                // 2 ahead of the first on x.
                if (flyTicks++ < 35) {
                    mc.field_1724.method_5814(mc.field_1724.method_23317() + 0.2, mc.field_1724.method_23318(),
                            mc.field_1724.method_23321());
                    break;
                }
                PathRecorder.stop();
                var viewer = ReplayViewer.current();
                viewer.setPaused(true);
                var recorded = viewer.path();
                Hindsight.LOGGER.info("Replay test: recorded a path of {} keyframes over {} ms",
                        recorded.camera.size(), recorded.length());
                if (recorded.camera.size() < 3) {
                    ClientTest.failStep("recording a path made only " + recorded.camera.size() + " keyframes");
                } else if (recorded.camera.getLast().x - recorded.camera.getFirst().x < 2) {
                    ClientTest.failStep("the recorded path didn't follow the camera");
                }

                // Saving a named shot: it must read back.
                viewer.timelines.paths.put("flight", Hsr.readCamera(
                        Hsr.writeCamera(single(recorded))).current());
                viewer.markDirty();

                // Orbit: a full turn around the tower, one keyframe every 30°
                recorded.time.clear();
                recorded.camera.clear();
                // The orbit starts from this placed pose, 14 back on z. At one key per 30°, a full
                // turn is 12 steps, and 13 keys cover both the start and the closing key.
                viewer.placeCamera(new CameraPath.Pose(0.5, -57, -14, 0, 10, 0, -1));
                Hindsight.LOGGER.info("Replay test: {}", ReplayEditorScreen.orbit(viewer).getString());
                if (recorded.camera.size() != 13) {
                    ClientTest.failStep("the orbit has " + recorded.camera.size() + " keyframes, not 13");
                } else {
                    // halfway around the ring: the camera is behind the tower
                    var far = recorded.cameraAt(recorded.length() / 2);
                    if (far.z() < 4) {
                        ClientTest.failStep("half way round the orbit the camera is at z " + far.z()
                                + " (should be beyond the tower)");
                    }
                }

                // Shake: a path knob that moves the view, and is kept
                recorded.shake = 1;
                double[] shake = recorded.shakeAt(1234);
                if (shake == null || Math.abs(shake[3]) + Math.abs(shake[4]) < 0.001) {
                    ClientTest.failStep("camera shake does nothing");
                }
                var kept = Hsr.readCamera(Hsr.writeCamera(single(recorded))).current();
                if (kept.shake != 1) {
                    ClientTest.failStep("camera shake isn't saved with the path");
                }

                // Queue the named shot for a batch export.
                int before = ExportQueue.jobs().size();
                ExportQueue.add(viewer.file, viewer.timelines.paths.get("flight"), "flight");
                if (ExportQueue.jobs().size() != before + 1) {
                    ClientTest.failStep("the named shot wasn't queued");
                }
                while (ExportQueue.jobs().size() > before) ExportQueue.remove(before);

                // Rename a player: shown everywhere, real name kept, override removed
                var renamed = findRecordedPlayer(mc);
                // Applies a name override, checks that the entity shows it while Visuals.realName
                // still gives the original, adds a plain-skin entry, and then checks that
                // Visuals.reset() restores the real name.
                if (renamed instanceof class_742 entity) {
                    String real = entity.method_5477().getString();
                    Visuals.names.put(entity.method_5667(), "Builder");
                    if (!entity.method_5477().getString().equals("Builder")) {
                        ClientTest.failStep("the name override shows " + entity.method_5477().getString());
                    }
                    if (!Visuals.realName(entity).equals(real)) {
                        ClientTest.failStep("the real name is lost behind the override");
                    }

                    Visuals.plainSkins.add(entity.method_5667());
                    // The plain-skin entry must make method_52814 of the entity equal
                    // class_1068.method_4648 for the same UUID.
                    if (!entity.method_52814().equals(class_1068.method_4648(entity.method_5667()))) {
                        ClientTest.failStep("the plain skin override isn't used");
                    }
                    Visuals.reset();
                    if (!entity.method_5477().getString().equals(real)) {
                        ClientTest.failStep("the name override stayed after resetting");
                    }
                } else {
                    ClientTest.failStep("no recorded player to rename");
                }

                // A second player's view of the same moment: another recording
                // made by someone else, close in time.
                try {
                    // The clip is copied as "Another player.hsr" and its replay.json metadata is
                    // given a different recorder name and a random id. The archive is only read
                    // inside its own try block, so it is closed before Hsr.update rewrites the
                    // same file.
                    other = SessionRecorder.folder().resolve("Another player.hsr");
                    Files.copy(clip, other, StandardCopyOption.REPLACE_EXISTING);
                    Hsr.Meta meta;
                    try (var archive = new Hsr.Archive(other)) {
                        meta = archive.meta;
                    }
                    meta.recordedBy = "Alex";
                    meta.recordedById = UUID.randomUUID().toString();
                    Hsr.update(other, Map.of("replay.json",
                            meta.toJson().getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    ClientTest.failStep("couldn't make another player's recording: " + e);
                }
                // The viewer seeks to 500 ms after the build before SyncedViews.find looks for
                // other recordings that cover this moment.
                viewer.seekNow(towerEnd + 500);
                List<SyncedViews.View> views = SyncedViews.find(viewer);
                Hindsight.LOGGER.info("Replay test: other views of this moment: {}", views);
                syncedView = null;
                for (var view : views) {
                    if (view.file().equals(other)) syncedView = view;
                    if (view.file().equals(clip)) {
                        ClientTest.failStep("our own clip is listed as another player's view");
                    }
                }
                // Without a matching view, step 24 cannot run, since it reads syncedView.at(). The
                // step reports the failure and skips the queueing below.
                if (syncedView == null) {
                    ClientTest.failStep("another player's recording isn't found as another view of this moment");
                    ClientTest.advance(5);
                    ClientTest.advance(5);
                    break;
                }

                // Export everyone's view: the queue must carry a job per recording.
                int queued = ExportQueue.jobs().size();
                viewer.path().time.clear();
                viewer.path().camera.clear();
                viewer.path().putTime(0, towerEnd);
                viewer.path().putTime(1000, towerEnd + 1000);
                SyncedViews.queueEveryView(viewer);
                if (ExportQueue.jobs().size() < queued + 2) {
                    ClientTest.failStep("everyone's view wasn't queued");
                }
                while (ExportQueue.jobs().size() > queued) ExportQueue.remove(queued);
                // watch() switches the viewer to the other recording; step 24 waits until
                // ReplayViewer.current() shows that file.
                Hindsight.LOGGER.info("Replay test: {}", SyncedViews.watch(viewer, syncedView).getString());
                ClientTest.resetTimeout();
                ClientTest.advance(10);
            }
            case 24 -> {
                // Watching another player's moment: that replay opens at about
                // the same time, with a camera of its own.
                var viewer = ReplayViewer.current();
                // Keeps polling until the viewer has loaded and shows the copied file; an older
                // viewer still open does not count.
                if (!loaded(mc) || viewer == null || !viewer.file.equals(other)) return;
                var spectating = mc.method_1560();
                // The opened view must be within 1500 ms of the synced moment and must have a
                // camera entity other than mc.field_1724. Until 400 timeout ticks pass, a mismatch
                // only means waiting.
                if (Math.abs(viewer.clock() - syncedView.at()) > 1500
                        || spectating == null || spectating == mc.field_1724) {
                    if (ClientTest.timeoutTick() < 400) break;
                    ClientTest.failStep("the other view opened at " + viewer.clock()
                            + " (expected " + syncedView.at() + "), camera " + spectating);
                }
                ClientTest.shot(mc);
                viewer.close(false);
                ClientTest.advance(20);
            }
            case 25 -> {
                // Open our own recording again: the named shot must have been saved.
                open(mc, recording);
            }
            case 26 -> {
                if (!loaded(mc)) return;
                if (!ReplayViewer.current().timelines.paths.containsKey("flight")) {
                    ClientTest.failStep("the named shot wasn't saved in the replay");
                }
                try {
                    // The fake second recording is deleted here, after step 26 has reopened our
                    // own file, so it does not linger in the recordings folder.
                    if (other != null) Files.deleteIfExists(other);
                } catch (Exception ignored) {
                }
                ClientTest.advance(5);
            }
            case 27 -> {
                // A jump back must start from a snapshot at or before the target.
                var viewer = ReplayViewer.current();
                // Index 0 of snapshotCounts is the number of snapshots. With none, a backward seek
                // has nothing to start from, and the later check is skipped.
                int[] counts = viewer.snapshotCounts();
                Hindsight.LOGGER.info("Replay test: {} snapshots in the recording", counts[0]);
                if (counts[0] == 0) {
                    ClientTest.failStep("the recording has no snapshots");
                }
                // The first seek goes to the end so the timed seek that follows is a jump
                // backwards. Its time is logged in milliseconds, using nanoTime divided by
                // 1,000,000.
                viewer.seekNow(viewer.duration());
                long started = System.nanoTime();
                viewer.seekNow(towerEnd + 1500);
                Hindsight.LOGGER.info("Replay test: jumped back in {} ms",
                        (System.nanoTime() - started) / 1_000_000);
                // Index 2 of snapshotCounts is what the code reads as evidence that the backward
                // seek started from a snapshot; 0 is reported.
                if (counts[0] > 0 && viewer.snapshotCounts()[2] == 0) {
                    ClientTest.failStep("jumping back didn't start from a snapshot");
                }
                ClientTest.resetTimeout();
                ClientTest.advance(20);
            }
            case 28 -> {
                if (!loaded(mc)) return;
                int built = 0;
                for (var p : ClientTest.tower()) {
                    if (!mc.field_1687.method_8320(p).method_26215()) built++;
                }
                if (built < ClientTest.tower().size()) {
                    ClientTest.failStep("after jumping back via a snapshot the tower has "
                            + built + "/" + ClientTest.tower().size() + " blocks");
                }
                if (findRecordedPlayer(mc) == null) {
                    ClientTest.failStep("after jumping back via a snapshot the recorded player is missing");
                }
                // Jump to just before the build: the tower must be gone again.
                ReplayViewer.current().seekNow(towerStart - 300);
                int air = 0;
                for (var p : ClientTest.tower()) {
                    if (mc.field_1687.method_8320(p).method_26215()) air++;
                }
                if (air < ClientTest.tower().size() / 2) {
                    ClientTest.failStep("jumping back before the tower still shows "
                            + (ClientTest.tower().size() - air) + " blocks");
                }
                ClientTest.advance(5);
            }
            case 29 -> {
                // Clip / trim: keep only the tail of the original, save a copy.
                var viewer = ReplayViewer.current();
                leftAt = System.currentTimeMillis() - 1000;
                // The trim starts 400 ms before the end of the build, clamped at 0. For example,
                // towerEnd 8000 gives 7600, and towerEnd 300 gives 0.
                trimmedFrom = Math.max(0, towerEnd - 400);
                Hindsight.LOGGER.info("Replay test: trim {}",
                        ReplayTrim.save(viewer, trimmedFrom, viewer.duration()).getString());
                ClientTest.resetTimeout();
                ClientTest.advance(5);
            }
            case 30 -> {
                Path copy = null;
                // The trimmed copy is recognised by "(" in its name, the .hsr extension and a
                // modification time at or after leftAt. The newest match wins. A listing error
                // leaves copy null, and the step keeps polling for up to 1200 ticks.
                try (var files = Files.list(SessionRecorder.folder())) {
                    copy = files.filter(rec -> rec.getFileName().toString().contains("(")
                                    && rec.getFileName().toString().endsWith(".hsr")
                                    && rec.toFile().lastModified() >= leftAt)
                            .max(Comparator.comparingLong(rec -> rec.toFile().lastModified()))
                            .orElse(null);
                } catch (Exception ignored) {
                }
                if (copy == null) {
                    if (ClientTest.timeoutTick() > 1200) {
                        ClientTest.failStep("the trimmed copy was never saved");
                        ClientTest.advance(5);
                        ClientTest.advance(5);
                    }
                    return;
                }
                trimmed = copy;
                try (Recording trimmedRecording = Recording.open(copy)) {
                    // The expected length is what was kept: duration minus trimmedFrom. For
                    // duration 20000 and trimmedFrom 7600 that is 12400, and anything from 10900
                    // to 13900 passes the 1500 ms tolerance.
                    int expected = ReplayViewer.current().duration() - trimmedFrom;
                    if (Math.abs(trimmedRecording.duration - expected) > 1500) {
                        ClientTest.failStep("the trimmed copy lasts " + trimmedRecording.duration
                                + " ms, expected about " + expected);
                    }
                } catch (Exception e) {
                    ClientTest.failStep("the trimmed copy is unreadable: " + e);
                }
                ReplayViewer.current().close(false);
                ClientTest.advance(20);
            }
            case 31 -> open(mc, trimmed);

            case 32 -> {
                if (!loaded(mc)) return;
                // One second into the copy is about 600 ms after towerEnd in the original, so at
                // least half of the tower should already stand.
                ReplayViewer.current().seekNow(1000);
                int built = 0;
                for (var p : ClientTest.tower()) {
                    if (!mc.field_1687.method_8320(p).method_26215()) built++;
                }
                if (built < ClientTest.tower().size() / 2) {
                    ClientTest.failStep("the trimmed copy starts with only "
                            + built + "/" + ClientTest.tower().size() + " tower blocks");
                }
                if (findRecordedPlayer(mc) == null) {
                    ClientTest.failStep("the trimmed copy is missing the recorded player");
                }
                ClientTest.shot(mc);
                ReplayViewer.current().close(false);
                ClientTest.advance(20);
            }
            case 33 -> open(mc, recording);
            case 34 -> {
                if (!loaded(mc)) return;
                ReplayViewer.current().seekNow(towerEnd + 1000);
                ClientTest.advance(10);
            }
            case 35 -> {
                var viewer = ReplayViewer.current();
                try {
                    // Round trip: hsr -> Flashback's own format -> read it back.
                    Path out = mc.field_1697.toPath()
                            .resolve("flashback").resolve("replays").resolve("hindsight-test.zip");
                    Files.deleteIfExists(out);
                    ReplayConvert.toFlashback(viewer.file, out, viewer.path(), viewer.markers, "Hindsight test");
                    try (var archive = new Flashback.Archive(out)) {
                        // Fewer than 40 ticks is reported; at 50 ms a tick, as step 48 counts
                        // them, that is 2000 ms.
                        if (archive.totalTicks() < 40) {
                            ClientTest.failStep("Flashback export has only " + archive.totalTicks() + " ticks");
                        }
                        boolean spawned = false, chunks = false;
                        // Only the first chunk is scanned. It must contain both a local-player
                        // creation action and a cached level-chunk action.
                        try (var reader = archive.chunk(archive.chunks.getFirst())) {
                            Flashback.Action action;
                            while ((action = reader.next()) != null) {
                                spawned |= action.name().equals("flashback:action/create_local_player");
                                chunks |= action.name().equals("flashback:action/level_chunk_cached");
                            }
                        }
                        if (!spawned) ClientTest.failStep("Flashback export has no local player");
                        if (!chunks) ClientTest.failStep("Flashback export has no world chunks");
                    }
                    // import it back
                    imported = ReplayConvert.importFlashback(out);

                    // renaming a replay moves the file
                    Path rehearsal = viewer.file.resolveSibling("hindsight rename test.hsr");
                    Files.copy(viewer.file, rehearsal, StandardCopyOption.REPLACE_EXISTING);
                    Path renamed = ReplayListScreen.renameReplay(rehearsal,
                            ReplayListScreen.Source.HINDSIGHT, "Renamed: test?");
                    if (renamed == null || !Files.exists(renamed) || Files.exists(rehearsal)) {
                        ClientTest.failStep("renaming a replay didn't work: " + renamed);
                    } else {
                        Files.delete(renamed);
                    }

                    Path mcpr = mc.field_1697.toPath()
                            .resolve("replay_recordings").resolve("hindsight-test.mcpr");
                    Files.createDirectories(mcpr.getParent());
                    Files.deleteIfExists(mcpr);
                    // The converted .mcpr must open as a Recording and hold exactly one packet
                    // more than the source. For example, 5000 packets in must give 5001 out.
                    ReplayConvert.toReplayMod(viewer.file, mcpr);
                    int packetsIn = 0, packetsOut = 0;
                    try (Recording original = Recording.open(viewer.file);
                         var packets = original.packets()) {
                        while (packets.next() != null) packetsIn++;
                    }
                    try (Recording converted = Recording.open(mcpr);
                         var packets = converted.packets()) {
                        while (packets.next() != null) packetsOut++;
                        if (ReplayViewer.problem(converted) != null) {
                            ClientTest.failStep("ReplayMod copy can't be opened: "
                                    + ReplayViewer.problem(converted));
                        }
                    }
                    if (packetsOut != packetsIn + 1) {
                        ClientTest.failStep("ReplayMod copy has " + packetsOut + " packets, expected "
                                + (packetsIn + 1));
                    }
                    // replayMod is set only after every conversion check has run without throwing;
                    // any exception above ends the run before step 39 could open it.
                    replayMod = mcpr;
                } catch (Exception e) {
                    Hindsight.LOGGER.error("Flashback round trip failed", e);
                    ClientTest.failStep("Flashback round trip failed: " + e);
                    ClientTest.end(mc);
                    return;
                }
                viewer.close(false);
                ClientTest.advance(20);
            }
            case 36 -> open(mc, imported);

            case 37 -> {
                if (!loaded(mc)) return;
                ReplayViewer.current().seekNow(towerEnd + 1000);
                ClientTest.advance(20);
            }
            case 38 -> {
                if (!loaded(mc)) return;
                int built = 0;
                for (var p : ClientTest.tower()) {
                    if (!mc.field_1687.method_8320(p).method_26215()) built++;
                }
                if (built < ClientTest.tower().size()) {
                    ClientTest.failStep("after Flashback round trip the tower has "
                            + built + "/" + ClientTest.tower().size() + " blocks");
                }
                if (findRecordedPlayer(mc) == null) {
                    ClientTest.failStep("after Flashback round trip the recorded player is missing");
                }
                // hasVoices must still be true after the round trip, as it was for the original in
                // step 15.
                if (!ReplayViewer.current().hasVoices()) {
                    ClientTest.failStep("after Flashback round trip the voice chat is missing");
                }
                ClientTest.shot(mc);
                ReplayViewer.current().close(false);
                ClientTest.advance(20);
            }
            case 39 -> open(mc, replayMod);

            case 40 -> {
                if (!loaded(mc)) return;
                ReplayViewer.current().seekNow(towerEnd + 1000);
                ClientTest.advance(20);
            }
            case 41 -> {
                if (!loaded(mc)) return;
                int built = 0;
                for (var p : ClientTest.tower()) {
                    if (!mc.field_1687.method_8320(p).method_26215()) built++;
                }
                if (built < ClientTest.tower().size()) {
                    ClientTest.failStep("the ReplayMod copy shows "
                            + built + "/" + ClientTest.tower().size() + " tower blocks");
                }
                if (findRecordedPlayer(mc) == null) {
                    ClientTest.failStep("the ReplayMod copy is missing the recorded player");
                }
                ReplayViewer.current().close(false);
                ClientTest.advance(20);
            }
            case 42 -> {
                // Highlight reel from the replay's markers.
                open(mc, recording);
            }
            case 43 -> {
                if (!loaded(mc)) return;
                var viewer = ReplayViewer.current();
                // HighlightReel.plan picks clips from the viewer's markers; with no clips, the
                // reel checks are skipped.
                var plan = HighlightReel.plan(viewer);
                Hindsight.LOGGER.info("Replay test: highlight reel plan: {} clips, {} ms, from markers {}",
                        plan.clips().size(), plan.totalMs(), viewer.markers);
                if (plan.clips().isEmpty()) {
                    ClientTest.failStep("the highlight reel found no moments (markers: " + viewer.markers + ")");
                    ClientTest.advance(0);
                    return;
                }
                for (var clip : plan.clips()) {
                    // Each clip must start at 0 or later, end at or before the replay's duration,
                    // and span at most 16500 ms.
                    if (clip[1] - clip[0] > 16_500 || clip[0] < 0 || clip[1] > viewer.duration()) {
                        ClientTest.failStep("a highlight clip is out of bounds: " + clip[0] + " to " + clip[1]);
                    }
                }
                // beside the player too
                for (var key : HighlightReel.build(plan, viewer.recordedPlayerId(),
                        HighlightReel.Style.BESIDE).camera) {
                    if (key.follow != viewer.recordedPlayerId()) {
                        ClientTest.failStep("a beside-style keyframe doesn't follow the recorded player");
                    }
                }
                // And queue the whole thing for export
                exportsBefore = exportCount();
                var queued = HighlightReel.make(viewer, HighlightReel.Style.EYES);
                Hindsight.LOGGER.info("Replay test: highlight reel {}", queued.getString());
                var reel = viewer.timelines.paths.get("Highlights");
                if (reel == null) {
                    ClientTest.failStep("the Highlights shot wasn't saved: " + queued.getString());
                } else {
                    // Each clip needs two time keys, a start and an end. The length may exceed the
                    // planned total by about 1 ms per gap between clips: 3 clips of 12000 ms in
                    // all give about 12002 ms, within 2.
                    if (reel.time.size() != plan.clips().size() * 2) {
                        ClientTest.failStep("the reel has " + reel.time.size() + " time keys for "
                                + plan.clips().size() + " clips");
                    }
                    for (var key : reel.camera) {
                        if (key.spectate != viewer.recordedPlayerId()) {
                            ClientTest.failStep("a reel keyframe doesn't look through the recorded player's eyes");
                        }
                    }
                    if (Math.abs(reel.length() - plan.totalMs() - (plan.clips().size() - 1)) > 2) {
                        ClientTest.failStep("the reel lasts " + reel.length() + " ms, planned " + plan.totalMs());
                    }
                }
                if (!ExportQueue.running()) {
                    ClientTest.failStep("the highlight reel didn't start exporting: " + queued.getString());
                }
                ClientTest.resetTimeout();
                ClientTest.advance(5);
            }
            case 44 -> {
                // Waits while the queue or the exporter is busy, for up to 4800 ticks, then stops
                // the queue and goes on.
                if (ExportQueue.running() || VideoExporter.active()) {
                    if (ClientTest.timeoutTick() > 4800) {
                        ClientTest.failStep("the highlight reel export never finished");
                        ExportQueue.stop();
                    } else break;
                }
                // The case runs in two phases. Until everyoneStarted is set, it checks the single
                // reel and queues one reel per recorder. After that, it waits and checks that both
                // videos came out.
                if (!everyoneStarted) {
                    // The reel itself rendered: one MP4 out of the queue.
                    int exports = exportCount();
                    var made = newest(VideoExporter.folder());
                    Hindsight.LOGGER.info("Replay test: highlight reel exported {} ({} exports, was {})",
                            made, exports, exportsBefore);
                    // Success needs the MP4 count to have grown, a newest output ending in .mp4,
                    // and a size of at least 10,000 bytes.
                    if (exports <= exportsBefore || made == null) {
                        ClientTest.failStep("no highlight reel video was exported");
                    } else if (!made.getFileName().toString().endsWith(".mp4")) {
                        ClientTest.failStep("the highlight reel isn't an MP4: " + made.getFileName());
                    } else {
                        try {
                            if (Files.size(made) < 10_000) {
                                ClientTest.failStep("the highlight reel video is tiny: " + Files.size(made) + " bytes");
                            }
                        } catch (IOException e) {
                            ClientTest.failStep("couldn't read the highlight reel video: " + e);
                        }
                    }

                    // "Create for everyone" builds one reel per recorded player.
                    // Make a second player for it, from the same test data.
                    var viewer = ReplayViewer.current();
                    try {
                        // This copy is made from the full recording rather than the clip, and
                        // again gets a different recorder name and a random id.
                        other = SessionRecorder.folder().resolve("Another player.hsr");
                        Files.copy(recording, other,
                                StandardCopyOption.REPLACE_EXISTING);
                        Hsr.Meta meta;
                        try (var archive = new Hsr.Archive(other)) {
                            meta = archive.meta;
                        }
                        meta.recordedBy = "Alex";
                        meta.recordedById = UUID.randomUUID().toString();
                        Hsr.update(other, Map.of("replay.json",
                                meta.toJson().getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        ClientTest.failStep("couldn't make another player's recording: " + e);
                    }
                    exportsBefore = exportCount();
                    var everyone = HighlightReel.makeEveryone(viewer, HighlightReel.Style.BESIDE);
                    Hindsight.LOGGER.info("Replay test: everyone's reels: {} ({} jobs queued)",
                            everyone.getString(), ExportQueue.jobs().size());
                    // Exactly 2 jobs are expected, one per recorder: our own recording and the
                    // renamed copy.
                    if (ExportQueue.jobs().size() != 2) {
                        ClientTest.failStep("everyone's reels queued " + ExportQueue.jobs().size()
                                + " jobs, expected ours and Alex's");
                    }
                    if (!ExportQueue.running()) {
                        ClientTest.failStep("everyone's reels didn't start: " + everyone.getString());
                    }
                    // Setting the flag and breaking without advancing makes the next ticks wait in
                    // the block above and then go on to the second check.
                    everyoneStarted = true;
                    ClientTest.resetTimeout();
                    break;
                }
                int exports = exportCount();
                Hindsight.LOGGER.info("Replay test: everyone's reels exported {} videos",
                        exports - exportsBefore);
                // At least 2 new MP4 files must exist since exportsBefore was reset just before
                // makeEveryone.
                if (exports < exportsBefore + 2) {
                    ClientTest.failStep("everyone's reels exported " + (exports - exportsBefore)
                            + " videos, expected 2");
                }
                try {
                    // The copy has served its purpose and is removed; a failed delete is ignored.
                    if (other != null) Files.deleteIfExists(other);
                } catch (Exception ignored) {
                }
                var viewer = ReplayViewer.current();
                Hindsight.LOGGER.info("Replay test: closing {} after everyone's reels",
                        viewer == null ? null : viewer.file.getFileName());
                // A null viewer is tolerated so the step can still advance.
                if (viewer != null) viewer.close(false);
                Hindsight.LOGGER.info("Replay test: closed; on to the optional steps");
                ClientTest.advance(20);
            }
            case 45 -> {
                // A recording made on the server side, if one was given.
                String path = System.getProperty("hindsight.serverrecording");
                Hindsight.LOGGER.info("Replay test: server-side recording step ({})", path);
                // Without the system property there is no server-side file to open.
                if (path == null) {
                    ClientTest.advance(0);
                    ClientTest.advance(0);
                    return;
                }
                open(mc, Path.of(path));
            }
            case 46 -> {
                // The server's recording opened in our viewer.
                if (!loaded(mc)) return;
                var viewer = ReplayViewer.current();
                // Counting happens halfway through the recording, so both the world and the
                // recorded player should be present.
                viewer.seekNow(viewer.duration() / 2);
                int entities = 0;
                for (var e : mc.field_1687.method_18112()) entities++;
                int blocks = 0;
                class_2338 centre = mc.field_1724.method_24515();
                // Counts non-air positions in a box with corners offset by -8 and +8 on each axis
                // from the camera's block position. Zero means the recording shows no world.
                for (var p : class_2338.method_10097(centre.method_10069(-8, -8, -8), centre.method_10069(8, 8, 8))) {
                    if (!mc.field_1687.method_8320(p).method_26215()) blocks++;
                }
                // If the recorded player's id finds nothing, the first class_745 entity whose name
                // text equals recordedBy() is used instead.
                var recorded = mc.field_1687.method_8469(viewer.recordedPlayerId());
                for (var e : mc.field_1687.method_18112()) {
                    if (recorded == null && e instanceof class_745
                            && e.method_5477().getString().equals(viewer.recordedBy())) {
                        recorded = e;
                    }
                }
                Hindsight.LOGGER.info("Replay test: the server-side recording by {} lasts {} ms; mid-way {} entities"
                        + " and {} blocks around the camera; recorded player {}",
                        viewer.recordedBy(), viewer.duration(), entities, blocks, recorded);
                // A server-side recording shorter than 10,000 ms is reported.
                if (viewer.duration() < 10_000) {
                    ClientTest.failStep("the server-side recording lasts only " + viewer.duration() + " ms");
                }
                if (blocks == 0) {
                    ClientTest.failStep("the server-side recording shows no world");
                }
                if (recorded == null) {
                    ClientTest.failStep("the server-side recording is missing the recorded player");
                }
                viewer.seekNow(viewer.duration() / 4);
                ClientTest.shot(mc);
                viewer.close(false);
                ClientTest.advance(20);
            }
            case 47 -> {
                // A Flashback replay made by Flashback itself, if one was given.
                String path = System.getProperty("hindsight.importtest");
                if (path == null) {
                    ClientTest.end(mc);
                    return;
                }
                try {
                    imported = ReplayConvert.importFlashback(Path.of(path));
                    Hindsight.LOGGER.info("Replay test: imported the real Flashback replay {} as {}",
                            path, imported.getFileName());
                    open(mc, imported);
                } catch (Exception e) {
                    ClientTest.failStep("couldn't import the real Flashback replay: " + e);
                    ClientTest.end(mc);
                }
            }
            case 48 -> {
                if (!loaded(mc)) return;
                var viewer = ReplayViewer.current();
                viewer.seekNow(viewer.duration() / 2);
                int entities = 0;
                for (var e : mc.field_1687.method_18112()) entities++;
                int blocks = 0;
                class_2338 centre = mc.field_1724.method_24515();
                for (var p : class_2338.method_10097(centre.method_10069(-8, -8, -8), centre.method_10069(8, 8, 8))) {
                    if (!mc.field_1687.method_8320(p).method_26215()) blocks++;
                }
                Hindsight.LOGGER.info("Replay test: the real Flashback replay lasts {} ms; mid-way {} entities"
                        + " and {} blocks around the camera", viewer.duration(), entities, blocks);
                // same length as Flashback itself saw
                int flashbackMs = -1;
                try (ZipFile zip = new ZipFile(
                        System.getProperty("hindsight.importtest"))) {
                    JsonObject metadata = JsonParser.parseReader(new InputStreamReader(
                            zip.getInputStream(zip.getEntry("metadata.json")), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // total_ticks is converted at 50 ms a tick: 400 ticks give 20000 ms. The
                    // import may differ from that by at most 100 ms.
                    flashbackMs = metadata.get("total_ticks").getAsInt() * 50;
                } catch (Exception e) {
                    ClientTest.failStep("couldn't read the real Flashback replay's length: " + e);
                }
                // flashbackMs stays at -1 if the metadata could not be read, and then the length
                // comparison is skipped.
                if (flashbackMs >= 0 && Math.abs(viewer.duration() - flashbackMs) > 100) {
                    ClientTest.failStep("the real Flashback replay imported as " + viewer.duration()
                            + " ms, Flashback says " + flashbackMs);
                }
                if (blocks == 0) {
                    ClientTest.failStep("the real Flashback replay shows no world");
                }
                ClientTest.shot(mc);
                viewer.close(false);
                ClientTest.advance(20);
            }
            case 49 -> ClientTest.end(mc);
            default -> {
            }
        }
    }

    /**
     * Tick counter for the camera flight in step 23; step 22 resets it.
     */
    private static int flyTicks;
    /**
     * Width and height from step 17, read back in step 18.
     */
    private static int[] windowBefore = {0, 0};

    /**
     * Finds the first file in the video's folder whose name starts with the video's full file name
     * plus ".voice-". Its samples are read after a 44-byte header, and a peak under 200 fails. The
     * subtitle name drops a trailing .mp4 or .webm, so "reel.mp4" becomes "reel.srt". The
     * subtitles must contain the chat name and an SRT time arrow.
     */
    private static void checkStemsAndSubtitles(Path video) throws IOException {
        String base = video.getFileName().toString();
        // a separate voice file next to it, with voice in it
        Path stem = null;
        try (var files = Files.list(video.getParent())) {
            stem = files.filter(f -> f.getFileName().toString().startsWith(base + ".voice-"))
                    .findFirst().orElse(null);
        }
        if (stem == null) {
            ClientTest.failStep("no separate voice file beside the video");
        } else {
            byte[] wav = Files.readAllBytes(stem);
            ByteBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44)
                    .order(ByteOrder.LITTLE_ENDIAN);
            int loudest = 0;
            while (pcm.remaining() >= 2) loudest = Math.max(loudest, Math.abs(pcm.getShort()));
            Hindsight.LOGGER.info("Replay test: voice file {} peaks at {}", stem.getFileName(), loudest);
            if (loudest < 200) {
                ClientTest.failStep("the separate voice file is silent (peak " + loudest + ")");
            }
        }
        // subtitles with the chat message in it
        Path srt = video.resolveSibling(base.replaceAll("\\.(mp4|webm)$", "") + ".srt");
        if (!Files.exists(srt)) {
            ClientTest.failStep("no subtitles file beside the video");
        } else {
            String text = Files.readString(srt);
            if (!text.contains("Steve") || !text.contains(" --> ")) {
                ClientTest.failStep("the subtitles miss the chat: " + text);
            }
        }
    }

    /**
     * The extremes start at opposite ends, so the first sample sets both min and max, and an empty
     * range fails the span checks in step 18.
     */
    private static float fovMin = Float.MAX_VALUE, fovMax = -Float.MAX_VALUE;
    private static long timeMin = Long.MAX_VALUE, timeMax = Long.MIN_VALUE;
    /**
     * Set when the test sound is played and never cleared, so the sound plays only during the
     * first export.
     */
    private static boolean notePlayed;
    /**
     * Path of the copied recording used as a second player's view, in steps 23 and 44; it is
     * deleted after use in each.
     */
    private static Path other;
    /**
     * Set in step 23 to the view whose file is the copy. Step 24 compares the viewer's clock with
     * its at().
     */
    private static SyncedViews.View syncedView;
    /**
     * Start of the trim in milliseconds, from step 29; step 30 uses it to work out the expected
     * length.
     */
    private static int trimmedFrom;
    /**
     * MP4 count before the highlight reel exports; step 44 compares against it twice.
     */
    private static int exportsBefore;
    /**
     * Switches step 44 from its first phase to its second.
     */
    private static boolean everyoneStarted;

    /**
     * Hsr.writeCamera takes a whole Timelines, so one path is placed under the key "" to write it
     * alone.
     */
    private static CameraPath.Timelines single(CameraPath path) {
        var timelines = new CameraPath.Timelines();
        timelines.paths.put("", path);
        return timelines;
    }
    private static boolean shadersBefore;

    /**
     * Looks up the shader API class by name through reflection, so the test runs with or without
     * it. A missing class or method gives false.
     */
    private static boolean shadersInUse() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return (boolean) api.getMethod("isShaderPackInUse").invoke(instance);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
    private static Path replayMod;
    private static Path imported;
    private static Path trimmed;

    /**
     * Reads mc.field_1687.method_8532(); step 17 compares it modulo 24000 with 6000.
     */
    private static long dayTime(class_310 mc) {
        return mc.field_1687.method_8532();
    }

    /**
     * Opens the file behind a new class_442 and calls advance. If opening throws, the run ends,
     * because the following step would wait for a viewer that never comes.
     */
    private static void open(class_310 mc, Path file) {
        try {
            ReplayViewer.open(file, new class_442());
            ClientTest.resetTimeout();
            ClientTest.advance(10);
        } catch (Exception e) {
            ClientTest.failStep("couldn't open replay " + file.getFileName() + ": " + e);
            ClientTest.end(mc);
        }
    }

    /**
     * Ready means a current viewer that is neither loading nor seeking, with McClient.screen()
     * null. Each ready result resets the timeout, so the next wait is measured from here. After
     * 1200 ticks without becoming ready, the run ends.
     */
    private static boolean loaded(class_310 mc) {
        var viewer = ReplayViewer.current();
        boolean ready = viewer != null && !viewer.loading() && !viewer.seeking() && McClient.screen() == null;
        if (!ready && ClientTest.timeoutTick() > 1200) {
            ClientTest.failStep("replay never loaded (screen " + McClient.screen() + ")");
            ClientTest.end(mc);
        }
        if (ready) ClientTest.resetTimeout();
        return ready;
    }

    /**
     * Returns the first class_745 entity whose UUID text equals testUuid, or null. testUuid must
     * already be set by step 13.
     */
    private static class_1297 findRecordedPlayer(class_310 mc) {
        for (var entity : mc.field_1687.method_18112()) {
            if (entity instanceof class_745
                    && entity.method_5667().toString().equals(testUuid)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Counts files ending in .mp4 in the export folder. If the folder cannot be listed, it gives
     * 0, which the callers then read as no exports.
     */
    private static int exportCount() {
        try (Stream<Path> files = Files.list(VideoExporter.folder())) {
            return (int) files.filter(f -> f.toString().endsWith(".mp4")).count();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns null if the folder does not exist. Logs, partial .writing files, subtitles, WAV
     * files and the "recording" and "importing" entries are skipped, so only finished outputs
     * count.
     */
    private static Path newest(Path folder) {
        if (!Files.isDirectory(folder)) return null;
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> candidates = files.filter(f -> !f.getFileName().toString().endsWith(".log"))
                    .filter(f -> !f.getFileName().toString().endsWith(".writing"))
                    .filter(f -> !f.getFileName().toString().endsWith(".srt"))
                    .filter(f -> !f.getFileName().toString().endsWith(".wav"))
                    .filter(f -> !f.getFileName().toString().equals("recording"))
                    .filter(f -> !f.getFileName().toString().equals("importing"))
                    .toList();
            // Only what was made during this run counts; older files come
            // from earlier runs.
            Path best = null;
            long bestTime = 0;
            for (Path f : candidates) {
                long time = Files.getLastModifiedTime(f).toMillis();
                // Skips files older than leftAt and keeps the one with the strictly latest time,
                // so on a tie the file listed first wins. For example, with leftAt 1000, files at
                // 900, 1500 and 1500 give the first file at 1500.
                if (time < leftAt || best != null && time <= bestTime) continue;
                best = f;
                bestTime = time;
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }
}
