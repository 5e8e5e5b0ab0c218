/*
 * Tests History, which appends Segments of block changes and poses to per-region log files named
 * r.X.Z.hlog and answers box queries across them. The helper single(ms, x) makes one air-to-stone
 * change at time ms by A, at x = z = x and y 64. Most tests write through one History and read
 * through a new one on the same directory. This checks what survives reopening: merged state and
 * actor tables, region selection, dropping old segments, cutting a damaged tail, and refusing to
 * append after a record of a newer format.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryTest {

	private static final UUID A = new UUID(1, 1);
	private static final UUID B = new UUID(2, 2);
	private static final Box BOX = new Box(0, 60, 0, 10, 70, 10);

	@TempDir
	Path dir;

	private static BlockChange change(long seq, int x, int oldState, int newState, Cause cause, int actor) {
		// The second argument is seq × 100, so single's ms / 100 gives back ms as the time. x and
		// z are equal, so x alone identifies a change here.
		return new BlockChange(seq, seq * 100, x, 64, x, oldState, newState, cause, actor);
	}

	private static Segment single(long ms, int x) {
		return new Segment(List.of("air", "stone"), List.of(new Actor(A, "a")),
				List.of(change(ms / 100, x, 0, 1, Cause.PLAYER, 0)));
	}

	private static List<Integer> xs(History h, Box box) throws IOException {
		// Accepts every change and passes no unsaved segments, returning the x values in query
		// order.
		return h.query(box, c -> true, List.of()).changes().stream().map(BlockChange::x).toList();
	}

	@Test
	void queryMergesSegmentsIntoOneTableInSeqOrder() throws IOException {
		History h = new History(dir);
		h.append(0, 0, new Segment(List.of("air", "stone", "dirt"), List.of(new Actor(A, "")),
				List.of(change(10, 1, 0, 1, Cause.PLAYER, 0),
						change(30, 100, 0, 2, Cause.PLAYER, 0)),
				List.of(Pose.of(5, 0, 20.5, 64, 3, 0, 0), Pose.of(6, 0, 200, 64, 200, 0, 0))));
		// This segment has its own tables: here state 0 is dirt and actor 0 is B, so the same
		// index means different things in each segment.
		h.append(0, 0, new Segment(List.of("dirt", "air"), List.of(new Actor(B, "bob"), new Actor(A, "alice")),
				List.of(change(5, 3, 0, 1, Cause.PLAYER, 0),
						change(20, 2, 1, 0, Cause.PLAYER, 1),
						change(25, 5, 1, 0, Cause.EXPLOSION, 1))));
		// Not appended; the query merges it with what is on disk.
		Segment unsaved = new Segment(List.of("glass", "air"), List.of(new Actor(B, "")),
				List.of(change(15, 4, 1, 0, Cause.PLAYER, 0)));

		// The explosion at seq 25 is filtered out, and seq 30 at x 100 lies outside BOX's 0..10.
		History.Query q = new History(dir).query(BOX, c -> c.cause() != Cause.EXPLOSION, List.of(unsaved));

		// Changes from both segments and the unsaved one come back sorted by seq.
		assertEquals(List.of(5L, 10L, 15L, 20L), q.changes().stream().map(BlockChange::seq).toList());
		// Indexes are remapped into one merged state table. For example, seq 20 had old 1 (air)
		// and new 0 (dirt) in its own segment.
		assertEquals(List.of("dirt>air", "air>stone", "air>glass", "air>dirt"), q.changes().stream()
				.map(c -> q.states().get(c.oldState()) + ">" + q.states().get(c.newState())).toList());
		assertEquals(List.of(B, A, B, A), q.changes().stream().map(c -> q.actors().get(c.actor()).id()).toList());
		assertEquals(q.states().size(), new HashSet<>(q.states()).size());
		// A later non-empty name replaces an earlier one; an empty one never does.
		assertEquals(List.of("bob", "alice"), q.actors().stream().map(Actor::name).toList());
		// The pose at x 20.5 lies outside BOX yet is returned, while the one at 200 is not, so
		// poses are taken from a grown box. Its actor index maps to A in the merged table.
		assertEquals(1, q.poses().size());
		assertEquals(5, q.poses().get(0).gameTime());
		assertEquals(A, q.actors().get(q.poses().get(0).actor()).id());
	}

	@Test
	void queryReadsEveryRegionTheGrownBoxTouches() throws IOException {
		History h = new History(dir);
		// x -1 is in region -1, and x 515 is in region 1 because regions are 512 blocks wide.
		h.append(-1, 0, single(100, -1));
		h.append(1, 0, new Segment(List.of(), List.of(new Actor(B, "b")), List.of(),
				List.of(Pose.of(7, 0, 520, 64, 5, 0, 0))));
		h.append(1, 0, single(200, 515));

		Box box = new Box(-5, 60, -5, 510, 70, 10);
		// The box's x -5..510 stops in region 0, but grown it reaches region 1, where the pose at
		// 520 is found. The change at 515 lies outside the box itself and is dropped.
		assertEquals(List.of(-1), xs(new History(dir), box));
		assertEquals(List.of(520.0), new History(dir).query(box, c -> true, List.of()).poses().stream().map(Pose::x).toList());
	}

	@Test
	void dropOlderThanKeepsRecentSegmentsAndReportsFreedBytes() throws IOException {
		History h = new History(dir);
		h.append(0, 0, single(1000, 1));
		h.append(0, 0, single(5000, 2));
		h.append(1, 0, single(2000, 600));
		long before = h.size();
		// Each entry is {time, bytes}, ordered by time across files, and the byte counts add up to
		// size().
		assertEquals(List.of(1000L, 2000L, 5000L), h.segmentAges().stream().map(a -> a[0]).toList());
		assertEquals(before, h.segmentAges().stream().mapToLong(a -> a[1]).sum());
		assertEquals(3, h.changeCount());

		// Drops the segments at 1000 and 2000. The second was the only one in r.1.0, so that file
		// is removed.
		long freed = h.dropOlderThan(3000);

		assertEquals(before - h.size(), freed);
		assertFalse(Files.exists(dir.resolve("r.1.0.hlog")));
		History reopened = new History(dir);
		assertEquals(1, reopened.changeCount());
		assertEquals(List.of(5000L), reopened.segmentAges().stream().map(a -> a[0]).toList());
		assertEquals(List.of(2), xs(reopened, BOX));
	}

	@Test
	void damagedTailIsCutOffAndLaterAppendsStayReadable() throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		single(9000, 9).write(record);
		byte[] whole = record.toByteArray();
		byte[] garbage = new byte[100];
		Arrays.fill(garbage, (byte) 0x5A);
		// Three damaged tails: 100 filler bytes, 30 of them, and a whole record missing its last 3
		// bytes.
		byte[][] tails = {garbage, Arrays.copyOf(garbage, 30), Arrays.copyOf(whole, whole.length - 3)};
		for (int i = 0; i < tails.length; i++) {
			byte[] tail = tails[i];
			Path d = dir.resolve("d" + i);
			new History(d).append(0, 0, single(1000, 1));
			Path file = d.resolve("r.0.0.hlog");
			long good = Files.size(file);
			Files.write(file, tail, StandardOpenOption.APPEND);

			History h = new History(d);
			assertEquals(1, h.changeCount());
			// Opening cuts the file back to the last whole record, so the next append follows
			// valid data.
			assertEquals(good, Files.size(file));
			h.append(0, 0, single(2000, 2));

			assertEquals(List.of(1, 2), xs(new History(d), BOX));
		}
	}

	@Test
	void recordOfANewerFormatBlocksAppendAndSurvivesRetain() throws IOException {
		new History(dir).append(0, 0, single(1000, 1));
		Path file = dir.resolve("r.0.0.hlog");
		ByteArrayOutputStream newer = new ByteArrayOutputStream();
		// Appends a header claiming FORMAT + 1, followed by four zero bytes.
		new Segment.Header(Segment.FORMAT + 1, 1, 0, 0, 0, 0, new Box(0, 0, 0, 0, 0, 0), 4)
				.write(new DataOutputStream(newer));
		newer.write(new byte[4]);
		Files.write(file, newer.toByteArray(), StandardOpenOption.APPEND);
		byte[] before = Files.readAllBytes(file);

		History h = new History(dir);
		// append refuses to write after the newer-format record, and dropping everything drops
		// nothing, so the file stays byte-for-byte the same.
		assertThrows(IOException.class, () -> h.append(0, 0, single(2000, 2)));
		assertEquals(0, h.dropOlderThan(Long.MAX_VALUE));

		assertArrayEquals(before, Files.readAllBytes(file));
		// The change written before the newer record still reads back.
		assertEquals(List.of(1), xs(new History(dir), BOX));
	}
}
