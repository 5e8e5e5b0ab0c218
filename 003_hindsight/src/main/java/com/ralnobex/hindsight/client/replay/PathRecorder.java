package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.core.replay.CameraPath;

import net.minecraft.class_2561;

/**
 * Records the spectator camera's flight onto the viewer's camera path, adding a key every few
 * ticks. A new recording is appended one second after the end of an existing path.
 */
public final class PathRecorder {

    private PathRecorder() {}

    /** Sample every N client ticks. */
    static final int EVERY = 10;

    private static ReplayViewer viewer;
    private static long startReal;
    private static long videoBase;
    private static int ticks;
    private static int added;

    public static boolean recording() { return viewer != null; }

    /** Start writing flight samples onto {@code replay}'s camera path. Returns a user-facing message. */
    public static class_2561 start(ReplayViewer replay) {
        CameraPath path = replay.path();
        viewer = replay;
        startReal = System.currentTimeMillis();
        // For example, an existing path 12000 ms long puts the new keys from 13000 on, leaving one
        // second between the two recordings.
        videoBase = path.isEmpty() ? 0L : path.length() + 1000L;
        ticks = 0; added = 0;
        key();      // a first key right now, so playback starts exactly where recording did
        return class_2561.method_43471("hindsight.record_path.started");
    }

    public static class_2561 stop() {
        if (viewer == null) return class_2561.method_43473();
        key();      // a final key, so playback ends exactly where recording did
        viewer = null;
        return class_2561.method_43469("hindsight.record_path.stopped", added);
    }

    /**
     * Adds a key every {@link #EVERY} ticks. Stops when the viewer is no longer the current one or
     * an export is running, and pauses while the viewer is seeking or loading.
     */
    static void tick() {
        if (viewer == null) return;
        // A recording ended this way gets no final key, unlike stop().
        if (ReplayViewer.current() != viewer || VideoExporter.active()) { viewer = null; return; }
        // Ticks pause here, but key times come from the wall clock, so time spent seeking or
        // loading still shows as a gap in the path.
        if (viewer.seeking() || viewer.loading()) return;
        if (++ticks % EVERY == 0) key();
    }

    private static void key() {
        ReplayViewer v = viewer;
        // For example, base 13000 and 2500 ms since start gives a key at 15500.
        long video = videoBase + (System.currentTimeMillis() - startReal);
        var path = v.path();
        var pose = v.cameraPose();
        path.putTime(video, v.clock());
        var ck = path.putCamera(video, pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch());
        ck.spectate = pose.spectate();
        ck.roll = v.editRoll;
        ck.fov = v.editFov;
        v.markDirty();
        // The count includes the first and final keys, so a stop right after start reports 2.
        added++;
    }

    /** The HUD line, or null when not writing. */
    static String status() {
        return viewer == null ? null
                : class_2561.method_43469("hindsight.record_path.status",
                        ReplayHud.time((int) (System.currentTimeMillis() - startReal)),
                        HindsightClient.openKey().method_16007().getString()).getString();
    }
}
