package com.ralnobex.hindsight.client.replay;

import net.minecraft.class_9127;

/**
 * Added to the connection by a mixin: its inbound protocol and the session recorder attached to it.
 */
public interface ConnectionAccess {
	/** The protocol the connection is currently reading with. */
	class_9127<?> hindsight$inbound();

	/**
	 * The recorder attached to this connection, and its setter.
	 */
	SessionRecorder hindsight$recorder();
	void hindsight$setRecorder(SessionRecorder recorder);
}
