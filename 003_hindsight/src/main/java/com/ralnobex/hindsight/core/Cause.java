/*
 * byId maps an ordinal back to a constant, so order matters; bad ids give OTHER.
 */
package com.ralnobex.hindsight.core;

public enum Cause {

	PLAYER,
	EXPLOSION,
	PISTON,
	OTHER,
	MACHINE;

	private static final Cause[] VALUES = values();

	public static Cause byId(final int id) {
		return id >= 0 && id < VALUES.length ? VALUES[id] : OTHER;
	}
}
