package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.VoiceTrack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Turns a stretch of the rolling buffer into its own {@code .hsr}.
 *
 * <p>A clip is the same format, not a smaller one with a changed schema: a snapshot of the world
 * followed by what followed, time shifted to start at zero. Every behaviour that knows how to play a
 * recording already knows how to play this.
 *
 * <p>The work happens on its own thread, off the render thread.
 */
public final class ClipSaver {

	private ClipSaver() {}

	/**
	 * Hyphens rather than colons, because the time goes into a file name.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH-mm-ss");

	private static volatile boolean saving;

	static boolean saving() {
		return saving;
	}

	/** The last clip written. */
	public static volatile java.nio.file.Path lastSaved;

	public static class_2561 save(SessionRecorder rec) {
		return save(rec, ClientConfig.clipSeconds, "");
	}

	/** The tag, when there is one, names the clip in its chat line and in its file name. */
	public static class_2561 save(SessionRecorder rec, int seconds, String tag) {
		// Only one clip is written at a time.
		if (saving) return class_2561.method_43471("hindsight.clip.busy");

		int now = rec.time();
		// Times are in milliseconds, e.g. now 90000 with 30 s gives from 60000. The start is
		// clamped to 0 near the recording's start.
		int from = Math.max(0, now - seconds * 1000);
		Path dir = rec.dir();
		try {
			// The stream must be on disk before it is read.
			rec.flush();
		} catch (IOException e) {
			return class_2561.method_43469("hindsight.clip.failed", e.getMessage());
		}
		// Copied on the calling thread, before the worker starts.
		List<Markers.Marker> markers = rec.markersNow();
		// Set before the thread starts so a second request reports busy. The finally clears it
		// even on failure.
		saving = true;
		Thread t = new Thread(() -> {
			try {
				Path out = write(dir, from, now, markers, tag);
				lastSaved = out;
				class_2561 told = tag.isEmpty()
						? class_2561.method_43469("hindsight.clip.saved", out.getFileName().toString())
						: class_2561.method_43469("hindsight.clip.auto_saved", tag, out.getFileName().toString());
				// Chat is posted back onto the client thread through execute.
				class_310.method_1551().execute(() ->
					McClient.chat(told.method_27661().method_27692(class_124.field_1060)));
			} catch (Exception e) {
				Hindsight.LOGGER.warn("Couldn't save a clip", e);
				class_310.method_1551().execute(() ->
					McClient.chat(class_2561.method_43469("hindsight.clip.failed", String.valueOf(e.getMessage()))
							.method_27692(class_124.field_1061)));
			} finally {
				saving = false;
			}
		}, "Hindsight clip");
		// The game's exit waits for a clip being written (SessionRecorder.shutdown).
		t.setDaemon(false);
		SessionRecorder.savers.add(t);
		t.start();
		return class_2561.method_43469("hindsight.clip.saving", seconds);
	}

	/** With a retry, because the recorder may be rewriting the file while it is read. */
	private static Hsr.Meta readMeta(Path file) throws IOException {
		// Up to six reads 50 ms apart. The last error is rethrown, with a runtime error wrapped as
		// IOException.
		for (int attempt = 0; ; attempt++) {
			try {
				return Hsr.Meta.fromJson(Files.readString(file));
			} catch (RuntimeException | IOException e) {
				if (attempt >= 5) throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
				try { Thread.sleep(50); } catch (InterruptedException ignored) {}
			}
		}
	}

	static Path write(Path dir, int from, int to, List<Markers.Marker> markers) throws IOException {
		return write(dir, from, to, markers, "");
	}

	static Path write(Path dir, int from, int to, List<Markers.Marker> markers, String tag) throws IOException {
		Path stream = dir.resolve("stream.bin");

		// Find the last snapshot at or before the clip's start. The scan stops at the clip's end.
		int snapIndex = -1;
		int snapTime = 0;
		try (Hsr.Reader r = new Hsr.Reader(Files.newInputStream(stream))) {
			int i = 0;
			Hsr.Rec rec;
			while ((rec = r.next()) != null && rec.time() <= to) {
				if (rec.phase() == Hsr.SNAPSHOT && rec.time() <= from) {
					snapIndex = i;
					snapTime = rec.time();
				}
				i++;
			}
		}

		// Holds the clip's stream and voice file; removed in the finally whether or not the write
		// succeeds.
		Path work = Files.createTempDirectory("hindsight-clip");
		try {
			Path clipStream = work.resolve("stream.bin");
			int last = 0;
			try (Hsr.Reader r = new Hsr.Reader(Files.newInputStream(stream));
			     Hsr.Writer w = new Hsr.Writer(clipStream)) {
				int i = 0;
				boolean setup = true;
				Hsr.Rec rec;
				while ((rec = r.next()) != null && rec.time() <= to) {
					int index = i++;
					// No snapshot at or before from: the stream is copied unshifted from its head
					// up to to.
					if (snapIndex < 0) {
						w.write(rec.phase(), rec.time(), rec.data(), 0, rec.data().length);
						last = rec.time();
						continue;
					}
					// The setup records at the head of the stream are kept, at time zero: they come from
					// before the snapshot and are still needed after it.
					if (setup && (rec.phase() == Hsr.LOGIN || rec.phase() == Hsr.CONFIGURATION)) {
						w.write(rec.phase(), 0, rec.data(), 0, rec.data().length);
						continue;
					}
					setup = false;

					// Records between the setup and the snapshot are dropped.
					if (index < snapIndex) continue;
					if (index == snapIndex) {
						// The snapshot is unpacked into separate records at time zero.
						for (byte[] p : Hsr.unpackSnapshot(rec.data()))
							w.write(Hsr.PLAY, 0, p, 0, p.length);
						continue;
					}
					// Shifted onto the clip's timeline, e.g. snapshot at 55000 and record at 70000
					// → 15000.
					last = rec.time() - snapTime;
					w.write(rec.phase(), last, rec.data(), 0, rec.data().length);
				}
			}

			int shift = snapIndex < 0 ? 0 : snapTime;
			Hsr.Meta meta = readMeta(dir.resolve("replay.json"));
			// The clip's last record time. It stays 0 when only setup and the snapshot were
			// written.
			meta.duration = last;
			// A clip cut from the middle happened later than the recording began.
			meta.date += shift;
			// Where the requested start lies, relative to the snapshot the clip begins at.
			meta.start = from - shift;

			// Only the side data about moments that made it in, shifted onto the clip's timeline.
			Map<String, byte[]> extras = new HashMap<>();
			Path dims = dir.resolve("dimensions.bin");
			// Copied as is, with no time shift.
			if (Files.exists(dims)) extras.put("dimensions.bin", Files.readAllBytes(dims));
			List<Markers.Marker> kept = new ArrayList<>();
			for (Markers.Marker m : markers) {
				// Filtered from shift, not from, so moments between the snapshot and the requested
				// start are kept.
				if (m.time() < shift || m.time() > to) continue;
				kept.add(new Markers.Marker(m.time() - shift, m.name(), m.x(), m.y(), m.z(), m.yaw(), m.pitch(), m.roll()));
			}
			if (!kept.isEmpty()) extras.put("markers.json", Hsr.writeMarkers(kept));

			Path voice = dir.resolve("voice.bin");
			if (Files.exists(voice)) {
				Path v = work.resolve("voice.bin");
				try (VoiceTrack.Writer vw = new VoiceTrack.Writer(v)) {
					for (VoiceTrack.Piece p : VoiceTrack.read(Files.readAllBytes(voice))) {
						if (p.time() < shift || p.time() > to) continue;
						vw.write(new VoiceTrack.Piece(p.time() - shift, p.kind(), p.speaker(), p.x(), p.y(), p.z(), p.distance(), p.whispering(), p.samples()));
					}
				}
				// Read back after the writer has closed.
				extras.put("voice.bin", Files.readAllBytes(v));
			}

			String base = dir.getFileName().toString() + " clip " + LocalTime.now().format(TIME);
			// The tag goes into the file name, sanitised because it lands in a filename.
			if (!tag.isEmpty()) {
				// Path separators and reserved characters become hyphens. Parentheses do too,
				// since the tag is wrapped in them.
				String safe = tag.replaceAll("[\\\\/:*?\"<>|()]", "-").strip();
				if (safe.length() > 40) safe = safe.substring(0, 40).strip();
				if (!safe.isEmpty()) base = base + " (" + safe + ")";
			}
			Path target = SessionRecorder.folder().resolve(base + ".hsr");
			// Names go "base.hsr", then "base 2.hsr", "base 3.hsr" and so on, until one is free.
			for (int n = 2; Files.exists(target); n++)
				target = SessionRecorder.folder().resolve(base + " " + n + ".hsr");

			Hsr.write(target, meta, clipStream, extras);
			return target;
		} finally {
			try (Stream<Path> files = Files.walk(work)) {
				// Deepest paths first, so each directory is empty by the time it is deleted.
				for (Path f : files.sorted(Comparator.reverseOrder()).toList())
					Files.deleteIfExists(f);
			}
		}
	}
}
