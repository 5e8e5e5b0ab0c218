package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.RemoteCameraClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/** Draws the seek bar and hint text over a playing replay, and handles its keys. */
public final class ReplayHud {
    private static class_304 pause, slower, faster, back, forward, marker, photo, clip;
    /** Ticks left before the control hint hides. */
    private static int hintTicks = 200;

    private ReplayHud() {}

    public static class_304[] keys() {
        // All eight keys are created together, so checking one is enough. Each call returns a
        // fresh array.
        if (pause == null) {
            pause = McClient.keyMapping("key.tghindsight.replay.pause", GLFW.GLFW_KEY_K);
            slower = McClient.keyMapping("key.tghindsight.replay.slower", GLFW.GLFW_KEY_LEFT_BRACKET);
            faster = McClient.keyMapping("key.tghindsight.replay.faster", GLFW.GLFW_KEY_RIGHT_BRACKET);
            back = McClient.keyMapping("key.tghindsight.replay.back", GLFW.GLFW_KEY_LEFT);
            forward = McClient.keyMapping("key.tghindsight.replay.forward", GLFW.GLFW_KEY_RIGHT);
            // unbound by default
            marker = McClient.keyMapping("key.tghindsight.marker", class_3675.field_16237.method_1444());
            photo = McClient.keyMapping("key.tghindsight.photo", GLFW.GLFW_KEY_F9);
            clip = McClient.keyMapping("key.tghindsight.clip", GLFW.GLFW_KEY_F10);
        }
        return new class_304[]{pause, slower, faster, back, forward, marker, photo, clip};
    }

    public static void tick() {
        // The keys must exist before any of the loops below read them.
        keys();
        var v = ReplayViewer.current();

        // photos work in a replay and during a timelapse playback
        while (photo.method_1436()) {
            // During loading with no timelapse playback, photo presses are still drained but do
            // nothing.
            if (v != null && !v.loading())
                McClient.chat(PhotoMode.take(photoName(v)));
            else if (ClientPlayback.active() != null)
                McClient.chat(PhotoMode.take("timelapse"));
            else if (RemoteCameraClient.active() && McClient.screen() == null)
                McClient.chat(PhotoMode.take("camera"));
        }
        // This branch returns before the hint countdown, so the countdown only runs while a replay
        // is open.
        if (v == null) {
            // outside a replay, the clip key saves a clip of the running recording
            while (clip.method_1436()) {
                var rec = SessionRecorder.active();
                McClient.chat(rec != null ? ClipSaver.save(rec)
                        : class_2561.method_43471("hindsight.clip.not_recording"));
            }
            // outside a replay, the marker key marks the running recording
            while (marker.method_1436()) {
                var rec = SessionRecorder.active();
                if (rec != null) {
                    rec.addMarker(null);
                    McClient.chat(class_2561.method_43471("hindsight.replay.marked"));
                }
            }
            // swallow the rest so a stale press cannot land cold on the
            // next recording that opens
            for (var k : new class_304[]{pause, slower, faster, back, forward}) while (k.method_1436()) {}
            return;
        }
        // The countdown keeps running during an export.
        if (hintTicks > 0) hintTicks--;

        // an export owns the playback; a keypress would fight its clock
        if (VideoExporter.drivesReplay()) {
            // Every key plus the open key is drained. Returning here also skips PathRecorder.tick
            // for as long as the export drives playback.
            for (var k : keys()) while (k.method_1436()) {}
            while (HindsightClient.openKey().method_1436()) {}
            return;
        }

        // clips are not saved during a replay
        while (clip.method_1436()) {}

        // taps over an open screen stay with the screen
        boolean free = McClient.screen() == null;
        // Presses are drained even while a screen is open, just not acted on, so none fire once
        // the screen closes.
        while (pause.method_1436()) if (free) {
            v.togglePause();
            // Pausing keeps the hint for at least 60 more ticks without cutting a longer remaining
            // count short.
            hintTicks = Math.max(hintTicks, 60);
        }
        while (slower.method_1436()) if (free) v.slower();
        while (faster.method_1436()) if (free) v.faster();
        while (back.method_1436()) if (free) v.skip(-5000);
        while (forward.method_1436()) if (free) v.skip(5000);
        while (marker.method_1436()) if (free) v.addMarker(null);
        // The editor does not open while the replay is still loading.
        while (HindsightClient.openKey().method_1436()) if (free && !v.loading()) {
            // opening the editor stops a path recording first
            if (PathRecorder.recording()) McClient.chat(PathRecorder.stop());
            McClient.setScreen(new ReplayEditorScreen(v));
        }
        // This runs only with a replay open and no export driving it.
        PathRecorder.tick();
    }

    /** The recording's own name, used to name photos. */
    static String photoName(ReplayViewer v) {
        // Only one trailing extension is removed, and case matters: "a.hsr.zip" becomes "a.hsr",
        // while "a.HSR" stays as it is.
        return v.file.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
    }

    public static void showHints() {
        hintTicks = 200;
    }

    /** The guide lines and the seek bar, drawn over the replay. */
    public static void draw(Gfx g) {
        var v = ReplayViewer.current();
        var mc = class_310.method_1551();
        // Everything is hidden during an export, while loading, and in photo mode.
        if (v == null || VideoExporter.drivesReplay() || v.loading() || PhotoMode.active()) return;

        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        // Guides are drawn even under an open screen; the rest of the HUD is not.
        if (ClientConfig.framingGuides) drawGuides(g, w, h);
        // the rest stays hidden while a screen is open
        if (McClient.screen() != null) return;

        var font = mc.field_1772;
        // a blinking indicator while a path is being recorded
        String rec = PathRecorder.status();
        if (rec != null) {
            g.fill(6, 6, 6 + font.method_1727(rec) + 16, 20, 0xA0000000);
            // The dot shows for 500 ms, then hides for 500 ms.
            if (System.currentTimeMillis() / 500 % 2 == 0) g.fill(9, 10, 15, 16, 0xFFFF3030);
            g.text(font, rec, 18, 9, 0xFFFFFFFF);
        }

        // the seek bar along the bottom, with markers on it
        int barY = h - 4;
        g.fill(0, barY, w, h, 0x70000000);
        // The multiplication is done in long because an int would overflow. A width of 1920 times
        // a clock of 3,600,000 ms is about 6.9e9, above the int maximum.
        g.fill(0, barY, (int) ((long) w * v.clock() / v.duration()), h, 0xE0FF7A1A);
        for (var m : v.markers) {
            // Each marker is 2 px wide and rises 3 px above the bar.
            int x = (int) ((long) w * m.time() / v.duration());
            g.fill(x - 1, barY - 3, x + 1, h, 0xFFFFD27A);
        }

        String state = v.seeking() ? class_2561.method_43471("hindsight.replay.seeking").getString()
                : v.paused() ? class_2561.method_43471("hindsight.replay.paused").getString() : "";
        // Speed is shown only when it is not exactly 1.0.
        String speed = v.speed() == 1.0 ? "" : "  " + formatSpeed(v.speed());
        var line = time(v.clock()) + " / " + time(v.duration()) + speed + (state.isEmpty() ? "" : "  " + state);
        g.text(font, line, 6, barY - 12, 0xFFFFFFFF);

        // The hint stays up while the countdown runs and for as long as playback is paused.
        if (hintTicks > 0 || v.paused()) {
            var hint = class_2561.method_43469("hindsight.replay.hint",
                    pause.method_16007().getString(), slower.method_16007().getString(),
                    faster.method_16007().getString(), back.method_16007().getString(),
                    forward.method_16007().getString(), HindsightClient.openKey().method_16007().getString()).getString();
            g.text(font, hint, 6, barY - 24, 0xFFB0B0B0);
            g.text(font, class_2561.method_43471("hindsight.replay.hint2").getString(),
                    6, barY - 35, 0xFFB0B0B0);
        }
    }

    /**
     * The rule-of-thirds grid, and with a normal projection dark bars around
     * the field that the export's picture size covers.
     */
    private static void drawGuides(Gfx g, int w, int h) {
        int fx = 0, fy = 0, fw = w, fh = h;
        if (ClientConfig.exportProjection == ExportSettings.Projection.NORMAL) {
            int[] size = ExportSettings.pictureSize();
            double aspect = (double) size[0] / size[1];
            // Example: a 1920x1080 picture (aspect 1.778) in a 1000x1000 window is wider, so fh =
            // round(1000 / 1.778) = 563 and fy = (1000 - 563) / 2 = 218.
            if (aspect > (double) w / h) {          // wider than the window: bars top and bottom
                fh = (int) Math.round(w / aspect);
                fy = (h - fh) / 2;
            } else {                                // narrower: columns left and right
                // Example: a 1080x1920 picture (aspect 0.5625) in a 1000x1000 window gives fw =
                // 563 and fx = 218.
                fw = (int) Math.round(h * aspect);
                fx = (w - fw) / 2;
            }
        }

        int shade = 0x90000000, line = 0x70FFFFFF;
        // the bars, drawn dark so the box between them reads as the picture
        if (fy > 0) { g.fill(0, 0, w, fy, shade); g.fill(0, fy + fh, w, h, shade); }
        if (fx > 0) { g.fill(0, 0, fx, h, shade); g.fill(fx + fw, 0, w, h, shade); }
        // two thirds, both directions
        for (int i = 1; i <= 2; i++) {
            // The thirds lie inside the picture field, not the whole window, and integer division
            // rounds them down.
            int lx = fx + fw * i / 3, ly = fy + fh * i / 3;
            g.fill(lx, fy, lx + 1, fy + fh, line);
            g.fill(fx, ly, fx + fw, ly + 1, line);
        }
    }

    public static String formatSpeed(double speed) {
        // whole numbers show as whole numbers
        return (speed == Math.floor(speed) ? Integer.toString((int) speed) : Double.toString(speed)) + "x";
    }

    /** Formats ms as m:ss, or as h:mm:ss from an hour on. */
    public static String time(int ms) {
        // Negative times show as 0:00, and leftover ms are dropped. 59999 gives "0:59"; 3723000
        // gives "1:02:03".
        int s = Math.max(0, ms) / 1000;
        if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
