package com.ralnobex.hindsight.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralnobex.hindsight.Hindsight;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Server-side progress spots: named places with a camera position and look
 * target. One small JSON file, written atomically.
 *
 * <p>Each saved spot may also remember the times of the replay snapshots taken
 * there ({@code snaps}).
 */
public final class ProgressSpots {
    /** A spot keeps at most this many snapshot times; the oldest fall off. */
    public static final int MAX_SNAPS = 2000;
    /** Longest accepted spot name. */
    public static final int MAX_NAME = 32;
    public static final int REACH = 160;

    public record Spot(
            String name,
            String dimension,
            double x, double y, double z,
            float yaw, float pitch,
            double tx, double ty, double tz,
            String owner,
            String ownerName,
            long epochMs,
            /**
             * Times of the replay snapshots taken at this spot. May be null when
             * read from JSON; {@link #snaps} normalizes that to empty.
             */
            List<Long> snaps
    ) {
        /** Never null, whatever Gson handed us. */
        public List<Long> snaps() {
            return snaps == null ? List.of() : snaps;
        }

        /** This spot with one more snapshot time on the end, trimmed to the cap. */
        public Spot withSnap(long wallTime) {
            List<Long> more = new ArrayList<>(snaps());
            more.add(wallTime);
            while (more.size() > MAX_SNAPS) more.remove(0);
            return new Spot(name, dimension, x, y, z, yaw, pitch, tx, ty, tz, owner, ownerName, epochMs, more);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Stays null until all() first reads the file. Every caller of all() is synchronized.
     */
    private List<Spot> all; // loaded on first touch

    ProgressSpots(Path file) {
        this.file = file;
    }

    public synchronized List<Spot> list() {
        // A copy, so a later put or remove doesn't change a list a caller is still walking.
        return new ArrayList<>(all());
    }

    public synchronized Spot get(String name) {
        // The query ignores case and surrounding spaces, but stored names are compared as they
        // were saved.
        for (Spot spot : all()) if (spot.name().equalsIgnoreCase(name.strip())) return spot;
        return null;
    }

    public synchronized void put(Spot spot) {
        // Replaces any spot whose name matches ignoring case, so the new spelling of the name
        // wins.
        all().removeIf(s -> s.name().equalsIgnoreCase(spot.name()));
        all().add(spot);
        // Locale.ROOT keeps the order the same whatever the server's default locale is.
        all().sort((a, b) -> a.name().toLowerCase(Locale.ROOT).compareTo(b.name().toLowerCase(Locale.ROOT)));
        save();
    }

    public synchronized boolean remove(String name) {
        boolean removed = all().removeIf(s -> s.name().equalsIgnoreCase(name.strip()));
        if (removed) save();
        return removed;
    }

    /**
     * A file that fails to parse is logged and treated as empty, and the next save writes over it.
     */
    private List<Spot> all() {
        if (all != null) return all;
        all = new ArrayList<>();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                List<Spot> read = GSON.fromJson(r, new TypeToken<List<Spot>>() {}.getType());
                // Entries without a name or dimension are dropped, since lookups and sorting call
                // name().
                if (read != null) read.stream().filter(s -> s != null && s.name() != null && s.dimension() != null).forEach(all::add);
            } catch (Exception e) {
                Hindsight.LOGGER.warn("Could not read {}", file, e);
            }
        }
        return all;
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // The file is written to a temp file and then moved over the old one, so the real file
            // is never left half-written. If the file system can't move atomically, Files.move
            // throws and the save is only logged.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(all, w);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure the change stays in memory but not on disk.
            Hindsight.LOGGER.warn("Could not save {}", file, e);
        }
    }
}
