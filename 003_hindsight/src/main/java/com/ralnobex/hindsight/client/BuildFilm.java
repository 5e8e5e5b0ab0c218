package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.net.Payloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Sends a GIF of the hosted playback to the server when it asks for one. The GIF is made through
 * the same exporter as "Save as GIF" and sent to the server in pieces once it is written.
 */
public final class BuildFilm {

    /** Largest GIF that is sent to the server. */
    private static final long MAX_BYTES = 10L * 1024 * 1024;

    /** How long a request waits for a hosted playback before it is dropped. */
    private static final long WAIT_MS = 60_000;

    /**
     * 0 means no request is waiting, so a request with id 0 is never acted on. A new request
     * replaces a waiting one.
     */
    private static int requested;
    /**
     * The 60-second wait runs from this moment and is not reset while waiting.
     */
    private static long requestedAt;

    /** The GIF most recently handed to the server. */
    public static volatile Path lastSent;

    private BuildFilm() {}

    public static void request(final Payloads.SFilm f) {
        requested = f.id();
        requestedAt = System.currentTimeMillis();

        McClient.chat(class_2561.method_43469("hindsight.film.starting", f.what())
                .method_27692(class_124.field_1080));
    }

    /** Called every client tick; does nothing unless a film is waiting on a playback. */
    public static void tick() {
        // Idle unless a request is pending.
        if (requested == 0) {
            return;
        }

        if (System.currentTimeMillis() - requestedAt > WAIT_MS) {
            requested = 0;
            McClient.chat(class_2561.method_43471("hindsight.film.no_playback").method_27692(class_124.field_1061));
            return;
        }

        final ClientPlayback pb = ClientPlayback.active();
        // Only a hosted playback is filmed, and never while another export is running.
        if (pb == null || !pb.host || VideoExporter.active()) {
            return;
        }

        // The request is cleared before the export starts, so a later tick cannot start it twice.
        final int id = requested;
        requested = 0;

        // Once the export is written, stop the playback and send the file.
        VideoExporter.afterExport = file -> {
            // The playback is stopped only if it is still the active one.
            if (ClientPlayback.active() == pb) {
                pb.stop();
            }
            send(id, file);
        };

        // afterExport is set first so it is already in place when the export starts. If no export
        // started, it is cleared and the returned message is shown.
        final class_2561 told = pb.makeGif();
        if (!VideoExporter.active()) {
            VideoExporter.afterExport = null;
            McClient.chat(told);
        }
    }

    /** Tells the server that no GIF is coming for this request. */
    private static void giveUp(final int id) {
        // A piece count of 0 means no GIF is coming. A real GIF always has at least one piece.
        HindsightClient.send(new Payloads.CFilm(id, 0, 0, new byte[0]));
    }

    /** Hands the finished GIF to the server in pieces. */
    static void send(final int id, final Path file) {
        final byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (final IOException e) {
            McClient.chat(class_2561.method_43469("hindsight.film.failed", String.valueOf(e.getMessage()))
                    .method_27692(class_124.field_1061));
            giveUp(id);
            return;
        }

        // The limit is 10 MiB, which is 10,485,760 bytes.
        if (data.length > MAX_BYTES) {
            // Locale.ROOT keeps the decimal point a dot: 12,582,912 bytes reads "12.0".
            McClient.chat(class_2561.method_43469("hindsight.film.too_big",
                            String.format(Locale.ROOT, "%.1f", data.length / (1024.0 * 1024.0)))
                    .method_27692(class_124.field_1061));
            giveUp(id);
            return;
        }

        // Pieces are 30,000 bytes each. 65,000 bytes makes 3 pieces: 30,000, 30,000 and 5,000. An
        // empty file still makes 1 empty piece.
        final int parts = Math.max(1, (data.length + Payloads.FILM_PART - 1) / Payloads.FILM_PART);
        for (int i = 0; i < parts; i++) {
            final int from = i * Payloads.FILM_PART;
            final int to = Math.min(data.length, from + Payloads.FILM_PART);

            HindsightClient.send(new Payloads.CFilm(id, i, parts, Arrays.copyOfRange(data, from, to)));
        }
        // Set only after every piece has been handed to send.
        lastSent = file;
        Hindsight.LOGGER.info("Sent the build GIF {} to the server in {} pieces ({} KB)",
                file.getFileName(), parts, data.length / 1024);

        McClient.chat(class_2561.method_43469("hindsight.film.sent", data.length / 1024)
                .method_27692(class_124.field_1080));
    }
}
