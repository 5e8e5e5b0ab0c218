/*
 * Round-trip tests for the three replay containers (Hsr, Mcpr, Flashback) and for the
 * camera-timeline JSON, each writing through the format's writer and reading back through
 * Recording or Flashback.Archive. A shared fixture supplies one camera path that uses every key
 * field plus a second saved path, and a pair of markers. assertPath and key compare paths field by
 * field. The ownFields flag separates fields that only Hindsight's own camera data carries from
 * those every format keeps. The packets helper drains any Recording.Packets into readable strings,
 * so whole streams compare with a single assertEquals.
 */
package com.ralnobex.hindsight.core.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayFormatsTest {

	@TempDir
	Path dir;

	/** A current path whose keys use every camera field, and one saved path. */
	private static CameraPath.Timelines timelines() {
		// The time keys are put in descending video order and the camera keys are put out of step
		// with them. Both sides of every comparison call this method, so whatever order the path
		// keeps is the same on both.
		CameraPath p = new CameraPath();
		p.interp = CameraPath.Interp.CUBIC;
		p.shake = 0.5;
		p.putTime(5000, 2100);
		p.putTime(0, 100);
		p.putCamera(0, 1, 64, 2, 10, 5);
		CameraPath.CamKey linear = p.putCamera(1000, 5.25, 65, 2, 170, 0);
		linear.fixed = CameraPath.Interp.LINEAR;
		linear.fixedAlpha = 0.3;
		// This key sets every follow, fov and day-time field, so a format that drops or mixes up
		// any of them fails the ownFields comparison.
		CameraPath.CamKey follow = p.putCamera(2000, 9, 66, -4, -170, -10);
		follow.fixed = CameraPath.Interp.CATMULL_ROM;
		follow.fixedAlpha = 0.2;
		follow.follow = 7;
		follow.fx = 1; follow.fy = 2; follow.fz = -3;
		follow.followRelative = true;
		follow.fov = 50;
		follow.dayTime = 18000;
		CameraPath.CamKey watch = p.putCamera(3000, 12, 64, 4, 0, 0);
		watch.spectate = 4;
		watch.roll = 15;
		CameraPath saved = new CameraPath();
		saved.putCamera(0, 0, 70, 0, 0, 0);
		saved.putCamera(800, 3, 70, 0, 90, 0);
		CameraPath.Timelines t = new CameraPath.Timelines();
		t.paths.put("", p);
		t.paths.put("orbit", saved);
		return t;
	}

	private static final List<Markers.Marker> MARKERS = List.of(
			new Markers.Marker(500, "b", 1, 2, 3, 10, 20, 30),
			new Markers.Marker(100, null, -1, 0, 0.5, 0, 0, 0));

	/** Compares paths key by key; ownFields adds what only Hindsight's own camera JSON carries. */
	private static void assertPath(CameraPath want, CameraPath got, boolean ownFields) {
		assertEquals(want.interp, got.interp);
		assertEquals(want.time.stream().map(k -> k.video + "@" + k.replay).toList(),
				got.time.stream().map(k -> k.video + "@" + k.replay).toList());
		assertEquals(want.camera.size(), got.camera.size());
		// Formats without ownFields are expected to read shake back as 0 rather than the written
		// 0.5.
		assertEquals(ownFields ? want.shake : 0, got.shake);
		for (int i = 0; i < want.camera.size(); i++) {
			CameraPath.CamKey w = want.camera.get(i), g = got.camera.get(i);
			assertEquals(key(w, ownFields), key(g, ownFields), "key " + i);
		}
	}

	private static List<Object> key(CameraPath.CamKey k, boolean ownFields) {
		// Fields are gathered into a list so that a failing key reports all its values at once,
		// with the key index as the message.
		List<Object> fields = new ArrayList<>(Arrays.asList(k.video, k.x, k.y, k.z, k.yaw, k.pitch, k.roll, k.spectate, k.fixed));
		if (ownFields) {
			fields.addAll(Arrays.asList(k.fixedAlpha, k.fov, k.dayTime, k.follow, k.fx, k.fy, k.fz, k.followRelative));
		}
		return fields;
	}

	private static void assertTimelines(CameraPath.Timelines want, CameraPath.Timelines got) {
		assertEquals(List.copyOf(want.paths.keySet()), List.copyOf(got.paths.keySet()));
		for (String name : want.paths.keySet()) {
			assertPath(want.paths.get(name), got.paths.get(name), true);
		}
	}

	private static List<String> packets(Recording.Packets packets) throws IOException {
		List<String> out = new ArrayList<>();
		try (packets) {
			// Each packet becomes "phase:time:[bytes]"; for example, a PLAY packet at 5 ms with
			// bytes 4 reads "2:5:[4]".
			for (Recording.Packet p; (p = packets.next()) != null; ) {
				out.add(p.phase() + ":" + p.time() + ":" + Arrays.toString(p.data()));
			}
		}
		return out;
	}

	@Test
	void hsrRoundTripsPacketsCameraAndMarkers() throws IOException {
		Path stream = dir.resolve("stream.bin");
		try (Hsr.Writer w = new Hsr.Writer(stream)) {
			w.write(Hsr.LOGIN, 0, new byte[]{1}, 0, 1);
			w.write(Hsr.CONFIGURATION, 5, new byte[]{9, 2, 3}, 1, 2);
			// A packet timed 3 after one at 5 is written at 5, and write returns that time, so
			// stored times never go backwards; it reads back as "2:5:[4]".
			assertEquals(5, w.write(Hsr.PLAY, 3, new byte[]{4}, 0, 1));
			w.write(Hsr.SNAPSHOT, 40, new byte[]{5}, 0, 1);
			w.write(Hsr.PLAY, 100_000, new byte[]{6, 7}, 0, 2);
		}
		Hsr.Meta meta = new Hsr.Meta();
		meta.world = "Earth";
		// A negative start in the metadata reads back as 0.
		meta.start = -5;
		Map<String, byte[]> extras = Hsr.extras();
		extras.put(Hsr.CAMERA, Hsr.writeCamera(timelines()));
		extras.put(Hsr.MARKERS, Hsr.writeMarkers(MARKERS));
		Path file = dir.resolve("a.hsr");
		Hsr.write(file, meta, stream, extras);

		try (Recording r = Recording.open(file)) {
			assertEquals("Earth", r.place);
			assertEquals(0, r.start);
			// packets() leaves out the SNAPSHOT-phase record (phase 3 at 40 ms) that records()
			// includes in its place in the stream.
			assertEquals(List.of("0:0:[1]", "1:5:[2, 3]", "2:5:[4]", "2:100000:[6, 7]"), packets(r.packets()));
			assertEquals(List.of("0:0:[1]", "1:5:[2, 3]", "2:5:[4]", "3:40:[5]", "2:100000:[6, 7]"), packets(r.records()));
			// The markers were written as 500 then 100 and are read back ordered by time.
			assertTimelines(timelines(), r.timelines());
			// Hindsight's markers keep no roll.
			assertEquals(List.of(new Markers.Marker(100, null, -1, 0, 0.5, 0, 0, 0),
					new Markers.Marker(500, "b", 1, 2, 3, 10, 20, 0)), r.markers());
		}
	}

	@Test
	void timelinesJsonKeepsFixedInterpolationsOnItsOwn() {
		CameraPath.Timelines want = timelines();
		CameraPath.Timelines got = CameraPath.Timelines.read(want.write());
		assertEquals(List.copyOf(want.paths.keySet()), List.copyOf(got.paths.keySet()));
		// The JSON form is checked without ownFields, so shake is expected back as 0 and alpha,
		// fov, follow and day time are left out of the key comparison.
		assertPath(want.paths.get(""), got.paths.get(""), false);
		// Catmull-Rom carries its alpha in the interpolator; linear has none to carry.
		assertEquals(0.2, got.paths.get("").camera.get(2).fixedAlpha);
	}

	@Test
	void mcprRoundTripsPacketsAndMergesCameraExtrasIntoTheTimelines() throws IOException {
		Path recording = dir.resolve("recording.tmcpr");
		long crc;
		try (Mcpr.Writer w = new Mcpr.Writer(recording)) {
			// Times -3 and 10 follow the same rule as Hsr: they are raised to 0 and to the
			// previous 20. The empty packet at 10 never appears when read back, and the last write
			// sends only byte 4 from offset 1.
			w.write(-3, new byte[]{1}, 0, 1);
			w.write(20, new byte[]{2, 3}, 0, 2);
			w.write(10, new byte[0], 0, 0);
			w.write(15, new byte[]{9, 4}, 1, 1);
			// The CRC is taken from the writer before close and then checked against a CRC32 of
			// the finished file's bytes, stored as a decimal string in the Mcpr.CRC entry.
			crc = w.crc();
		}
		CRC32 check = new CRC32();
		check.update(Files.readAllBytes(recording));
		Mcpr.Meta meta = new Mcpr.Meta();
		meta.customServerName = "Friends";
		Path file = dir.resolve("b.mcpr");
		Mcpr.write(file, meta, recording, crc, Map.of());

		// Camera timelines and markers are added to the finished archive afterwards, and the read
		// back checks that they merge into the same timelines as Hsr.
		Recording.saveEdits(file, Recording.Kind.REPLAYMOD, timelines(), MARKERS);

		try (Recording r = Recording.open(file)) {
			assertEquals("Friends", r.place);
			assertEquals(List.of("-1:0:[1]", "-1:20:[2, 3]", "-1:20:[4]"), packets(r.packets()));
			assertEquals(Long.toString(check.getValue()), new String(r.entry(Mcpr.CRC), StandardCharsets.UTF_8));
			assertTimelines(timelines(), r.timelines());
			assertEquals(List.of(MARKERS.get(1), MARKERS.get(0)), r.markers());
		}

		// Saving an empty marker list removes the markers entry rather than leaving an empty one.
		Recording.saveEdits(file, Recording.Kind.REPLAYMOD, timelines(), List.of());
		try (Recording r = Recording.open(file)) {
			assertNull(r.entry(Mcpr.MARKERS));
			assertTrue(r.markers().isEmpty());
		}
	}

	@Test
	void flashbackRoundTripsSnapshotActionsAndCachedChunks() throws IOException {
		Path scratch = dir.resolve("scratch");
		Path file = dir.resolve("c.flashback");
		// The writer works in a scratch folder, and finish removes it, as the exists check after
		// the block confirms. Actions before the first nextTick form the snapshot. Each chunk() is
		// kept in a cache and stands in the stream as a level_chunk_cached action whose first
		// payload byte is the cache index.
		try (Flashback.Writer w = new Flashback.Writer(scratch)) {
			w.action(Flashback.CONFIG_PACKET, new byte[]{1, 2});
			w.chunk(new byte[]{7, 7, 7});
			w.nextTick();
			w.action(Flashback.GAME_PACKET, new byte[200]);
			w.chunk(new byte[]{8});
			w.action(Flashback.VOICE, new byte[]{3});
			w.nextTick();
			assertThrows(IllegalArgumentException.class, () -> w.action("flashback:action/unknown", new byte[0]));
			JsonObject meta = new JsonObject();
			meta.addProperty("uuid", "0-0-0-0-1");
			w.finish(file, meta, null);
		}
		assertFalse(Files.exists(scratch));

		try (Flashback.Archive a = new Flashback.Archive(file)) {
			// Two nextTick calls give two ticks.
			assertEquals(2, a.totalTicks());
			List<String> seen = new ArrayList<>();
			try (Flashback.ChunkReader r = a.chunk(a.chunks.getFirst())) {
				// inSnapshot is read before each next(), so the flag tells whether the action
				// about to be returned still belongs to the snapshot.
				for (boolean snapshot = r.inSnapshot(); ; snapshot = r.inSnapshot()) {
					Flashback.Action act = r.next();
					if (act == null) {
						break;
					}
					seen.add((snapshot ? "S " : "") + act.name().substring("flashback:action/".length()) + " "
							+ (act.name().equals(Flashback.LEVEL_CHUNK_CACHED)
									? Arrays.toString(a.cachedChunk(act.payload()[0])) : act.payload().length));
				}
			}
			assertEquals(List.of("S configuration_packet 2", "S level_chunk_cached [7, 7, 7]", "next_tick 0",
					"game_packet 200", "level_chunk_cached [8]", "simple_voice_chat_sound_optional 1", "next_tick 0"), seen);
			// Only two chunks were cached, at indices 0 and 1, so index 2 has none.
			assertNull(a.cachedChunk(2));

			try (Flashback.ChunkReader r = a.chunk(a.chunks.getFirst())) {
				// skipSnapshot passes the configuration packet and the first cached chunk, leaving
				// the first next_tick as the next action.
				r.skipSnapshot();
				assertEquals(Flashback.NEXT_TICK, r.next().name());
			}
		}
	}
}
