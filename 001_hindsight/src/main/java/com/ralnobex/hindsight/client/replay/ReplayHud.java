package com.ralnobex.hindsight.client.replay;

import com.mojang.blaze3d.platform.InputConstants;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.RemoteCameraClient;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.core.replay.Markers;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * The replay HUD plus the keyboard controls for watching, recording, clips and photos.
 * The open key brings up the full {@link ReplayEditorScreen}.
 */
public final class ReplayHud {

    private static KeyMapping pause;
    private static KeyMapping slower;
    private static KeyMapping faster;
    private static KeyMapping back;
    private static KeyMapping forward;
    private static KeyMapping marker;
    private static KeyMapping photo;
    private static KeyMapping clip;

    /** Ticks left to show the control hint. */
    private static int hintTicks = 200;

    private ReplayHud() {}

    /** Every keybinding this feature owns, for registration. */
    public static KeyMapping[] keys() {
        // The bindings are created once, so registration and tick share the same instances.
        if (pause == null) {
            pause = McClient.keyMapping("key.tghindsight.replay.pause", 14);
            slower = McClient.keyMapping("key.tghindsight.replay.slower", 47);
            faster = McClient.keyMapping("key.tghindsight.replay.faster", 48);
            back = McClient.keyMapping("key.tghindsight.replay.back", 80);
            forward = McClient.keyMapping("key.tghindsight.replay.forward", 79);
            // The marker key starts unbound.
            marker = McClient.keyMapping("key.tghindsight.marker", InputConstants.UNKNOWN.getValue());
            photo = McClient.keyMapping("key.tghindsight.photo", 66);
            clip = McClient.keyMapping("key.tghindsight.clip", 67);
        }
        return new KeyMapping[] {pause, slower, faster, back, forward, marker, photo, clip};
    }

    public static void tick() {
        // Makes sure the bindings exist before any consumeClick call on the fields.
        keys();
        var v = ReplayViewer.current();

        // A photo is named after the loaded replay, the timelapse playback, or the remote camera.
        while (photo.consumeClick()) {
            // A replay that is still loading falls through to the timelapse and camera cases.
            if (v != null && !v.loading()) {
                McClient.chat(PhotoMode.take(photoName(v)));
            } else if (ClientPlayback.active() != null) {
                McClient.chat(PhotoMode.take("timelapse"));
            } else if (RemoteCameraClient.active() && McClient.screen() == null) {
                McClient.chat(PhotoMode.take("camera"));
            }
        }
        // Without a viewer, clips and markers go to the live session recording.
        if (v == null) {
            while (clip.consumeClick()) {
                var rec = SessionRecorder.active();
                McClient.chat(rec != null ? ClipSaver.save(rec)
                        : Component.translatable("hindsight.clip.not_recording"));
            }
            while (marker.consumeClick()) {
                var rec = SessionRecorder.active();
                if (rec != null) {
                    rec.addMarker(null);
                    McClient.chat(Component.translatable("hindsight.replay.marked"));
                }
            }
            // Replay-only keys do nothing without a viewer; drain them so presses don't queue.
            for (var k : new KeyMapping[] {pause, slower, faster, back, forward}) {
                // Without this drain, presses made now would fire once a viewer opens.
                while (k.consumeClick()) {}
            }
            return;
        }
        // The hint only counts down while a viewer exists.
        if (hintTicks > 0) hintTicks--;

        // While the exporter drives the replay, every key is eaten rather than acted on.
        if (VideoExporter.drivesReplay()) {
            // All eight bindings are drained here; photo was already handled above, so photos
            // still work during export.
            for (var k : keys()) {
                while (k.consumeClick()) {}
            }
            while (HindsightClient.openKey().consumeClick()) {}
            return;
        }
        // Clips only save from live play; drain presses while watching a file.
        while (clip.consumeClick()) {}

        // Replay controls only act when no screen is open.
        boolean free = McClient.screen() == null;

        while (pause.consumeClick()) {
            if (free) {
                v.togglePause();
                // Pausing keeps the hint up for at least 60 more ticks, without shortening a
                // longer countdown.
                hintTicks = Math.max(hintTicks, 60);
            }
        }
        while (slower.consumeClick()) {
            if (free) v.slower();
        }
        while (faster.consumeClick()) {
            if (free) v.faster();
        }
        while (back.consumeClick()) {
            if (free) v.skip(-5_000);
        }
        while (forward.consumeClick()) {
            if (free) v.skip(5_000);
        }
        while (marker.consumeClick()) {
            if (free) v.addMarker(null);
        }
        while (HindsightClient.openKey().consumeClick()) {
            // The key is consumed even when the editor can't open, so a press during loading is
            // dropped.
            if (free && !v.loading()) {
                // Stop a camera path recording in progress before opening the editor.
                if (PathRecorder.recording()) {
                    McClient.chat(PathRecorder.stop());
                }
                McClient.setScreen(new ReplayEditorScreen(v));
            }
        }
        // Runs only with a viewer and no export in progress.
        PathRecorder.tick();
    }

    /** The loaded file's name with any archive extension stripped, as a clean output name. */
    static String photoName(ReplayViewer v) {
        // Strips only a trailing, lower-case ".hsr", ".mcpr" or ".zip": "run.hsr" gives "run",
        // "a.zip.hsr" gives "a.zip", and "run.HSR" stays as it is.
        return v.file.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
    }

    /** Resurfaces the control hint. */
    public static void showHints() {
        hintTicks = 200;
    }

    public static void draw(Gfx g) {
        ReplayViewer v = ReplayViewer.current();
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during export, while loading, or in photo mode.
        if (v == null || VideoExporter.drivesReplay() || v.loading() || PhotoMode.active()) return;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Framing guides stay visible even while a screen is open.
        if (ClientConfig.framingGuides) {
            drawGuides(g, w, h);
        }
        // An open screen owns the rest of the frame.
        if (McClient.screen() != null) return;

        Font font = mc.font;
        // Path recording indicator with a blinking red dot.
        String rec = PathRecorder.status();
        if (rec != null) {
            g.fill(6, 6, 6 + font.width(rec) + 16, 20, 0xA0000000);
            // Blinks with a one-second period: on for 500 ms, off for 500 ms.
            if (System.currentTimeMillis() / 500 % 2 == 0) g.fill(9, 10, 15, 16, 0xFFFF3030);
            g.text(font, rec, 18, 9, 0xFFFFFFFF);
        }
        int barY = h - 4;
        g.fill(0, barY, w, h, 0x70000000);
        // The product is widened to long because width times a long clock overflows an int: 1920 *
        // 3,600,000 is about 6.9 billion.
        g.fill(0, barY, (int) ((long) w * v.clock() / v.duration()), h, 0xE0FF7A1A);
        // Marker ticks on the progress bar.
        for (Markers.Marker m : v.markers) {
            // Same long arithmetic as the progress fill, so a tick sits at the same fraction of
            // the width.
            int mx = (int) ((long) w * m.time() / v.duration());
            g.fill(mx - 1, barY - 3, mx + 1, h, 0xFFFFD27A);
        }

        String state = v.seeking() ? Component.translatable("hindsight.replay.seeking").getString()
                : v.paused() ? Component.translatable("hindsight.replay.paused").getString() : "";
        // Normal speed shows no readout.
        String speed = v.speed() == 1.0 ? "" : "  " + formatSpeed(v.speed());
        String line = time(v.clock()) + " / " + time(v.duration()) + speed + (state.isEmpty() ? "" : "  " + state);
        g.text(font, line, 6, barY - 12, 0xFFFFFFFF);

        // Show the key hint for a while after it is requested, and whenever paused.
        if (hintTicks > 0 || v.paused()) {
            String hint = Component.translatable("hindsight.replay.hint",
                    pause.getTranslatedKeyMessage().getString(),
                    slower.getTranslatedKeyMessage().getString(),
                    faster.getTranslatedKeyMessage().getString(),
                    back.getTranslatedKeyMessage().getString(),
                    forward.getTranslatedKeyMessage().getString(),
                    HindsightClient.openKey().getTranslatedKeyMessage().getString()).getString();
            g.text(font, hint, 6, barY - 24, 0xFFB0B0B0);
            g.text(font, Component.translatable("hindsight.replay.hint2").getString(), 6, barY - 35, 0xFFB0B0B0);
        }
    }

    /**
     * Screen-space aids for lining up a shot: the export proportions as a box, with a rule of
     * thirds inside it.
     */
    private static void drawGuides(Gfx g, int w, int h) {
        // For a normal projection, inscribe the export picture's aspect ratio in the screen.
        int fx = 0, fy = 0, fw = w, fh = h;
        if (ClientConfig.exportProjection == ExportSettings.Projection.NORMAL) {
            int[] size = ExportSettings.pictureSize();
            double aspect = (double) size[0] / size[1];
            // For example, a 480x270 screen with a 1080x1920 export gives aspect 0.5625, so fw =
            // round(270 * 0.5625) = 152 and fx = (480 - 152) / 2 = 164.
            if (aspect > (double) w / h) { fh = (int) Math.round(w / aspect); fy = (h - fh) / 2; }
            else                           { fw = (int) Math.round(h * aspect); fx = (w - fw) / 2; }
        }

        int shade = 0x90000000;
        int line = 0x70FFFFFF;
        // The margins are shaded only on the side that actually has one.
        if (fy > 0) { g.fill(0, 0, w, fy, shade); g.fill(0, fy + fh, w, h, shade); }
        if (fx > 0) { g.fill(0, 0, fx, h, shade); g.fill(fx + fw, 0, w, h, shade); }
        for (int i = 1; i <= 2; i++) {
            // Integer thirds: fw = 480 puts the lines at 160 and 320 past fx.
            int lx = fx + fw * i / 3;
            int ly = fy + fh * i / 3;
            g.fill(lx, fy, lx + 1, fy + fh, line);
            g.fill(fx, ly, fx + fw, ly + 1, line);
        }
    }

    /** Speed readout: whole numbers without the decimal ("2x"). */
    public static String formatSpeed(double speed) {
        // A value of 2.0 gives "2x" and 0.5 gives "0.5x".
        return (speed == Math.floor(speed) ? Integer.toString((int) speed) : Double.toString(speed)) + "x";
    }

    /** Elapsed-time readout as m:ss, or h:mm:ss from an hour on. */
    public static String time(int ms) {
        // Negative times clamp to 0:00. For example, 65,000 gives "1:05" and 3,725,000 gives
        // "1:02:05".
        int s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }
}
