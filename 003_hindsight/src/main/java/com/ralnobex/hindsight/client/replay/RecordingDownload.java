package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.net.Payloads;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Saves a recording sent by the server in parts as a local .hsr file.
 * Parts are written as they arrive to a temp file so a failed transfer never
 * leaves a half-written recording on disk.
 */
public final class RecordingDownload {
    /**
     * All state is static, so only one download runs at a time. A new part 0 abandons any transfer
     * still in progress.
     */
    private static String name;
    private static OutputStream out;
    private static Path tmp;
    private static int received;
    private static long bytes;

    /** The last recording that finished downloading. */
    public static volatile Path lastSaved;

    private RecordingDownload() {}

    public static void onPart(Payloads.SRecording part) {
        // replace anything that isn't plain, so the name cannot escape the recordings folder
        var safe = part.name().replaceAll("[^A-Za-z0-9_.-]", "_");
        try {
            if (part.part() == 0) {
                // This deletes the previous temp file, so a restart midway discards the earlier
                // data.
                close();
                name = safe;
                tmp = SessionRecorder.folder().resolve(name + ".downloading");
                Files.createDirectories(tmp.getParent());
                out = new BufferedOutputStream(Files.newOutputStream(tmp), 65536);
                received = 0;
                bytes = 0;
            }
            // Parts must arrive as 0, 1, 2, … under the same sanitized name. A gap, a repeat or a
            // change of name aborts the transfer. out is also null for a part arriving without a
            // part 0, or after a finished or failed transfer.
            if (out == null || !safe.equals(name) || part.part() != received) {
                close();
                McClient.chat(class_2561.method_43469("hindsight.download.failed", "parts arrived out of order")
                        .method_27692(class_124.field_1061));
                return;
            }
            out.write(part.data());
            received++;
            bytes += part.data().length;
            // The transfer completes when the count received reaches the total carried by the
            // current part.
            if (received < part.parts()) return;

            out.close();
            out = null;
            var target = SessionRecorder.folder().resolve(name + ".hsr");
            // Collisions step through "name.hsr", "name 2.hsr", "name 3.hsr" and so on.
            int n = 2;
            while (Files.exists(target)) {
                // pick a free name rather than overwrite an existing recording
                target = SessionRecorder.folder().resolve(name + " " + n + ".hsr");
                n++;
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            lastSaved = target;
            // The size is shown in MiB to one decimal, with Locale.ROOT so the separator is always
            // a dot: 1572864 bytes gives "1.5".
            McClient.chat(class_2561.method_43469("hindsight.download.saved", target.getFileName().toString(),
                            String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)))
                    .method_27692(class_124.field_1060));
            Hindsight.LOGGER.info("Downloaded the recording {} ({} bytes)", target.getFileName(), bytes);
        } catch (IOException e) {
            // The partial temp file is dropped. Later parts then fail the out == null check until
            // a new part 0 arrives.
            close();
            McClient.chat(class_2561.method_43469("hindsight.download.failed", e.getMessage())
                    .method_27692(class_124.field_1061));
        }
    }

    private static void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        if (tmp != null) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
        }
    }
}
