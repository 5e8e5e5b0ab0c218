/*
 * Pairs a UUID with a name to identify who made a change; isNone tests only the id.
 */
package com.ralnobex.hindsight.core;

import java.util.UUID;

public record Actor(UUID id, String name) {

	public static final Actor NONE = new Actor(new UUID(0L, 0L), "");

	public boolean isNone() {
		return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
	}
}
