/*
 * Streams recordings to players in slices. send reads a whole file into memory, builds a name from
 * the recording's player and file, and appends a job to a shared list. tick sends each job's next
 * slice and drops the job once it is finished, its send fails or its player is gone. pending
 * counts one player's queued jobs. The list is a plain ArrayList with no locking.
 */
package com.ralnobex.hindsight.server.replay;

import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Sends {@code .hsr} recordings to players: the server loads and splits a
 * recording and sends one part per job each tick.
 */
public final class Downloads {
    private static final int CHUNK = Payloads.PART_SIZE;

    private static final class Job {
        final class_3222 player;
        final String name;
        final byte[] data;
        final int parts;
        /**
         * next is the index of the next part to send, running from 0 up to parts.
         */
        int next;

        Job(class_3222 player, String name, byte[] data) {
            this.player = player;
            this.name = name;
            this.data = data;
            // parts is computed by ceiling division with a minimum of one, so an empty file still
            // sends one empty slice. For example, 2.5 chunks of data give 3 parts.
            this.parts = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    private Downloads() {}

    /** Queues a recording for the requesting player's download. */
    public static void send(class_3222 player, ServerRecorder.Entry entry) throws IOException {
        byte[] data = Files.readAllBytes(entry.file());
        // The name joins the sanitised player name with the file name, minus a trailing .hsr.
        String name = ServerRecorder.safeName(entry.player()) + "-"
                + entry.file().getFileName().toString().replaceAll("\\.hsr$", "");
        jobs.add(new Job(player, name, data));
        player.method_43496(class_2561.method_48322(
                "hindsight.msg.recordings_sending", "Sending %s (%s MB) to your game...",
                entry.name(), data.length / (1024 * 1024)));
    }

    /** Sends the next part of every active job. */
    public static void tick() {
        Iterator<Job> it = jobs.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            if (job.player.method_14239()) {
                it.remove(); // player gone
                continue;
            }
            // These are the slice bounds for part next. The last slice is shorter when the length
            // is not a multiple of CHUNK.
            int from = job.next * CHUNK;
            int to = Math.min(job.data.length, from + CHUNK);
            boolean sent = Net.send(job.player, new Payloads.SRecording(
                    job.name, job.next, job.parts, Arrays.copyOfRange(job.data, from, to)));
            // The increment runs only after a successful send. The job stays in the list only
            // while parts remain.
            if (sent && ++job.next < job.parts) continue;
            it.remove(); // done, or the send failed
        }
    }

    /**
     * Players are compared by reference.
     */
    public static int pending(class_3222 player) {
        int n = 0;
        for (Job job : jobs) {
            if (job.player == player) {
                n++;
            }
        }
        return n;
    }
}
