package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.Webhook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Share a finished clip or photo to Discord.
 *
 * <p>Two entry points, same webhook:
 * <ul>
 *   <li>{@link #command(String)} — {@code /hindsight-share [file]} uploads the
 *       given file (or the newest export) to the configured channel.</li>
 *   <li>{@link #line(Path)} — a small "Share" link that runs that command for
 *       the given file when clicked.</li>
 * </ul>
 * No configured webhook, no feature: without {@code webhookUrl} the link
 * simply isn't shown.
 */
public final class Share {
    /** The last upload's outcome. */
    public static volatile Webhook.Result lastResult;

    private Share() {
    }

    /**
     * The "hindsight.share.link" line to append to an export's status text, or
     * empty when sharing is off or {@code file} isn't under the hindsight
     * folder.
     */
    public static class_2561 line(Path file) {
        // The webhook is checked before the path is resolved, so without a usable webhook no link
        // is built at all.
        if (!Webhook.usable(ClientConfig.webhookUrl))
            return class_2561.method_43473();
        // The link carries this game-relative path as its command argument, and command resolves
        // it back against the game folder. A null here means the file is outside the hindsight
        // folder, so it gets no link.
        String rel = relative(file);
        if (rel == null)
            return class_2561.method_43473();
        class_5250 link = class_2561.method_43471("hindsight.share.link")
                .method_27694(s -> s.method_10977(class_124.field_1075).method_30938(true)
                        .method_10958(run("hindsight-share " + rel))
                        .method_10949(hover(class_2561.method_43471("hindsight.share.hover"))));
        return class_2561.method_43470(" ").method_10852(link);
    }

    /**
     * {@code /hindsight-share [file]}: upload a recording or photo to the
     * configured webhook. A path resolves against the game folder (the form
     * {@link #relative} produces) and must stay inside the hindsight folder.
     * No argument or "latest" → the newest export or photo.
     */
    public static void command(String what) {
        Path root = root();
        Path file;
        // Null, blank, or "latest" in any letter case and with surrounding spaces all pick the
        // newest file.
        if (what == null || what.isBlank() || what.strip().equalsIgnoreCase("latest")) {
            // Exports and photos are searched together, and the newest file across both folders
            // wins.
            file = newest(List.of(VideoExporter.folder(), root.resolve("photos")));
            if (file == null) {
                McClient.chat(class_2561.method_43469("hindsight.share.missing", "hindsight/exports")
                        .method_27692(class_124.field_1061));
                return;
            }
        } else {
            // Backslashes become slashes so a Windows-style argument still resolves. normalize()
            // collapses ".." segments before the containment check below.
            file = class_310.method_1551().field_1697.toPath()
                    .resolve(what.strip().replace('\\', '/')).toAbsolutePath().normalize();
            // The check runs on the normalized path, so "hindsight/../x" falls outside the folder.
            // A path outside gets the same "missing" message as a file that doesn't exist.
            if (!file.startsWith(root.toAbsolutePath().normalize())) {
                McClient.chat(class_2561.method_43469("hindsight.share.missing", what)
                        .method_27692(class_124.field_1061));
                return;
            }
        }
        send(file);
    }

    /**
     * Upload {@code file} to the configured webhook off the render thread;
     * chat reports back. No-op beyond a chat note without a webhook.
     */
    public static void send(Path file) {
        String url = ClientConfig.webhookUrl;
        if (!Webhook.usable(url)) {
            McClient.chat(class_2561.method_43471("hindsight.share.no_webhook").method_27692(class_124.field_1061));
            return;
        }
        if (!Files.isRegularFile(file)) {
            // relative() returns null outside the hindsight folder, and String.valueOf prints that
            // as "null" instead of throwing.
            McClient.chat(class_2561.method_43469("hindsight.share.missing", String.valueOf(relative(file)))
                    .method_27692(class_124.field_1061));
            return;
        }
        String name = file.getFileName().toString();
        long bytes;
        try {
            bytes = Files.size(file);
        } catch (IOException e) {
            // A size that can't be read counts as too big, so the upload is refused rather than
            // attempted.
            bytes = Long.MAX_VALUE;
        }
        // The limit is shifted in long so large settings can't overflow int. For example, 25 << 20
        // = 26,214,400 bytes. The message shows MiB to one decimal: 30,000,000 bytes shows as
        // "28.6".
        if (bytes > (long) ClientConfig.webhookMaxMb << 20) {
            McClient.chat(class_2561.method_43469("hindsight.share.too_big", name,
                    String.format(Locale.ROOT, "%.1f", bytes / 1_048_576.0), ClientConfig.webhookMaxMb)
                    .method_27692(class_124.field_1061));
            return;
        }
        // This note is posted on the calling thread before the worker starts.
        McClient.chat(class_2561.method_43469("hindsight.share.sending", name).method_27692(class_124.field_1080));
        // The file read and the HTTP post happen on this worker thread. Only the chat reply goes
        // back through the client's executor.
        Thread t = new Thread(() -> {
            Webhook.Result r;
            try {
                byte[] data = Files.readAllBytes(file);
                String type = type(name);
                // The embed refers to the attachment by this sanitized name, so the attachment
                // must use exactly the same name. For example, "my clip (1).png" becomes
                // "my_clip__1_.png".
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                // Images get an embed showing the attachment inline;
                // everything else is a plain upload with a one-line caption.
                String payload;
                // Titles and captions show the original name, escaped by json(). An empty
                // allowed_mentions parse list keeps the message from pinging anyone.
                if (type.startsWith("image/"))
                    payload = "{\"username\":\"Hindsight\",\"embeds\":[{"
                            + "\"title\":" + json(name) + ","
                            + "\"color\":5793266,"
                            + "\"image\":{\"url\":\"attachment://" + safe + "\"},"
                            + "\"footer\":{\"text\":\"Hindsight by Example Studio\"}"
                            + "}],\"allowed_mentions\":{\"parse\":[]}}";
                else
                    payload = "{\"username\":\"Hindsight\",\"content\":"
                            + json(name + " \u00b7 Hindsight by Example Studio")
                            + ",\"allowed_mentions\":{\"parse\":[]}}";
                r = Webhook.post(url, payload, List.of(new Webhook.Attachment(safe, data, type)));
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime failure becomes a status-0 result, so chat still reports a
                // failure.
                r = new Webhook.Result(0, e.toString());
            }
            // The field is volatile because it is written from this worker thread and read
            // elsewhere.
            lastResult = r;
            Webhook.Result result = r;
            class_310.method_1551().execute(() -> {
                if (result.ok())
                    McClient.chat(class_2561.method_43469("hindsight.share.done", name)
                            .method_27692(class_124.field_1060));
                else {
                    Hindsight.LOGGER.warn("Sharing {} to Discord failed: {}", name, result.summary());
                    McClient.chat(class_2561.method_43469("hindsight.share.failed", name, result.summary())
                            .method_27692(class_124.field_1061));
                }
            });
        }, "Hindsight share");
        // Daemon, so an unfinished upload doesn't keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** The hindsight folder inside the game directory. */
    private static Path root() {
        return class_310.method_1551().field_1697.toPath().resolve("hindsight");
    }

    /**
     * {@code file} relative to the game folder — the form the command resolves
     * back — or null when it lies outside the hindsight folder.
     */
    static String relative(Path file) {
        Path game = class_310.method_1551().field_1697.toPath().toAbsolutePath().normalize();
        Path abs = file.toAbsolutePath().normalize();
        // Both paths are absolute and normalized, so a path with ".." is judged by where it really
        // points.
        if (!abs.startsWith(root().toAbsolutePath().normalize()))
            return null;
        // Forward slashes on every platform, matching what command() accepts.
        return game.relativize(abs).toString().replace('\\', '/');
    }

    /** The most recently written regular file across {@code folders}, or null. */
    private static Path newest(List<Path> folders) {
        Path best = null;
        // On a tie the first file found is kept, and exports are searched before photos.
        long when = Long.MIN_VALUE;
        for (Path folder : folders) {
            // A missing folder is skipped, and a listing error drops only that folder.
            if (!Files.isDirectory(folder))
                continue;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path f : files.toList()) {
                    if (!Files.isRegularFile(f))
                        continue;
                    long t = f.toFile().lastModified();
                    if (t > when) {
                        when = t;
                        best = f;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return best;
    }

    /** Content type by extension. */
    static String type(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".wav")) return "audio/wav";
        // Unrecognised extensions go out as generic bytes with the plain caption, never as an
        // embed.
        return "application/octet-stream";
    }

    /** Just enough JSON string escaping for a caption. */
    private static String json(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    private static class_2558 run(String command) {
        // The leading slash is added here, so callers pass the command without it.
        return new class_2558(class_2558.class_2559.field_11750, "/" + command);
    }

    private static class_2568 hover(class_2561 text) {
        return new class_2568(class_2568.class_5247.field_24342, text);
    }
}
