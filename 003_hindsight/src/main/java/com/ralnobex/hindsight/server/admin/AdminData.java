package com.ralnobex.hindsight.server.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.core.HistoryFile;
import com.ralnobex.hindsight.core.Positions;
import com.ralnobex.hindsight.core.Segment;
import com.ralnobex.hindsight.server.HistoryManager;
import com.ralnobex.hindsight.server.Milestones;
import com.ralnobex.hindsight.server.replay.ServerRecorder;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Data for the browser admin page: storage sizes and weekly activity per region, a
 * heat map of the last day's changes and who made them, who is online, running
 * timelapses, recordings and milestones, plus pictures of the busiest places.
 */
public final class AdminData {

	/** Heat-map cell edge, blocks. */
	public static final int CELL = 64;
	/** Cap on changes read for one page. */
	private static final long MAX_DETAIL = 2_000_000;

	/** A map cell under construction. */
	private static final class Cell {
		/**
		 * x and z are the cell's corner, always a multiple of CELL. While minY is above maxY, no
		 * change has set the height range yet.
		 */
		final String dimension;
		final int x, z;
		long changes;
		long newest;
		final Map<String, Integer> byActor = new HashMap<>(); // changes per actor name
		final Map<Long, String> before = new HashMap<>(); // block position -> old state of its first recorded change
		int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

		Cell(String dimension, int x, int z) {
			this.dimension = dimension;
			this.x = x;
			this.z = z;
		}

		/** The actor behind most of this cell's changes. */
		Map.Entry<String, Integer> top() {
			Map.Entry<String, Integer> best = null;
			for (Map.Entry<String, Integer> e : byActor.entrySet()) {
				if (best == null || e.getValue() > best.getValue()) best = e;
			}
			return best;
		}
	}

	/** One actor's changes in the day's window, and where they sit. Keyed by exact name. */
	private static final class Builder {
		final String name;
		long changes;
		long newest;
		final Map<Cell, Integer> byCell = new HashMap<>();

		Builder(String name) {
			this.name = name;
		}

		/** Where most of their work sits. */
		Cell where() {
			// Starting most at -1 lets the first entry always win. The result is null only when no
			// cell was counted.
			Cell best = null;
			int most = -1;
			for (Map.Entry<Cell, Integer> e : byCell.entrySet()) {
				if (e.getValue() > most) {
					best = e.getKey();
					most = e.getValue();
				}
			}
			return best;
		}
	}

	private static final class Place {
		final List<Cell> cells = new ArrayList<>();
		long changes;
		int x0 = Integer.MAX_VALUE,
			z0 = Integer.MAX_VALUE,
			x1 = Integer.MIN_VALUE,
			z1 = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

		/**
		 * Bounds are inclusive, so a cell at x 64 spans 64 to 127.
		 */
		void add(Cell c) {
			cells.add(c);
			changes += c.changes;
			x0 = Math.min(x0, c.x);
			z0 = Math.min(z0, c.z);
			x1 = Math.max(x1, c.x + CELL - 1);
			z1 = Math.max(z1, c.z + CELL - 1);
			minY = Math.min(minY, c.minY);
			maxY = Math.max(maxY, c.maxY);
		}

		/** The builder behind most of the place. */
		Map.Entry<String, Integer> top() {
			Map<String, Integer> all = new HashMap<>();
			for (Cell c : cells) {
				for (Map.Entry<String, Integer> e : c.byActor.entrySet()) all.merge(
					e.getKey(),
					e.getValue(),
					Integer::sum
				);
			}
			Map.Entry<String, Integer> best = null;
			for (Map.Entry<String, Integer> e : all.entrySet()) {
				if (best == null || e.getValue() > best.getValue()) best = e;
			}
			return best;
		}
	}

	/** Largest side of a place, blocks. */
	private static final int PLACE_MAX = 192;
	/** How many of the busiest places get pictures. */
	private static final int PICTURED = 3;
	/** Most original block states kept per cell for the before pictures. */
	private static final int MAX_BEFORE = 40_000;

	/** The last gathered snapshot's busiest places, kept for their pictures. */
	private static final List<Place> pictured = new ArrayList<>();

	/**
	 * Group cells into places: cells touching (8-connected) in the same dimension form
	 * one place, capped at {@link #PLACE_MAX} blocks a side.
	 */
	private static List<Place> places(List<Cell> sortedCells) {
		// These keys must be built the same way as the neighbour lookups below.
		Map<String, Cell> byKey = new HashMap<>();
		for (Cell c : sortedCells) byKey.put(c.dimension + "|" + c.x + "|" + c.z, c);
		Set<Cell> taken = new HashSet<>();
		List<Place> out = new ArrayList<>();
		// Seeds come busiest first, so each place grows outward from its busiest cell not yet
		// taken.
		for (Cell seed : sortedCells) {
			if (taken.contains(seed)) continue;
			Place place = new Place();
			ArrayDeque<Cell> queue = new ArrayDeque<>(List.of(seed));
			taken.add(seed);
			while (!queue.isEmpty()) {
				Cell c = queue.poll();
				int nx0 = Math.min(place.x0, c.x),
					nz0 = Math.min(place.z0, c.z);
				int nx1 = Math.max(place.x1, c.x + CELL - 1),
					nz1 = Math.max(place.z1, c.z + CELL - 1);
				// PLACE_MAX of 192 is three cells, so a place spans at most 3×3 cells. The seed
				// alone spans 64 and always passes, so every place has at least one cell.
				if (nx1 - nx0 + 1 > PLACE_MAX || nz1 - nz0 + 1 > PLACE_MAX) continue;
				place.add(c);
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						Cell n = byKey.get(
							c.dimension + "|" + (c.x + dx * CELL) + "|" + (c.z + dz * CELL)
						);
						// The loop also visits c itself (dx = dz = 0), which taken.add rejects.
						if (n != null && taken.add(n)) queue.add(n);
					}
				}
			}
			out.add(place);
		}
		out.sort((a, b) -> Long.compare(b.changes, a.changes));
		return out;
	}

	/**
	 * Render the busiest places of the last gathered snapshot as PNGs — top-down
	 * maps plus before/after isometrics — and list them under "places" in the data.
	 */
	public static Map<String, byte[]> pictures(HistoryManager m, JsonObject data) {
		Map<String, byte[]> out = new LinkedHashMap<>();
		JsonArray places = new JsonArray();
		int n = 0;
		// Iterates a copy, so gather clearing or refilling pictured doesn't change the list this
		// loop walks.
		for (Place pl : new ArrayList<>(pictured)) {
			Cell first = pl.cells.get(0);
			class_3218 level = null;
			for (class_3218 l : m.server().method_3738()) {
				if (Mc.dimensionId(l).equals(first.dimension)) {
					level = l;
				}
			}
			// n only rises for places that get drawn. File numbers therefore run 1, 2, 3 without
			// gaps when a dimension isn't found or a place has no height range.
			if (level == null || pl.minY > pl.maxY) continue;
			n++;
			Box box = new Box(pl.x0, pl.minY, pl.z0, pl.x1, pl.maxY, pl.z1);
			JsonObject r = new JsonObject();
			r.addProperty("dimension", first.dimension);
			r.addProperty("x", pl.x0);
			r.addProperty("z", pl.z0);
			r.addProperty("sizeX", pl.x1 - pl.x0 + 1);
			r.addProperty("sizeZ", pl.z1 - pl.z0 + 1);
			r.addProperty("changes", pl.changes);
			Map.Entry<String, Integer> top = pl.top();
			if (top != null) r.addProperty("top", top.getKey());
			try {
				Map<Long, class_2680> before = new HashMap<>();
				for (Cell c : pl.cells) {
					for (Map.Entry<Long, String> e : c.before.entrySet()) {
						try {
							before.put(e.getKey(), Mc.parseState(e.getValue()));
						} catch (RuntimeException ignored) {
							// An unparsable pre-state is left out of the before picture.
						}
					}
				}
				// If drawing fails partway, files already drawn stay in the output. The place is
				// still listed, but its entry lacks all three file names.
				out.put("place-" + n + "-map.png", Pictures.map(level, box));
				out.put(
					"place-" + n + "-before.png",
					Pictures.isometric(level, box, pl.minY, pl.maxY, before)
				);
				out.put(
					"place-" + n + "-after.png",
					Pictures.isometric(level, box, pl.minY, pl.maxY, Map.of())
				);
				r.addProperty("map", "place-" + n + "-map.png");
				r.addProperty("before", "place-" + n + "-before.png");
				r.addProperty("after", "place-" + n + "-after.png");
			} catch (RuntimeException e) {
				Hindsight.LOGGER.warn(
					"Couldn't draw the admin page's pictures of {} {}, {}",
					first.dimension,
					pl.x0,
					pl.z0,
					e
				);
			}
			places.add(r);
		}
		data.add("places", places);
		return out;
	}

	/**
	 * What {@link #gather} needs from the server, captured up front: the server name,
	 * each dimension's history, who is online, running timelapses, milestones and the
	 * recordings folder.
	 */
	public record Prepared(
		String server,
		List<String> dimensions,
		List<History> histories,
		List<String> online,
		int timelapses,
		List<Milestones.Milestone> milestones,
		Path recordings
	) {}

	/**
	 * dimensions and histories are filled in step, so the same index pairs a dimension id with its
	 * history.
	 */
	public static Prepared prepare(HistoryManager m) {
		List<String> dimensions = new ArrayList<>();
		List<History> histories = new ArrayList<>();
		for (class_3218 l : m.server().method_3738()) {
			dimensions.add(Mc.dimensionId(l));
			histories.add(m.level(l).history());
		}
		List<String> online = new ArrayList<>();
		for (class_3222 p : m.server().method_3760().method_14571()) {
			online.add(p.method_5477().getString());
		}
		return new Prepared(
			m.server().method_27728().method_150(),
			dimensions,
			histories,
			online,
			m.sessions().running(),
			m.milestones().list(),
			m.recordingsFolder()
		);
	}

	/** Build the admin page's data model from a prepared snapshot. */
	public static JsonObject gather(Prepared p, long now) {
		JsonObject o = new JsonObject();
		o.addProperty("generatedAt", now);
		o.addProperty("server", p.server());
		o.addProperty("hindsight", "1.0.0");

		o.addProperty("timelapsesRunning", p.timelapses());
		JsonArray online = new JsonArray();
		for (String n : p.online()) online.add(n);
		o.add("online", online);

		// Storage sizes and per-region activity over the last week, from the
		// segment headers.
		JsonArray history = new JsonArray();
		JsonArray activity = new JsonArray();
		// 86,400,000 ms is one day, and the week is seven of them.
		long day = now - 86_400_000L;
		long week = now - 7 * 86_400_000L;
		// The heat grid and builder roll-up cover the last day, capped at `budget` changes.
		Map<String, Cell> cells = new HashMap<>();
		Map<String, Builder> builders = new HashMap<>();
		// The budget is shared by all dimensions. Once it runs out, later dimensions still report
		// storage and activity but add no cells or builders.
		long budget = MAX_DETAIL; // changes read for the whole page, not per dimension
		boolean truncated = false;
		for (int i = 0; i < p.histories().size(); i++) {
			History h = p.histories().get(i);
			String dimension = p.dimensions().get(i);
			JsonObject d = new JsonObject();
			d.addProperty("dimension", dimension);
			try {
				d.addProperty("bytes", h.size());
				d.addProperty("changes", h.changeCount());
				Map<Long, long[]> regions = new HashMap<>(); // [changes24h, changes7d, newestEpoch]
				for (HistoryFile f : h.allFiles()) {
					for (HistoryFile.Entry e : f.entries()) {
						Segment.Header header = e.header();
						// Counts come from whole segment headers. A segment of 500 changes whose
						// newest is two hours old adds all 500 to both changes24h and changes7d,
						// even if most are older.
						if (header.maxEpochMs() < week) continue;
						// Bucket by the segment's center.
						int rx = Positions.region(
							(header.bounds().minX() + header.bounds().maxX()) / 2
						);
						int rz = Positions.region(
							(header.bounds().minZ() + header.bounds().maxZ()) / 2
						);
						// rx goes into the high 32 bits and rz into the low 32, so rx -1 and rz 2
						// give 0xFFFFFFFF00000002. The unpacking below restores both signs.
						long[] r = regions.computeIfAbsent(
							(long) rx << 32 | (rz & 0xFFFFFFFFL),
							k -> new long[3]
						);
						r[0] += header.maxEpochMs() >= day ? header.count() : 0;
						r[1] += header.count();
						r[2] = Math.max(r[2], header.maxEpochMs());
					}
				}
				for (Map.Entry<Long, long[]> e : regions.entrySet()) {
					JsonObject r = new JsonObject();
					r.addProperty("dimension", dimension);
					r.addProperty("regionX", (int) (e.getKey() >> 32));
					r.addProperty("regionZ", (int) (long) e.getKey());
					r.addProperty("changes24h", e.getValue()[0]);
					r.addProperty("changes7d", e.getValue()[1]);
					r.addProperty("newest", e.getValue()[2]);
					activity.add(r);
				}
				// Heat map + builders from the last day's changes, reading at most
				// `budget` changes per page.
				for (Map.Entry<Long, long[]> e : regions.entrySet()) {
					// Regions with no changes in the last day need no query.
					if (e.getValue()[0] == 0 || budget <= 0) continue;
					int rx = (int) (e.getKey() >> 32);
					int rz = (int) (long) e.getKey();
					// The box treats a region as 512 blocks square, so rx -2 covers x -1024 to
					// -513. Its Y range spans any height.
					Box region = new Box(
						rx * 512,
						-1073741824,
						rz * 512,
						rx * 512 + 511,
						1073741823,
						rz * 512 + 511
					);
					History.Query q = h.query(region, c -> c.epochMs() >= day, List.of());
					for (BlockChange c : q.changes()) {
						// The change that brings budget to zero is not tallied, so at most
						// 1,999,999 changes are counted in all.
						if (--budget <= 0) {
							truncated = true;
							break;
						}
						String who = q.actors().get(c.actor()).name();
						// Names are the keys for builders and for per-cell counts, so actors
						// sharing a name are merged.
						if (who == null || who.isEmpty()) who = "(no one)";
						// floorDiv puts x -1 in the cell starting at -64, where plain division
						// would give 0. Since & binds tighter than |, only the low half is masked.
						long key = (long) Math.floorDiv(c.x(), CELL) << 32 | Math.floorDiv(
							c.z(),
							CELL
						) & 0xFFFFFFFFL;
						Cell cell = cells.computeIfAbsent(
							dimension + "|" + key,
							k ->
								new Cell(
									dimension,
									Math.floorDiv(c.x(), CELL) * CELL,
									Math.floorDiv(c.z(), CELL) * CELL
								)
						);
						cell.changes += 1;
						cell.newest = Math.max(cell.newest, c.epochMs());
						cell.byActor.merge(who, 1, Integer::sum);
						// Before states are kept per cell, up to MAX_BEFORE.
						if (cell.before.size() < MAX_BEFORE) {
							cell.before.putIfAbsent(
								class_2338.method_10064(c.x(), c.y(), c.z()),
								q.states().get(c.oldState())
							);
						}
						cell.minY = Math.min(cell.minY, c.y());
						cell.maxY = Math.max(cell.maxY, c.y());
						Builder b = builders.computeIfAbsent(who, Builder::new);
						b.changes += 1;
						b.newest = Math.max(b.newest, c.epochMs());
						b.byCell.merge(cell, 1, Integer::sum);
					}
				}
			} catch (Exception ex) {
				// A failing dimension keeps its entry with this error. Any activity rows, cells
				// and builders it added before the failure stay. getMessage may be null, which
				// prints as "null".
				d.addProperty("error", String.valueOf(ex.getMessage()));
			}
			history.add(d);
		}
		o.add("history", history);
		o.add("activity", activity);

		// Heat map cells, busiest first.
		JsonArray cellsOut = new JsonArray();
		List<Cell> sorted = new ArrayList<>(cells.values());
		sorted.sort((a, b) -> Long.compare(b.changes, a.changes));
		// Pictures go to the busiest places (groups of cells), not single cells.
		pictured.clear();
		for (Place pl : places(sorted)) {
			if (pictured.size() < PICTURED) pictured.add(pl);
		}
		for (Cell c : sorted) {
			JsonObject r = new JsonObject();
			r.addProperty("dimension", c.dimension);
			r.addProperty("x", c.x);
			r.addProperty("z", c.z);
			r.addProperty("size", CELL);
			r.addProperty("changes", c.changes);
			r.addProperty("newest", c.newest);
			Map.Entry<String, Integer> top = c.top();
			if (top != null) {
				r.addProperty("top", top.getKey());
				r.addProperty("topChanges", top.getValue());
			}
			r.addProperty("builders", c.byActor.size());
			cellsOut.add(r);
		}
		o.add("cells", cellsOut);

		// Builders, busiest first, and the day's totals.
		JsonArray buildersOut = new JsonArray();
		List<Builder> listing = new ArrayList<>(builders.values());
		listing.sort((a, b) -> Long.compare(b.changes, a.changes));
		long todayChanges = 0;
		for (Builder b : listing) {
			todayChanges += b.changes;
			JsonObject r = new JsonObject();
			r.addProperty("name", b.name);
			r.addProperty("changes", b.changes);
			r.addProperty("newest", b.newest);
			Cell where = b.where();
			if (where != null) {
				r.addProperty("dimension", where.dimension);
				r.addProperty("x", where.x);
				r.addProperty("z", where.z);
				r.addProperty("places", b.byCell.size());
			}
			buildersOut.add(r);
		}
		o.add("builders", buildersOut);
		JsonObject today = new JsonObject();
		today.addProperty("changes", todayChanges);
		today.addProperty("builders", listing.size());
		// This counts heat-map cells, not grouped places.
		today.addProperty("places", sorted.size());
		today.addProperty("truncated", truncated);
		o.add("today", today);

		// Recordings in the recordings folder.
		JsonArray recordings = new JsonArray();
		for (ServerRecorder.Entry e : ServerRecorder.list(p.recordings())) {
			JsonObject r = new JsonObject();
			r.addProperty("player", e.player());
			r.addProperty("date", e.date());
			r.addProperty("seconds", e.seconds());
			r.addProperty("bytes", e.bytes());
			// Separators become forward slashes, so the page gets the same path form on every
			// platform.
			r.addProperty("file", p.recordings().relativize(e.file()).toString().replace('\\', '/'));
			recordings.add(r);
		}
		o.add("recordings", recordings);

		// Milestones, in the order the store lists them.
		JsonArray milestones = new JsonArray();
		for (Milestones.Milestone ms : p.milestones()) {
			JsonObject r = new JsonObject();
			r.addProperty("name", ms.name());
			r.addProperty("dimension", ms.dimension());
			r.addProperty("x", ms.x());
			r.addProperty("y", ms.y());
			r.addProperty("z", ms.z());
			r.addProperty("date", ms.epochMs());
			r.addProperty("author", ms.author());
			milestones.add(r);
		}
		o.add("milestones", milestones);

		return o;
	}

}
