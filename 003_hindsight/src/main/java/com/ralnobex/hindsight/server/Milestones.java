package com.ralnobex.hindsight.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.Box;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Named milestones players have placed in the world, kept as JSON in a single file.
 */
public final class Milestones {

    /** How close a milestone must be to a box to count as near it. */
    public static final int NEARBY = 32;

    public record Milestone(String name, String dimension, int x, int y, int z,
                            long gameTime, long epochMs, String author) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /** Loaded on first use. */
    private List<Milestone> all;

    Milestones(Path file) { this.file = file; }

    /**
     * A copy, so callers cannot change the stored list.
     */
    public synchronized List<Milestone> list() { return new ArrayList<>(all()); }

    private List<Milestone> all() {
        if (all != null) return all;
        all = new ArrayList<>();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                List<Milestone> read = GSON.fromJson(r, new TypeToken<List<Milestone>>() {}.getType());
                // Null entries and entries without a name are skipped. A file that cannot be read
                // is logged and copied aside, since the next save rewrites it, and the list starts
                // empty.
                if (read != null) read.stream().filter(m -> m != null && m.name() != null).forEach(all::add);
            } catch (Exception e) {
                Hindsight.LOGGER.warn("Could not read {}", file, e);
                try {
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copy) {
                    Hindsight.LOGGER.warn("Could not copy {}", file, copy);
                }
            }
        }
        return all;
    }

    public void add(Milestone m) {
        all().add(m);
        save();
    }

    /** Removes every milestone with that name near that place. Returns how many. */
    public int remove(String dimension, int x, int z, String name) {
        int before = all().size();
        // Within 64 blocks on x and on z, with y ignored. The name is matched regardless of case.
        all.removeIf(m -> m.dimension().equals(dimension)
            && m.name().equalsIgnoreCase(name)
            && Math.abs(m.x() - x) <= 64 && Math.abs(m.z() - z) <= 64);
        int removed = before - all.size();
        if (removed > 0) save();
        return removed;
    }

    /** Milestones at or near a box, in the order of the game time they mark. */
    public List<Milestone> near(String dimension, Box box) {
        // The box is widened by NEARBY, 32 blocks, on every side.
        Box area = box.inflate(NEARBY);
        return all().stream()
            .filter(m -> m.dimension().equals(dimension) && area.contains(m.x(), m.y(), m.z()))
            .sorted(Comparator.comparingLong(Milestone::gameTime))
            .toList();
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // Written to a .tmp file and then moved over the old one, so a write that fails
            // partway leaves the previous file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(all, w);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Hindsight.LOGGER.error("Could not save {}", file, e);
        }
    }
}
