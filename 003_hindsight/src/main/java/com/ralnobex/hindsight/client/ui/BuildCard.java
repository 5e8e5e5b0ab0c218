/*
 * Makes a before-and-after picture of the current timelapse as a multi-step job that tick drives
 * once per call. make saves the playback clock, play state, screen and HUD setting, then renders
 * at half-card size and seeks to the start. tick then grabs a frame, seeks to the end, grabs a
 * second frame and hands both to a daemon thread. That thread composes a PNG card and reports the
 * result in chat. All state is static, so only one card can be in progress at a time, and finish
 * restores whatever make changed.
 */
package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.replay.FrameGrabber;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.RenderSize;
import com.ralnobex.hindsight.client.replay.Share;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** One picture of a timelapse: before and after side by side with the facts underneath. */
public final class BuildCard {

    /**
     * The card is WIDTH by PICTURE plus BAND, that is 1920 by 1200, and each picture fills one 960
     * by 1080 half.
     */
    public static final int WIDTH = 1920;
    public static final int HALF = WIDTH / 2;
    public static final int PICTURE = 1080;
    public static final int BAND = 120;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy").withZone(java.time.ZoneId.systemDefault());
    private static final DateTimeFormatter NAME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private BuildCard() {
    }

    /**
     * -1 means idle; steps 0 to 3 are grab-before, seek-to-end, grab-after and compose.
     */
    private static int step = -1;
    /**
     * Number of tick calls to skip before acting, giving a seek time to show on screen.
     */
    private static int wait;
    private static ClientPlayback playback;
    private static byte[] before;
    private static byte[] after;
    /**
     * Read once at step 0, and used to decode both grabs.
     */
    private static int[] size;
    private static double clockBefore;
    private static boolean hudWasHidden;
    private static boolean playingBefore;
    private static net.minecraft.class_437 screenBefore;

    public static boolean active() {
        return step >= 0;
    }

    public static class_2561 make(ClientPlayback pb) {
        if (!pb.canControl()) {
            return class_2561.method_43471("hindsight.export.host_only");
        }
        // Refused while another card, a video export or photo mode is running.
        if (active() || VideoExporter.active() || PhotoMode.active()) {
            return class_2561.method_43471("hindsight.photo.busy");
        }
        playback = pb;
        clockBefore = pb.clock();
        playingBefore = pb.playing();
        hudWasHidden = McClient.hudHidden();
        screenBefore = McClient.screen();
        before = null;
        after = null;
        // The screen and HUD state were saved just above so finish can put them back.
        McClient.setScreen(null);
        McClient.setHudHidden(true);
        // Each picture fills half the card, so render at that shape rather than stretch it.
        RenderSize.set(HALF, PICTURE);
        pb.seek(0);
        step = 0;
        wait = 20;
        return class_2561.method_43471("hindsight.card.making");
    }

    public static void tick() {
        if (step < 0) {
            return;
        }
        ClientPlayback pb = ClientPlayback.active();
        // When the timelapse is closed or replaced, the job ends with a failure message.
        if (pb != playback) {
            finish(false);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                size = FrameGrabber.size();
                FrameGrabber.grab(rgba -> before = rgba);
                step = 1;
            }
            case 1 -> {
                // The grab callback can arrive on a later tick, so this step keeps returning until
                // before is set.
                if (before == null) {
                    return;         // the grab hasn't arrived yet
                }
                pb.seek(pb.length());
                wait = 20;
                step = 2;
            }
            case 2 -> {
                FrameGrabber.grab(rgba -> after = rgba);
                step = 3;
            }
            case 3 -> {
                if (after == null) {
                    return;
                }
                // These locals are needed because finish(true) clears before and after right after
                // the thread starts.
                byte[] a = before;
                byte[] b = after;
                int w = size[0];
                int h = size[1];
                // The text is gathered here, on the tick thread, before finish drops the playback
                // reference.
                String facts = facts(pb);
                String builders = builders(pb.actors);
                String when = when(pb.epochRange());
                Thread t = new Thread(
                        () -> compose(a, b, w, h, facts, builders, when), "Hindsight build card");
                t.setDaemon(true);
                t.start();
                finish(true);
            }
            default -> finish(false);
        }
    }

    /**
     * Runs both on success and on failure, and always leaves step at -1.
     */
    private static void finish(boolean ok) {
        step = -1;
        RenderSize.clear();
        McClient.setHudHidden(hudWasHidden);
        // The saved screen is restored only when no other screen has opened meanwhile.
        if (McClient.screen() == null && screenBefore != null) {
            McClient.setScreen(screenBefore);
        }
        ClientPlayback pb = ClientPlayback.active();
        // Clock and play state are restored only if the same playback is still active; togglePlay
        // is called once when it was playing at make.
        if (pb == playback && pb != null) {
            pb.seek(clockBefore);
            if (playingBefore) {
                pb.togglePlay();
            }
        }
        if (!ok) {
            McClient.chat(class_2561.method_43469("hindsight.card.failed", "the timelapse ended")
                    .method_27692(class_124.field_1061));
        }
        playback = null;
        before = null;
        after = null;
    }

    /** The size of the box and the number of changes. */
    static String facts(ClientPlayback pb) {
        return class_2561.method_43469("hindsight.card.facts",
                pb.box.sizeX(), pb.box.sizeY(), pb.box.sizeZ(),
                String.format(java.util.Locale.ROOT, "%,d", pb.totalChanges())).getString();
    }

    /** The first four builders' names and how many more; empty when there are none. */
    static String builders(List<String> actors) {
        // Null and blank names are dropped. With six names, the first four are shown and "more"
        // gets 2.
        List<String> names = actors.stream().filter(n -> n != null && !n.isBlank()).toList();
        if (names.isEmpty()) {
            return "";
        }
        String shown = String.join(", ", names.subList(0, Math.min(4, names.size())));
        if (names.size() > 4) {
            shown = class_2561.method_43469("hindsight.card.more", shown, names.size() - 4).getString();
        }
        return class_2561.method_43469("hindsight.card.built_by", shown).getString();
    }

    /** The date span and how long it took; empty when there are no dates. */
    static String when(long[] range) {
        // A start of zero or less is taken as "no dates".
        if (range[0] <= 0) {
            return "";
        }
        String from = DATE.format(Instant.ofEpochMilli(range[0]));
        String to = DATE.format(Instant.ofEpochMilli(range[1]));
        // Whole hours, rounded down, and a negative span counts as 0. For example, 30 hours gives
        // the hours text with 30, and 72 hours gives the days text with 3.
        long hours = Math.max(0, range[1] - range[0]) / 3_600_000L;
        String took = hours < 1
                ? class_2561.method_43471("hindsight.card.under_hour").getString()
                : hours < 48
                        ? class_2561.method_43469("hindsight.card.hours", hours).getString()
                        : class_2561.method_43469("hindsight.card.days", hours / 24).getString();
        // When both ends format to the same day, that day is shown once.
        return from.equals(to) ? from + " · " + took : from + " – " + to + " · " + took;
    }

    private static void compose(byte[] before, byte[] after, int w, int h,
            String facts, String builders, String when) {
        try {
            BufferedImage card = new BufferedImage(WIDTH, PICTURE + BAND, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = card.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Each grab is scaled into its half with bilinear interpolation.
            g.drawImage(picture(before, w, h), 0, 0, HALF, PICTURE, null);
            g.drawImage(picture(after, w, h), HALF, 0, HALF, PICTURE, null);
            g.setColor(new Color(16, 18, 30));
            g.fillRect(0, PICTURE, WIDTH, BAND);
            g.setColor(new Color(255, 210, 122));
            // A 4-pixel divider centred on the seam.
            g.fillRect(HALF - 2, 0, 4, PICTURE);
            try {
                // Labels sit on top of the pictures; the facts go in the band below.
                String beforeLabel = class_2561.method_43471("hindsight.card.before").getString();
                String afterLabel = class_2561.method_43471("hindsight.card.after").getString();
                label(g, beforeLabel, 24, 24);
                label(g, afterLabel, HALF + 24, 24);
                g.setFont(new Font("SansSerif", Font.BOLD, 40));
                g.setColor(Color.WHITE);
                g.drawString(facts, 32, PICTURE + 52);
                g.setFont(new Font("SansSerif", Font.PLAIN, 28));
                g.setColor(new Color(200, 204, 220));
                // Builders and dates share one line, joined by " · " only when both are present.
                String line2 = builders.isEmpty() ? when : when.isEmpty() ? builders : builders + " · " + when;
                g.drawString(line2, 32, PICTURE + 96);
                g.setFont(new Font("SansSerif", Font.PLAIN, 24));
                g.setColor(new Color(255, 210, 122));
                String made = class_2561.method_43471("hindsight.card.made").getString();
                // Right-aligned, 32 pixels from the card's right edge.
                g.drawString(made, WIDTH - 32 - g.getFontMetrics().stringWidth(made), PICTURE + 96);
            } catch (Throwable t) {
                // Without usable fonts the card is still saved, just without text.
                Hindsight.LOGGER.warn("Build card: no fonts to write with, so the card has pictures only", t);
            }
            g.dispose();
            var folder = class_310.method_1551().field_1697.toPath().resolve("hindsight").resolve("photos");
            java.nio.file.Files.createDirectories(folder);
            var out = folder.resolve("build-card_" + LocalDateTime.now().format(NAME) + ".png");
            ImageIO.write(card, "png", out.toFile());
            // Volatile, since it is written on this worker thread.
            lastSaved = out;
            // Chat output goes through class_310.method_1551().execute instead of being sent from
            // this worker thread.
            class_310.method_1551().execute(
                    () -> McClient.chat(class_2561.method_43469("hindsight.card.saved", "hindsight/photos/" + out.getFileName())
                            .method_27692(class_124.field_1060)
                    .method_10852(Share.line(out))));
            Hindsight.LOGGER.info("Build card saved: {}", out);
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Build card failed", e);
            class_310.method_1551().execute(
                    () -> McClient.chat(class_2561.method_43469("hindsight.card.failed", String.valueOf(e.getMessage())).method_27692(class_124.field_1061)));
        }
    }

    /**
     * Draws a translucent rounded box 12 pixels wider than the text on each side, with the text
     * baseline 26 pixels below y.
     */
    private static void label(Graphics2D g, String text, int x, int y) {
        g.setFont(new Font("SansSerif", Font.BOLD, 34));
        int tw = g.getFontMetrics().stringWidth(text);
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRoundRect(x - 12, y - 8, tw + 24, 48, 12, 12);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y + 26);
    }

    /**
     * Reads four bytes per pixel and drops the fourth (alpha). Pixel (1,1) of a 960-wide grab
     * starts at byte (960 + 1) * 4 = 3844.
     */
    private static BufferedImage picture(byte[] rgba, int w, int h) {
        var image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                row[x] = (rgba[i] & 0xFF) << 16 | (rgba[i + 1] & 0xFF) << 8 | (rgba[i + 2] & 0xFF);
            }
            image.setRGB(0, y, w, 1, row, 0, w);
        }
        return image;
    }

    public static volatile Path lastSaved;
}
