package com.ralnobex.hindsight.server.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.server.HistoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Writes the admin page: not a live one, but files a server owner opens in a browser.
 * <p>
 * Only {@link AdminServer} serves it, when adminPort is set, and nothing uploads it. It is a folder of the
 * page, its data and the pictures of the busiest places, somewhere a browser can read.
 *
 * @see AdminData
 */
public final class AdminPage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static String template;

    private AdminPage() {
    }

    /**
     * Where the page lives: {@code admin/} beside {@code recordings/}, on the server.
     */
    public static Path folder(HistoryManager manager) {
        // resolveSibling puts admin/ in the same parent folder as recordings/.
        return manager.recordingsFolder().resolveSibling("admin");
    }

    /**
     * Writes the page: {@code admin.html} with {@code data.json} beside it, and the pictures of the
     * places built. The data is gathered and written on the IO thread, the pictures drawn on the server
     * thread.
     *
     * @param manager the history.
     * @return a future that completes with the file to open, or with null if it could not be written.
     */
    public static CompletableFuture<Path> write(HistoryManager manager) {
        // Copied on the calling thread, gathered on the IO thread.
        AdminData.Prepared prepared = AdminData.prepare(manager);
        Path folder = folder(manager);
        return manager.io(() -> AdminData.gather(prepared, System.currentTimeMillis()))
                // The pictures are drawn on the server thread, then the page is written back on the IO
                // thread.
                .thenCompose(data -> {
                    java.util.concurrent.CompletableFuture<java.util.Map<String, byte[]>> pictures =
                            new java.util.concurrent.CompletableFuture<>();
                    // Drawing walks a level's blocks, so it is queued on the server thread.
                    manager.server().execute(() -> {
                        try {
                            pictures.complete(AdminData.pictures(manager, data));
                        } catch (Throwable t) {
                            Hindsight.LOGGER.warn("Couldn't draw the admin page's pictures", t);
                            pictures.complete(java.util.Map.of());
                        }
                    });
                    // writeAll returns null on an I/O failure rather than failing the future.
                    return pictures.thenCompose(images -> manager.io(() -> writeAll(folder, data, images)));
                });
    }

    /**
     * Writes the page on the calling thread.
     *
     * @param manager the history.
     * @return the file to open, or null if it could not be written.
     */
    public static Path writeNow(HistoryManager manager) {
        // Everything here runs on the caller, level walking included, so this belongs on the
        // server thread.
        try {
            JsonObject data = AdminData.gather(AdminData.prepare(manager), System.currentTimeMillis());
            Map<String, byte[]> images = AdminData.pictures(manager, data);
            return writeAll(folder(manager), data, images);
        } catch (RuntimeException e) {
            Hindsight.LOGGER.warn("Couldn't write the admin page", e);
            return null;
        }
    }

    /** Writes the page and its pictures where they go. */
    private static Path writeAll(Path folder, JsonObject data, java.util.Map<String, byte[]> images) {
        try {
            Files.createDirectories(folder);
            for (java.util.Map.Entry<String, byte[]> e : images.entrySet()) {
                // Each picture goes to a .tmp file beside it and is then moved over the old one.
                // Pictures from earlier runs that this run doesn't write stay in the folder.
                Path tmp = folder.resolve(e.getKey() + ".tmp");
                Files.write(tmp, e.getValue());
                Files.move(tmp, folder.resolve(e.getKey()), StandardCopyOption.REPLACE_EXISTING);
            }
            // The data first, then the page, each written atomically.
            Path json = folder.resolve("data.json");
            Path html = folder.resolve("admin.html");
            writeAtomically(json, GSON.toJson(data));
            writeAtomically(html, render(data));
            return html;
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't write the admin page", e);
            return null;
        }
    }

    /** Writes a file to a temporary name, then moves it over the old one. */
    private static void writeAtomically(Path file, String text) throws IOException {
        // The temporary file sits in the same folder, so the move stays within one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The page, with the data drawn into it.
     *
     * @param data the page's data.
     * @return the page.
     * @throws IOException failure to read the template out of the mod.
     */
    public static synchronized String render(JsonObject data) throws IOException {
        // The template is read once and kept. If reading fails it stays null and the next call
        // tries again, and synchronized keeps two threads from loading it at once.
        if (template == null) {
            try (InputStream in = AdminPage.class.getResourceAsStream("/assets/tghindsight/admin.html")) {
                if (in == null) {
                    throw new IOException("admin.html is missing from the mod");
                }
                template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Escaped so the data cannot close the tag it sits in.
        String json = GSON.toJson(data).replace("</", "<\\/");
        // Every __DATA__ in the template gets the JSON. The replace is a single pass, so a
        // __DATA__ inside the data is not replaced again.
        return template.replace("__DATA__", json);
    }
}
