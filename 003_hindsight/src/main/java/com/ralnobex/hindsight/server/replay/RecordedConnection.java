package com.ralnobex.hindsight.server.replay;

import net.minecraft.class_9127;

/**
 * Duck-interface for the server's connection, giving access to its outbound
 * protocol and the recorder attached to it.
 */
public interface RecordedConnection {
    class_9127<?> hindsight$outbound();

    ServerRecorder hindsight$serverRecorder();

    /**
     * Replaces the recorder later returned by hindsight$serverRecorder.
     */
    void hindsight$setServerRecorder(ServerRecorder recorder);
}
