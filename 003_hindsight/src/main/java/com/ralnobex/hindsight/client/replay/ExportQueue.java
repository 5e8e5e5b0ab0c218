package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Hsr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_442;

/**
 * Renders queued jobs one by one, unattended: opens each job's replay, waits
 * for it to settle, exports it with the job's settings, then moves on to the
 * next job.
 */
public final class ExportQueue {
    private ExportQueue() {}

    /**
     * Everything one shot needs, plus how to record it: as-is, as the
     * recorded player's POV, or following them from beside.
     */
    public record Job(
            Path replay,
            String label,
            CameraPath.Timelines path,
            Settings settings,
            VisualState visuals,
            boolean pov,
            boolean beside) {}

    /** Output settings the queue flips while a shot renders. */
    record Settings(
            ExportSettings.Size size,
            int fps,
            ExportSettings.Quality quality,
            ExportSettings.Format format,
            ExportSettings.Projection projection,
            ExportSettings.Background background,
            boolean sound,
            boolean voiceTracks,
            boolean subtitles,
            ExportSettings.MotionBlur blur,
            ExportSettings.Encoder encoder,
            boolean captions) {
        /**
         * Snapshot of the current export options from ClientConfig, taken when a job is queued and
         * again when the queue starts.
         */
        static Settings now() {
            return new Settings(
                    ClientConfig.exportSize,
                    ClientConfig.exportFps,
                    ClientConfig.exportQuality,
                    ClientConfig.exportFormat,
                    ClientConfig.exportProjection,
                    ClientConfig.exportBackground,
                    ClientConfig.exportSound,
                    ClientConfig.exportVoiceTracks,
                    ClientConfig.exportSubtitles,
                    ClientConfig.exportMotionBlur,
                    ClientConfig.exportEncoder,
                    ClientConfig.exportCaptions);
        }

        /**
         * Writes every field back into ClientConfig, because the exporter reads its options from
         * there and not from the job.
         */
        void apply() {
            ClientConfig.exportSize = size;
            ClientConfig.exportFps = fps;
            ClientConfig.exportQuality = quality;
            ClientConfig.exportFormat = format;
            ClientConfig.exportProjection = projection;
            ClientConfig.exportBackground = background;
            ClientConfig.exportSound = sound;
            ClientConfig.exportVoiceTracks = voiceTracks;
            ClientConfig.exportSubtitles = subtitles;
            ClientConfig.exportMotionBlur = blur;
            ClientConfig.exportEncoder = encoder;
            ClientConfig.exportCaptions = captions;
        }
    }

    /**
     * The viewer's visibility, time, weather, name, skin, anonymity and voice
     * state, captured when the shot was queued.
     */
    record VisualState(
            boolean nameTags,
            boolean players,
            boolean entities,
            boolean particles,
            Set<UUID> hidden,
            int time,
            Visuals.Weather weather,
            Map<UUID, String> names,
            Set<UUID> plainSkins,
            boolean anonymous,
            boolean voices) {
        /**
         * The sets and the map are copied, so later edits to Visuals leave a queued shot
         * unchanged.
         */
        static VisualState now() {
            return new VisualState(
                    Visuals.nameTags,
                    Visuals.players,
                    Visuals.entities,
                    Visuals.particles,
                    new HashSet<>(Visuals.hiddenPlayers),
                    Visuals.time,
                    Visuals.weather,
                    new HashMap<>(Visuals.names),
                    new HashSet<>(Visuals.plainSkins),
                    Visuals.anonymous,
                    Visuals.voices);
        }

        /**
         * The collections are cleared and refilled in place rather than reassigned, so anything
         * holding Visuals' own set and map objects sees the new contents.
         */
        void apply() {
            Visuals.nameTags = nameTags;
            Visuals.players = players;
            Visuals.entities = entities;
            Visuals.particles = particles;
            Visuals.hiddenPlayers.clear();
            Visuals.hiddenPlayers.addAll(hidden);
            Visuals.time = time;
            Visuals.weather = weather;
            Visuals.names.clear();
            Visuals.names.putAll(names);
            Visuals.plainSkins.clear();
            Visuals.plainSkins.addAll(plainSkins);
            Visuals.anonymous = anonymous;
            Visuals.voices = voices;
        }
    }

    private enum Stage {
        OPEN,
        LOADING,
        EXPORTING
    }

    /**
     * The head of the list is the shot in progress. It leaves the list only when it finishes or
     * fails.
     */
    private static final List<Job> jobs = new ArrayList<>();
    private static boolean running;
    private static int done;

    // State of the shot we're on.
    private static Stage stage;
    /**
     * The config from before the queue started. Finishing, stopping or a user cancel writes it
     * back; the visual state is not restored.
     */
    private static Settings savedSettings;
    private static int waitTicks;
    /**
     * The viewer's own timeline that the job's path displaces while it renders. hadOwnPath says
     * whether one existed at all.
     */
    private static CameraPath ownPath;
    private static boolean hadOwnPath;

    /**
     * Returns the live list, not a copy.
     */
    public static List<Job> jobs() {
        return jobs;
    }

    public static boolean running() {
        return running;
    }

    /** Add the timeline the viewer is editing as a job. */
    public static class_2561 add(ReplayViewer viewer) {
        return add(viewer.file, viewer.path(), null);
    }

    /**
     * Add a timeline stored in a replay as a job. Returns the status line.
     * The timeline is deep-copied so the replay can be edited (or closed)
     * without changing a queued shot.
     */
    public static class_2561 add(Path replay, CameraPath path, String shot) {
        // Needs at least two keys over both tracks together: one camera key plus one time key is
        // enough.
        if (path.camera.size() + path.time.size() < 2)
            return class_2561.method_43471("hindsight.editor.need_two");
        // A write and read round trip through the replay format gives a deep copy.
        CameraPath.Timelines copy = Hsr.readCamera(Hsr.writeCamera(single(path)));
        // Strips only a trailing .hsr, .mcpr or .zip, so "match.hsr" becomes "match".
        String name = replay.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
        // Without a shot name, the number is the position the job will take, e.g. the fourth job
        // is labelled "match #4 (...)".
        String label =
                name + (shot != null ? " - " + shot : " #" + (jobs.size() + 1)) + " (" + ReplayHud.time((int) path.length()) + ")";
        jobs.add(new Job(replay, label, copy, Settings.now(), VisualState.now(), false, false));
        return class_2561.method_43469("hindsight.queue.added", label, jobs.size());
    }

    /** Add the shot as a player's point of view. */
    static void addPov(Path replay, CameraPath path, String who) {
        String name = replay.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
        String label = name + " - " + who + " (" + ReplayHud.time((int) path.length()) + ")";
        // Unlike add, this needs no two-key minimum and keeps the caller's path object rather than
        // a copy.
        jobs.add(new Job(replay, label, single(path), Settings.now(), VisualState.now(), true, false));
    }

    /**
     * Add a shot of the recorded player: from their own eyes, or with
     * {@code beside} following them from beside instead.
     */
    public static void addView(Path replay, CameraPath path, String label, boolean beside) {
        // Exactly one of pov and beside is true.
        jobs.add(new Job(
                replay,
                label + " (" + ReplayHud.time((int) path.length()) + ")",
                single(path),
                Settings.now(),
                VisualState.now(),
                !beside,
                beside));
    }

    /**
     * Uses the same key that LOADING swaps into the viewer's timelines.
     */
    private static CameraPath.Timelines single(CameraPath path) {
        CameraPath.Timelines t = new CameraPath.Timelines();
        t.paths.put("", path);
        return t;
    }

    /**
     * Out-of-range indexes are ignored.
     */
    public static void remove(int index) {
        // Jobs can't be removed while the queue runs.
        if (running || index < 0 || index >= jobs.size()) return;
        jobs.remove(index);
    }

    public static void start() {
        if (running || jobs.isEmpty()) return;
        // Clear the stop flag so the first finished shot isn't mistaken for
        // a cancel.
        VideoExporter.takeStoppedByUser();
        running = true;
        done = 0;
        stage = Stage.OPEN;
        // Saved before any job applies its own settings.
        savedSettings = Settings.now();
        McClient.chat(class_2561.method_43469("hindsight.queue.started", jobs.size()));
    }

    public static void stop() {
        if (!running) return;
        running = false;
        if (VideoExporter.active()) VideoExporter.cancel();
        // The viewer's timeline is swapped only during EXPORTING.
        if (stage == Stage.EXPORTING) putBackOwnPath(ReplayViewer.current());
        if (savedSettings != null) savedSettings.apply();
    }

    /** Advances the queue; called every client tick. */
    public static void tick() {
        if (!running) return;
        // The queue runs until it empties itself, then restores the saved config.
        if (jobs.isEmpty()) {
            finish();
            return;
        }
        Job job = jobs.getFirst();
        ReplayViewer v = ReplayViewer.current();
        switch (stage) {
            case OPEN:
                // Wait while an exporter is still running.
                if (VideoExporter.active()) return;
                // Reuses the viewer if it already shows this replay. Otherwise it opens one, and a
                // failed open drops the job while staying in OPEN.
                if (v == null || !v.file.equals(job.replay())) {
                    try {
                        ReplayViewer.open(job.replay(), new ReplayListScreen(new class_442()));
                    } catch (Exception e) {
                        McClient.chat(class_2561.method_43469("hindsight.queue.failed", job.label(), e.getMessage())
                                .method_27692(class_124.field_1061));
                        jobs.removeFirst();
                        return;
                    }
                }
                stage = Stage.LOADING;
                waitTicks = 0;
                break;

            case LOADING:
                if (v == null || v.loading() || v.seeking()) {
                    // Give up if the replay hasn't settled after two minutes.
                    if (++waitTicks > 20 * 120) {
                        McClient.chat(class_2561.method_43469("hindsight.queue.failed", job.label(), "the replay didn't load")
                                .method_27692(class_124.field_1061));
                        jobs.removeFirst();
                        stage = Stage.OPEN;
                    }
                    return;
                }
                // Let the replay run for a second before exporting.
                if (++waitTicks < 20) return;
                // Both must be in place before exportReplay, which reads them from the global
                // state.
                job.settings().apply();
                job.visuals().apply();
                hadOwnPath = v.timelines.paths.containsKey("");
                // put returns the displaced timeline, or null if none existed.
                ownPath = v.timelines.paths.put("", job.path().current());
                // These loops change the job's own keyframes in place.
                if (job.pov())
                    for (CameraPath.CamKey k : job.path().current().camera) k.spectate = v.recordedPlayerId();
                if (job.beside())
                    for (CameraPath.CamKey k : job.path().current().camera) {
                        // -1 turns off spectating, so the camera follows beside the player instead
                        // of looking through their eyes.
                        k.spectate = -1;
                        k.follow = v.recordedPlayerId();
                        k.followRelative = true;
                    }
                class_2561 msg = VideoExporter.exportReplay(v);
                Hindsight.LOGGER.info("Export queue: {}: {}", job.label(), msg.getString());
                // An export that never started leaves no exporter active; the returned message
                // then gives the reason.
                if (!VideoExporter.active()) {
                    // The export didn't start: skip this job.
                    putBackOwnPath(v);
                    McClient.chat(class_2561.method_43469("hindsight.queue.failed", job.label(), msg.getString())
                            .method_27692(class_124.field_1061));
                    jobs.removeFirst();
                    stage = Stage.OPEN;
                    return;
                }
                stage = Stage.EXPORTING;
                break;

            case EXPORTING:
                if (VideoExporter.active()) return;
                // Restored before any branch, so a stop still gives the viewer its timeline back.
                putBackOwnPath(v);
                // Only a stop by the user abandons the queue; otherwise move
                // on to the next job.
                if (VideoExporter.takeStoppedByUser()) {
                    running = false;
                    if (savedSettings != null) savedSettings.apply();
                    McClient.chat(class_2561.method_43469("hindsight.queue.stopped", jobs.size())
                            .method_27692(class_124.field_1054));
                    return;
                }
                jobs.removeFirst();
                done++;
                stage = Stage.OPEN;
                break;
        }
    }

    /** Restore the viewer's own timeline after a rendered copy of it. */
    private static void putBackOwnPath(ReplayViewer v) {
        if (v == null) return;
        // Without an earlier timeline the key is removed, so the rendered copy never lingers in
        // the viewer.
        if (hadOwnPath && ownPath != null) v.timelines.paths.put("", ownPath);
        else v.timelines.paths.remove("");
        ownPath = null;
    }

    private static void finish() {
        running = false;
        if (savedSettings != null) savedSettings.apply();
        McClient.chat(class_2561.method_43469("hindsight.queue.done", done).method_27692(class_124.field_1060));
    }
}
