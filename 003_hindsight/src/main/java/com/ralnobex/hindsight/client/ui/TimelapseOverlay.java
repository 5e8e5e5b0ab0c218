package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * The timelapse export HUD: a playback progress bar, the in-world date and
 * a fading caption banner.
 */
public final class TimelapseOverlay {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy")
            .withZone(ZoneId.systemDefault());

    /** Number of frames the overlay has drawn. */
    public static int drawn;

    private TimelapseOverlay() {}

    public static void draw(Gfx g) {
        ClientPlayback p = ClientPlayback.active();
        // Returns before counting, so drawn counts only frames where a playback is active, an
        // export is running but not filming, and the overlay setting is on.
        if (p == null || !VideoExporter.active() || VideoExporter.filming() || !ClientConfig.timelapseOverlay) return;
        drawn++;
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        // Playback progress along the bottom edge.
        double len = p.length();
        // A zero or negative length draws an empty bar instead of dividing by it, and the fraction
        // is capped at 1 so the bar never passes the screen edge; e.g. w=1920 at clock 30 of 120
        // gives done=480.
        int done = len <= 0 ? 0 : (int) (w * Math.min(1.0, p.clock() / len));
        g.fill(0, h - 3, w, h, 0x50000000);
        g.fill(0, h - 3, done, h, 0xE0FFD27A);
        // The in-world date, when known.
        long ms = p.epochMsNow();
        // Zero or below means the date is not known, so no box is drawn.
        if (ms > 0) {
            String date = DATE.format(Instant.ofEpochMilli(ms));
            int tw = font.method_1727(date);
            // The box is the text width plus 12, so text drawn at x=14 sits 6 pixels inside each
            // side.
            g.fill(8, h - 23, 8 + tw + 12, h - 9, 0x90000000);
            g.text(font, date, 14, h - 20, 0xFFFFFFFF);
        }
        // Caption banner at the top centre.
        String banner = p.banner();
        if (banner != null) {
            // Full opacity from 22 ticks up (22*12=264, capped at 255); 10 ticks gives 120.
            int alpha = Math.min(255, p.bannerTicks() * 12);   // fades as the banner's ticks run out
            int bw = font.method_1727(banner) + 24;
            // The backdrop's alpha is scaled to at most 0x90 and its colour bits are zero; alpha
            // 255 gives 0x90, 120 gives 67.
            g.fill(w / 2 - bw / 2, 24, w / 2 + bw / 2, 44, (alpha * 0x90 / 255) << 24);
            g.centered(font, banner, w / 2, 30, (alpha << 24) | 0xFFD27A);
        }
    }
}
