/*
 * Finds the box around the cluster of changes nearest a point. Positions are bucketed into
 * CELL-sized cubes, a breadth-first fill spreads from the cell of the nearest change through
 * occupied neighbouring cells, and the box covers every change in a reached cell. The fill stays
 * within limitCells of the start cell on each axis, and the result is padded with inflate(2) and
 * then passed to clampSize. No changes yields null.
 */
package com.ralnobex.hindsight.core;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

public final class AreaDetector {

	/**
	 * Side length in blocks of the cubes used to group changes.
	 */
	public static final int CELL = 4;

	private AreaDetector() {
	}

	public static Box detect(
			final int[] xs, final int[] ys, final int[] zs, final int count,
			final double px, final double py, final double pz, final int maxSize) {
		if (count == 0) {
			return null;
		}
		final Set<Long> cells = new HashSet<>();
		int nearest = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			// floorDiv keeps negative coordinates in the right cell: block -1 goes to cell -1,
			// where plain division would put it in cell 0 with blocks 0 to 3.
			cells.add(cell(Math.floorDiv(xs[i], CELL), Math.floorDiv(ys[i], CELL), Math.floorDiv(zs[i], CELL)));
			// Adding 0.5 measures distance from the block's centre.
			final double dx = xs[i] + 0.5 - px;
			final double dy = ys[i] + 0.5 - py;
			final double dz = zs[i] + 0.5 - pz;
			final double d = dx * dx + dy * dy + dz * dz;
			if (d < best) {
				best = d;
				nearest = i;
			}
		}

		final long start = cell(
				Math.floorDiv(xs[nearest], CELL),
				Math.floorDiv(ys[nearest], CELL),
				Math.floorDiv(zs[nearest], CELL));
		final Set<Long> reached = new HashSet<>();
		final ArrayDeque<Long> queue = new ArrayDeque<>();
		reached.add(start);
		queue.add(start);
		// Example: maxSize 32 gives 32/4+1 = 9 cells each way from the start; the max keeps the
		// limit at least 1.
		final int limitCells = Math.max(1, maxSize / CELL + 1);
		final int sx = cx(start);
		final int sy = cy(start);
		final int sz = cz(start);
		while (!queue.isEmpty()) {
			final long c = queue.poll();
			final int x = cx(c);
			final int y = cy(c);
			final int z = cz(c);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dz = -1; dz <= 1; dz++) {
						final int nx = x + dx;
						final int ny = y + dy;
						final int nz = z + dz;
						if (Math.abs(nx - sx) > limitCells
								|| Math.abs(ny - sy) > limitCells
								|| Math.abs(nz - sz) > limitCells) {
							continue;
						}
						final long n = cell(nx, ny, nz);
						// reached.add returns false for a cell already seen, so each cell enters
						// the queue only once and the loop ends.
						if (cells.contains(n) && reached.add(n)) {
							queue.add(n);
						}
					}
				}
			}
		}

		// The start cell always holds the nearest change and is reached, so box is set before the
		// return.
		Box box = null;
		for (int i = 0; i < count; i++) {
			final long c = cell(
					Math.floorDiv(xs[i], CELL), Math.floorDiv(ys[i], CELL), Math.floorDiv(zs[i], CELL));
			if (reached.contains(c)) {
				box = box == null ? new Box(xs[i], ys[i], zs[i], xs[i], ys[i], zs[i]) : box.include(xs[i], ys[i], zs[i]);
			}
		}
		return box.inflate(2).clampSize(maxSize);
	}

	/**
	 * Cell coordinates are packed with the same Positions.pack layout used for block positions.
	 */
	private static long cell(final int x, final int y, final int z) {
		return Positions.pack(x, y, z);
	}

	private static int cx(final long c) {
		return Positions.x(c);
	}

	private static int cy(final long c) {
		return Positions.y(c);
	}

	private static int cz(final long c) {
		return Positions.z(c);
	}
}
