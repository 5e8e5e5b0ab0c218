/*
 * Stores segments of block changes in one file per region, named r.X.Z.hlog, under dir, caching a
 * HistoryFile per region. A query gathers unsaved in-memory segments and on-disk segments whose
 * header bounds meet the area, merges their state and actor palettes through Query.Builder and
 * returns changes and poses sorted. The other methods total size and change count, drop old
 * segments and list segment ages across every file.
 */
package com.ralnobex.hindsight.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class History {

	/**
	 * Matches the names fileName builds, with signed region numbers.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.hlog");

	/**
	 * Poses are gathered from the box grown by this many blocks, while changes must lie inside the
	 * box itself.
	 */
	public static final int POSE_MARGIN = 16;

	private final Path dir;
	/**
	 * Region files by key(rx, rz); entries are created on demand and nothing here removes them.
	 */
	private final Map<Long, HistoryFile> files = new HashMap<>();

	public History(final Path dir) {
		this.dir = dir;
	}

	public Path dir() {
		return dir;
	}

	public void append(final int regionX, final int regionZ, final Segment segment) throws IOException {
		file(regionX, regionZ).append(segment);
	}

	public Query query(
			final Box box,
			final Predicate<BlockChange> filter,
			final List<Segment> unsaved) throws IOException {
		final Query.Builder result = new Query.Builder();
		final Box near = box.inflate(POSE_MARGIN);
		for (final Segment s : unsaved) {
			result.add(s, c -> box.contains(c.x(), c.y(), c.z()) && filter.test(c), near);
		}
		// The region range covers the grown area, so segments just outside the box still give
		// poses.
		for (int rx = Positions.region(near.minX()); rx <= Positions.region(near.maxX()); rx++) {
			for (int rz = Positions.region(near.minZ()); rz <= Positions.region(near.maxZ()); rz++) {
				// existing only opens regions that are cached or have a file, so empty regions add
				// no cache entries.
				final HistoryFile file = existing(rx, rz);
				if (file == null) {
					continue;
				}
				for (final HistoryFile.Entry e : file.entries()) {
					// Header bounds let whole segments be skipped without reading them.
					if (!e.header().bounds().intersects(near)) {
						continue;
					}
					result.add(file.read(e), c -> box.contains(c.x(), c.y(), c.z()) && filter.test(c), near);
				}
			}
		}
		return result.build();
	}

	public long size() throws IOException {
		long total = 0;
		for (final HistoryFile f : allFiles()) {
			total += f.size();
		}
		return total;
	}

	public long changeCount() throws IOException {
		long total = 0;
		for (final HistoryFile f : allFiles()) {
			for (final HistoryFile.Entry e : f.entries()) {
				total += e.header().count();
			}
		}
		return total;
	}

	public long dropOlderThan(final long epochMs) throws IOException {
		long freed = 0;
		for (final HistoryFile f : allFiles()) {
			// A segment is kept whole if its newest change is at or after epochMs, even if older
			// changes share it.
			freed += f.retain(e -> e.header().maxEpochMs() >= epochMs);
		}
		return freed;
	}

	public List<long[]> segmentAges() throws IOException {
		final List<long[]> ages = new ArrayList<>();
		for (final HistoryFile f : allFiles()) {
			for (final HistoryFile.Entry e : f.entries()) {
				// Each pair is the newest time in a segment and its on-disk size, header included;
				// the list is sorted oldest first.
				ages.add(new long[]{e.header().maxEpochMs(), Segment.Header.SIZE + (long) e.header().bodyLength()});
			}
		}
		ages.sort(Comparator.comparingLong(a -> a[0]));
		return ages;
	}

	public List<HistoryFile> allFiles() throws IOException {
		// Scans the directory to register every matching file, then returns a copy of the cache,
		// which may also hold regions appended to but not yet on disk.
		if (Files.isDirectory(dir)) {
			try (Stream<Path> paths = Files.list(dir)) {
				for (final Path p : paths.toList()) {
					final Matcher m = FILE_NAME.matcher(p.getFileName().toString());
					if (m.matches()) {
						file(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
					}
				}
			}
		}
		return new ArrayList<>(files.values());
	}

	private HistoryFile existing(final int rx, final int rz) {
		final HistoryFile f = files.get(key(rx, rz));
		if (f != null) {
			return f;
		}
		final Path p = dir.resolve(fileName(rx, rz));
		return Files.exists(p) ? file(rx, rz) : null;
	}

	private HistoryFile file(final int rx, final int rz) {
		return files.computeIfAbsent(key(rx, rz),
				k -> new HistoryFile(dir.resolve(fileName(rx, rz))));
	}

	private static String fileName(final int rx, final int rz) {
		return "r." + rx + "." + rz + ".hlog";
	}

	private static long key(final int rx, final int rz) {
		// The mask stops a negative rz from sign-extending over rx: with rx 1 and rz -1, the
		// unmasked result would be all ones and lose rx.
		return (long) rx << 32 | (rz & 0xFFFFFFFFL);
	}

	/**
	 * Each change's state and actor fields index into states and actors.
	 */
	public record Query(
			List<String> states, List<Actor> actors, List<BlockChange> changes, List<Pose> poses) {

		public static final class Builder {

			private final List<String> states = new ArrayList<>();
			private final Map<String, Integer> stateIndex = new HashMap<>();
			private final List<Actor> actors = new ArrayList<>();
			private final Map<UUID, Integer> actorIndex = new HashMap<>();
			private final List<BlockChange> changes = new ArrayList<>();
			private final List<Pose> poses = new ArrayList<>();

			public void add(final Segment segment, final Predicate<BlockChange> filter) {
				add(segment, filter, null);
			}

			/**
			 * Maps each segment's local palette indexes to builder-wide ones; the maps are built
			 * only when a first item matches, so a segment with nothing matching adds nothing to
			 * the palettes.
			 */
			public void add(
					final Segment segment, final Predicate<BlockChange> filter, final Box poseArea) {
				if (poseArea != null) {
					int[] actorMap = null;
					// A null poseArea, as in the two-argument add, skips poses entirely.
					for (final Pose p : segment.poses()) {
						if (!poseArea.contains(p.blockX(), p.blockY(), p.blockZ())) {
							continue;
						}
						if (actorMap == null) {
							actorMap = new int[segment.actors().size()];
							for (int i = 0; i < actorMap.length; i++) {
								actorMap[i] = actor(segment.actors().get(i));
							}
						}
						poses.add(p.withActor(actorMap[p.actor()]));
					}
				}
				int[] stateMap = null;
				int[] actorMap = null;
				for (final BlockChange c : segment.changes()) {
					if (!filter.test(c)) {
						continue;
					}
					if (stateMap == null) {
						stateMap = new int[segment.states().size()];
						for (int i = 0; i < stateMap.length; i++) {
							stateMap[i] = state(segment.states().get(i));
						}
						actorMap = new int[segment.actors().size()];
						for (int i = 0; i < actorMap.length; i++) {
							actorMap[i] = actor(segment.actors().get(i));
						}
					}
					changes.add(c.withIndexes(
							stateMap[c.oldState()], stateMap[c.newState()], actorMap[c.actor()]));
				}
			}

			public int state(final String s) {
				// Each distinct string gets the next index once, in first-seen order.
				return stateIndex.computeIfAbsent(s, k -> {
					states.add(k);
					return states.size() - 1;
				});
			}

			public int actor(final Actor a) {
				// Actors are keyed by UUID; a later non-empty name replaces the stored one, but an
				// empty name never erases a known name.
				final Integer i = actorIndex.get(a.id());
				if (i != null) {
					if (!a.name().isEmpty()) {
						actors.set(i, a);
					}
					return i;
				}
				actors.add(a);
				actorIndex.put(a.id(), actors.size() - 1);
				return actors.size() - 1;
			}

			public Query build() {
				// Sorting by seq orders changes by game time, then by in-tick order; the Query
				// holds these same lists, not copies.
				changes.sort(Comparator.comparingLong(BlockChange::seq));
				poses.sort(Comparator.comparingLong(Pose::gameTime));
				return new Query(states, actors, changes, poses);
			}
		}
	}
}
