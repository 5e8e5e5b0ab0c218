package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Recording;
import com.ralnobex.hindsight.core.replay.VoiceTrack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Save a section of a replay as a new .hsr — cut from {@code from} to {@code to}, with the
 * state at the cut carried into the start of the new file.
 */
public final class ReplayTrim {
    private ReplayTrim() {
    }

    /** @return the chat line to show now; the save runs (and reports again) in the background */
    public static class_2561 save(ReplayViewer viewer, int from, int to) {
        if (viewer.recording.kind != Recording.Kind.HINDSIGHT) {
            return class_2561.method_43471("hindsight.trim.hsr_only");
        }
        from = Math.max(0, from);
        to = Math.min(viewer.duration(), to);
        // This also refuses ranges where clamping left the end before the start.
        if (to - from < 1000) {
            return class_2561.method_43471("hindsight.trim.too_short");
        }

        // replay up to `from` and snapshot the state there to carry into the new file
        viewer.seekNow(from);
        List<byte[]> start = from > 0 ? viewer.snapshotHere() : null;
        if (from > 0 && start == null) {
            return class_2561.method_43469("hindsight.trim.failed", "couldn't capture the start");
        }
        // Read after the seek, so it marks the first record not covered by the snapshot.
        int resumeAt = viewer.recordsRead();

        int begin = from, end = to;
        Path source = viewer.file;
        // copy the camera shots here so the background thread works on its own copy
        CameraPath.Timelines timelines = Hsr.readCamera(Hsr.writeCamera(viewer.timelines));
        List<Markers.Marker> markers = new ArrayList<>(viewer.markers);
        Path target = unusedName(source, " (" + ReplayHud.time(from) + "-" + ReplayHud.time(to) + ")");

        Thread thread = new Thread(() -> {
            try {
                write(source, target, start, resumeAt, begin, end, timelines, markers);
                // Chat is posted on the client thread, not from this worker.
                class_310.method_1551().execute(() -> McClient.chat(
                        class_2561.method_43469("hindsight.trim.done", target.getFileName().toString())));
            } catch (Exception e) {
                Hindsight.LOGGER.warn("Couldn't save a trimmed replay", e);
                class_310.method_1551().execute(() -> McClient.chat(
                        class_2561.method_43469("hindsight.trim.failed", String.valueOf(e.getMessage()))));
            }
        }, "Hindsight replay trim");
        // A non-daemon thread keeps the JVM alive until the file is written.
        thread.setDaemon(false); // let it finish writing even if we're closing
        thread.start();
        return class_2561.method_43471("hindsight.trim.working");
    }

    static void write(Path source, Path target, List<byte[]> start, int resumeAt, int from, int to,
                      CameraPath.Timelines timelines, List<Markers.Marker> markers) throws IOException {
        Path work = Files.createTempDirectory("hindsight-trim");
        try (Recording in = Recording.open(source);
             Recording.Packets records = in.records()) {
            Path stream = work.resolve("stream.bin");
            Map<String, byte[]> extras = new HashMap<>();
            Hsr.Meta meta;
            try (Hsr.Archive archive = new Hsr.Archive(source)) {
                meta = archive.meta;
                byte[] dims = archive.entry("dimensions.bin");
                if (dims != null) extras.put("dimensions.bin", dims);

                // voice in range, shifted to zero
                List<VoiceTrack.Piece> voice = VoiceTrack.read(archive.entry("voice.bin"));
                if (!voice.isEmpty()) {
                    Path voiceFile = work.resolve("voice.bin");
                    try (VoiceTrack.Writer voiceWriter = new VoiceTrack.Writer(voiceFile)) {
                        for (VoiceTrack.Piece piece : voice) {
                            if (piece.time() < from || piece.time() > to) continue;
                            voiceWriter.write(new VoiceTrack.Piece(piece.time() - from, piece.kind(),
                                    piece.speaker(), piece.x(), piece.y(), piece.z(),
                                    piece.distance(), piece.whispering(), piece.samples()));
                        }
                    }
                    extras.put("voice.bin", Files.readAllBytes(voiceFile));
                }
            }

            // phase 0 and 1 records from the beginning, then the carried start state, then the
            // records in the range, shifted to begin at zero
            try (Hsr.Writer out = new Hsr.Writer(stream)) {
                Recording.Packet record;
                int index = 0;
                // With no snapshot (from is 0), phase 0 and 1 records take the normal path below
                // and keep their own shifted times.
                boolean started = start == null; // nothing to carry → no pre-phase at all
                while ((record = records.next()) != null) {
                    int position = index++;
                    if (!started) {
                        if (record.phase() == Hsr.LOGIN || record.phase() == Hsr.CONFIGURATION) {
                            // kept at time zero
                            out.write(record.phase(), 0, record.data(), 0, record.data().length);
                            continue;
                        }
                        // the carried start state goes in once, before the first other record
                        for (byte[] spawn : start) out.write(Hsr.PLAY, 0, spawn, 0, spawn.length);
                        started = true;
                    }
                    // The position counts every record, phase 0 and 1 included, so it must line up
                    // with the viewer's own record count; everything the snapshot already covers
                    // is skipped.
                    if (start != null && position < resumeAt) continue; // already covered by the carried start
                    // Stops at the first record past the end, so anything after it in the stream
                    // is dropped even if it is earlier in time.
                    if (record.time() > to) break;
                    // Records read after the resume point but stamped before the cut are clamped
                    // to zero rather than going negative.
                    out.write(record.phase(), Math.max(0, record.time() - from),
                            record.data(), 0, record.data().length);
                }
            }

            // meta: the new length, with the date moved to the cut's start
            meta.duration = to - from;
            // The date moves on by the same amount as the cut, so a cut at 90000 adds 90000.
            meta.date += from;
            // The start mark is kept only if it lies strictly inside the range; a start of 5000
            // with from 2000 becomes 3000, and anything else becomes 0.
            meta.start = meta.start > from && meta.start < to ? meta.start - from : 0;

            List<Markers.Marker> kept = new ArrayList<>();
            for (Markers.Marker marker : markers) {
                if (marker.time() >= from && marker.time() <= to) {
                    kept.add(new Markers.Marker(marker.time() - from, marker.name(),
                            marker.x(), marker.y(), marker.z(),
                            marker.yaw(), marker.pitch(), marker.roll()));
                }
            }
            if (!kept.isEmpty()) extras.put("markers.json", Hsr.writeMarkers(kept));

            for (CameraPath path : timelines.paths.values()) {
                // Keys outside the range are dropped and the rest are shifted to start at zero.
                // Paths left with no keys are still saved.
                path.time.removeIf(key -> key.replay < from || key.replay > to);
                for (CameraPath.TimeKey key : path.time) key.replay -= from;
            }
            extras.put("camera.json", Hsr.writeCamera(timelines));

            Hsr.write(target, meta, stream, extras);
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                // Reverse order deletes files before the folder that holds them; this runs even
                // when the save fails.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
            }
        }
    }

    private static Path unusedName(Path source, String suffix) {
        String base = source.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
        Path dir = SessionRecorder.folder();
        // Colons become dots, since ':' isn't allowed in file names on Windows.
        Path candidate = dir.resolve(base + suffix.replace(':', '.') + ".hsr");
        // Numbering starts at 2, so the first copy has no number.
        for (int n = 2; Files.exists(candidate); n++) {
            candidate = dir.resolve(base + suffix.replace(':', '.') + " " + n + ".hsr");
        }
        return candidate;
    }
}
