package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Recording;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Other people's point of view of the same moment, found among the replays on this machine. When two
 * saved recordings overlap in time in the same world, you can jump to the other player's recording,
 * or queue their view of the moment.
 */
public final class SyncedViews {

    private SyncedViews() {}

    /**
     * @param at where the moment is, in milliseconds of that player's recording
     */
    public record View(Path file, String who, long date, int duration, int at) {}

    private record Info(long modified, String place, String server, String who, String whoId, long date, int duration,
                        boolean playable, Set<String> players) {}

    /** Cached by modification time, so a file is only opened again once it has changed. */
    private static final Map<Path, Info> cache = new HashMap<>();

    /**
     * The other recordings that show the same moment as the one on screen: the same world, and a
     * clip that actually contains it.
     */
    public static List<View> find(ReplayViewer viewer) {
        return find(viewer, viewer.clock(), viewer.clock());
    }

    /** Every view overlapping the time between {@code from} and {@code to}, not just the current moment. */
    public static List<View> find(ReplayViewer viewer, int from, int to) {
        // The clock is milliseconds into this clip, so adding the start date gives wall time. For
        // example, date 1,000,000 and clock 5,000 give wall 1,005,000.
        long wall = viewer.recording.date + from;
        long wallTo = viewer.recording.date + to;
        List<View> views = new ArrayList<>();
        String server = address(viewer.recording.server);
        // There is nothing to match a world on without a start date, or with no place, server or
        // players. An empty list comes back without touching the disk.
        if (viewer.recording.date <= 0
                || viewer.recording.place == null && server == null && viewer.recording.players.isEmpty())
            return views;

        Path game = class_310.method_1551().field_1697.toPath();
        // Both folders are searched. A missing folder is skipped rather than failing the search.
        for (var folder : new Path[]{SessionRecorder.folder(), game.resolve("replay_recordings")}) {
            if (!Files.isDirectory(folder)) continue;
            try (var files = Files.list(folder)) {
                for (var file : files.toList()) {
                    if (!Recording.isReplay(file)) continue;
                    // Absolute paths are compared so the open clip is never listed as its own
                    // view, even when one path is relative.
                    if (file.toAbsolutePath().equals(viewer.file.toAbsolutePath())) continue;
                    var info = info(file);
                    if (info == null || !info.playable) continue;
                    if (!sameWorld(info, server, viewer.recording.place, viewer.recording)) continue;
                    // Ranges overlap unless ours ends before theirs starts or starts after theirs
                    // ends. Touching at an end counts as overlapping.
                    if (wallTo < info.date || wall > info.date + info.duration) continue;
                    // Recorded by the same player as this one.
                    if (viewer.recording.recordedById != null && viewer.recording.recordedById.equals(info.whoId))
                        continue;
                    /*
                     * Without both recorders' ids, a clip that starts and lasts about the same as
                     * this one is taken for a copy of it.
                     */
                    if ((info.whoId == null || viewer.recording.recordedById == null)
                            && Math.abs(info.date - viewer.recording.date) < 2000
                            && Math.abs(info.duration - viewer.recording.duration) < 2000) continue;
                    // This is the moment in their clip. With our wall 1,005,000 and their date
                    // 1,002,000, it is 3,000. It is negative when the range begins before their
                    // clip does.
                    views.add(new View(file, info.who, info.date,
                            info.duration, (int) (wall - info.date)));
                }
            } catch (Exception e) {
                // An unreadable folder only logs. Views already found, and the other folder, are
                // kept.
                Hindsight.LOGGER.warn("Synced views: couldn't look through {}", folder, e);
            }
        }
        // Sorted by recorder name, ignoring case.
        views.sort(Comparator.comparing(View::who, String.CASE_INSENSITIVE_ORDER));
        return views;
    }

    /**
     * Two clips are of the same moment only if you could have been in both. The server is the
     * surest thing; when it is missing, the place and the players in both recordings are used.
     */
    private static boolean sameWorld(Info info, String server, String place, Recording mine) {
        // When both clips name a server, the server settles it. Place and players are only consulted without one.
        if (server != null && info.server != null) return server.equals(info.server);
        // A null place on their side never matches here.
        if (place != null && place.equalsIgnoreCase(info.place)) return true;
        // Each recorder showing up among the other clip's players ties the two clips to one world.
        if (mine.recordedById != null && info.players.contains(mine.recordedById)) return true;
        if (info.whoId != null && mine.players.contains(info.whoId)) return true;
        // Last resort: any player seen in both.
        for (String player : mine.players) if (info.players.contains(player)) return true;
        return false;
    }

    /** An address with the default port and the same address without it are the same place. */
    static String address(String server) {
        if (server == null || server.isBlank()) return null;
        String normalized = server.strip().toLowerCase(Locale.ROOT);
        // Stripped and lower-cased before the port check, so " Host:25565" and "host" both become
        // "host". The ":25565" suffix is 6 characters.
        return normalized.endsWith(":25565") ? normalized.substring(0, normalized.length() - 6) : normalized;
    }

    /**
     * Returns null on any failure, so that file is skipped. Failures are not cached, so the file
     * is tried again on the next search.
     */
    private static Info info(Path file) {
        try {
            long modified = Files.getLastModifiedTime(file).toMillis();
            Info known = cache.get(file);
            // A cached entry is only used while the modification time is unchanged. A rewritten
            // file is read again.
            if (known != null && known.modified == modified) return known;
            try (var recording = Recording.open(file)) {
                // With no recorder name, the file name without its .hsr or .mcpr ending stands in.
                String who = recording.recordedBy != null ? recording.recordedBy
                        : file.getFileName().toString().replaceAll("\\.(hsr|mcpr)$", "");
                var info = new Info(modified, recording.place, address(recording.server), who,
                        recording.recordedById, recording.date, recording.duration,
                        ReplayViewer.problem(recording) == null, new HashSet<>(recording.players));
                cache.put(file, info);
                return info;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the other view at the same moment. */
    public static class_2561 watch(ReplayViewer mine, View view) {
        try {
            // view.at() is where the moment is in their clip, not ours.
            ReplayViewer.open(view.file(), mine.parent(), view.at(), true);
            return class_2561.method_43469("hindsight.views.switched", view.who());
        } catch (Exception e) {
            return class_2561.method_43469("hindsight.views.failed", e.getMessage());
        }
    }

    /**
     * Adds this clip and every matching view over the same stretch of time to the export queue.
     */
    public static class_2561 queueEveryView(ReplayViewer viewer) {
        var path = viewer.path();
        List<CameraPath.TimeKey> time = new ArrayList<>();
        // A mapped range needs at least two keys, with the last replay time after the first.
        if (!path.time.isEmpty() && path.time.size() >= 2
                && path.time.getLast().replay > path.time.getFirst().replay) {
            for (var key : path.time) time.add(new CameraPath.TimeKey(key.video, key.replay));
        } else {
            // No mapped range yet: export the same real-time slice for the current clip and any
            // synced views so the videos remain comparable.
            time.add(new CameraPath.TimeKey(0L, viewer.clock()));
            time.add(new CameraPath.TimeKey(30000L, viewer.clock() + 30000));
        }
        int queued = 0;
        // Our own clip uses the timeline unshifted.
        if (queue(viewer.file, viewer.recordedBy(), time, 0, viewer.duration())) queued++;
        // The span of replay times the timeline covers, used to find every view overlapping any
        // part of it.
        int from = Integer.MAX_VALUE, to = Integer.MIN_VALUE;
        for (var key : time) {
            from = Math.min(from, key.replay);
            to = Math.max(to, key.replay);
        }
        for (var view : find(viewer, from, to)) {
            // Shift the whole timeline by the gap between the two recordings' start times.
            long offset = viewer.recording.date - view.date();
            if (queue(view.file(), view.who(), time, offset, view.duration())) queued++;
        }
        return class_2561.method_43469("hindsight.views.queued", queued, ExportQueue.jobs().size());
    }

    /**
     * Queues the timeline, shifted by {@code offset}, for the given clip, cut at the clip's bounds.
     * Returns whether anything was left to queue.
     */
    private static boolean queue(Path file, String who, List<CameraPath.TimeKey> time,
                                 long offset, int duration) {
        var pov = new CameraPath();
        for (int i = 0; i < time.size(); i++) {
            var key = time.get(i);
            // Kept as long until checked against the bounds, so a large offset cannot overflow.
            long replay = key.replay + offset;
            // Only keys within 0 to duration, inclusive, survive as they are.
            if (replay >= 0 && replay <= duration)
                pov.time.add(new CameraPath.TimeKey(key.video, (int) replay));
            if (i + 1 < time.size()) {
                var next = time.get(i + 1);
                long nextReplay = next.replay + offset;
                for (long edge : new long[]{0, duration})
                    if ((replay - edge) * (nextReplay - edge) < 0) {
                        long video = key.video + Math.round(
                                (double) ((next.video - key.video) * (edge - replay)) / (nextReplay - replay));
                        pov.time.add(new CameraPath.TimeKey(video, (int) edge));
                    }
            }
        }
        // Edge keys were appended after the keys around them, so the list is sorted before use.
        pov.sort();
        // When the two clips miss each other there never was a moment to line up.
        if (pov.time.size() < 2 || pov.time.getFirst().replay >= pov.time.getLast().replay) return false;

        // Start the video at zero.
        long start = pov.time.getFirst().video;
        // If clipping at replay 0 put the first key at video 1000, every key moves back by 1000.
        for (var key : pov.time) key.video -= start;

        // A camera key at each end of the video.
        long end = pov.length();
        for (long video : new long[]{0, end}) {
            var key = new CameraPath.CamKey(video, 0, 0, 0, 0, 0, 0);
            key.spectate = 0;
            pov.camera.add(key);
        }
        ExportQueue.addPov(file, pov, who);
        return true;
    }
}
