package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.CameraController;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.replay.FrameGrabber;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.RenderSize;
import com.ralnobex.hindsight.client.replay.Share;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.core.GifWriter;
import com.ralnobex.hindsight.net.Payloads;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** Steps a playback through a build's moments and saves a 1920×1080 photo at each from one
    steady spot, then makes a captioned reel (mp4 and gif) out of the folder. Refuses while a
    photo mode, build card or video export is running. */
public final class ProgressPhotos {

    public static final int WIDTH = 1920, HEIGHT = 1080;
    /** Most photos in one take; the interval doubles until the moments fit. */
    static final int MAX_PHOTOS = 240;
    /** Ticks to let a seek land before the grab. */
    private static final int SETTLE_TICKS = 12;
    /** Photo file names: the date comes first so a folder of them lists in time order. */
    private static final DateTimeFormatter FILE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss", Locale.ROOT)
                    .withZone(ZoneId.systemDefault());
    /** A photo we took: the stamp, then an optional " (now)" or " (snap)" tag. */
    static final Pattern PHOTO = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2})( \\((now|snap)\\))?\\.png");
    private static final DateTimeFormatter CAPTION =
            DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
    /**
     * A request older than this is dropped with a chat line.
     */
    private static final long WAIT_MS = 60_000L;        // how long a request waits for its playback

    /** A playback clock to photograph at, the real time it stands for, and a tag for the file name. */
    public record Moment(double clock, long epochMs, String kind) {}

    private static ClientPlayback playback;
    private static List<Moment> moments;                // at what clock — and when, to name it by
    /**
     * active() is true exactly while this is 0 or more.
     */
    private static int index = -1;                      // the next moment to take — -1 idle
    private static int wait;
    private static boolean grabbing, stopAfter, snapOnly;   // stopAfter: stop the playback when done
    /** The grabbed frame, set once the readback lands, and the file it goes to. */
    private static volatile byte[] grabbed;
    private static Path pendingFile;
    private static int[] grabbedSize;

    private static Path folder;
    private static String title;
    /** The photos written this take, in order. */
    private static final List<Path> saved = new ArrayList<>();
    private static double clockBefore;
    private static boolean playingBefore, hudWasHidden;
    private static CameraController.Mode modeBefore;
    private static class_437 screenBefore;

    private ProgressPhotos() {}

    public static boolean active() { return index >= 0; }

    /** Players are hidden while photos are taken. */
    public static boolean hidesPlayers() { return active(); }

    /** A request from the server, started once a hosted playback is active. */
    private static Payloads.SProgress requested;
    private static long requestedAt;

    public static void request(Payloads.SProgress p) {
        requested = p;
        requestedAt = System.currentTimeMillis();
        McClient.chat(class_2561.method_43471("hindsight.progress.starting").method_27692(class_124.field_1080));
    }

    /** Photos from the playback's current camera, one per interval through the build. */
    public static class_2561 make(ClientPlayback pb, long intervalMs, String name, boolean ownView) {
        return make(pb, intervalMs, name, ownView, null);
    }

    /** Photos from a fixed spot: x, y, z, yaw, pitch. */
    public static class_2561 make(ClientPlayback pb, long intervalMs, String name, boolean ownView,
                                 double[] spot) {
        return make(pb, intervalMs, name, ownView, spot, new long[0], false);
    }

    public static class_2561 make(ClientPlayback pb, long intervalMs, String name, boolean ownView,
                                 double[] spot, long[] snaps, boolean snap) {
        if (!pb.canControl()) return class_2561.method_43471("hindsight.export.host_only");
        if (active() || BuildCard.active() || VideoExporter.active() || PhotoMode.active())
            return class_2561.method_43471("hindsight.photo.busy");
        // Intervals below one second are raised to one second.
        long interval = Math.max(1000L, intervalMs);
        List<Moment> found;
        if (snap) {
            // A snap takes one photo at the playback's end. It is named by the latest snap time,
            // or by now if there are none.
            long at = snaps.length > 0 ? snaps[snaps.length - 1] : System.currentTimeMillis();
            found = java.util.List.of(new Moment(pb.length(), at, "snap"));
        } else {
            found = pb.progressMoments(interval, snaps);
            // Doubles the interval until the moments fit. For example, 600 moments at 1 min go to
            // 2 min, then 4 min, and so on until 240 or fewer remain. The interval reported below
            // is the final one.
            while (found.size() > MAX_PHOTOS && (found = pb.progressMoments(interval *= 2, snaps)).size() > MAX_PHOTOS) { }
            if (found.isEmpty()) return class_2561.method_43471("hindsight.progress.nothing");
        }
        title = (name == null || name.isBlank())
                ? class_2561.method_43469("hindsight.progress.default_name", pb.box.centerX(), pb.box.centerZ()).getString()
                : name.strip();
        folder = class_310.method_1551().field_1697.toPath().resolve("hindsight").resolve("progress").resolve(safe(title));
        try {
            Files.createDirectories(folder);
            // A snap keeps the earlier take's photos, so its photo joins them in the reel.
            if (!snap) clearOld(folder);
        } catch (IOException e) {
            return class_2561.method_43469("hindsight.progress.failed", String.valueOf(e.getMessage()));
        }
        // Everything captured here is what finish() puts back when the take doesn't stop the
        // playback.
        playback = pb; moments = found; saved.clear(); stopAfter = ownView; snapOnly = snap;
        clockBefore = pb.clock();
        playingBefore = pb.playing();
        modeBefore = pb.camera.mode();
        hudWasHidden = McClient.hudHidden();
        screenBefore = McClient.screen();
        if (spot != null) pb.camera.holdAt(spot[0], spot[1], spot[2], (float) spot[3], (float) spot[4]);
        else if (ownView) pb.camera.setMode(CameraController.Mode.PLAYER);
        else if (modeBefore != CameraController.Mode.PLAYER)
            pb.camera.setMode(CameraController.Mode.STILL);     // hold a still camera instead
        McClient.setScreen(null);
        // Screen closed and HUD hidden for the take; finish() restores both.
        McClient.setHudHidden(true);
        // Render at the photo size, not the window's.
        RenderSize.set(WIDTH, HEIGHT);
        // One thread means PNGs are written in grab order. The reel job that finish() queues last
        // only runs after every photo is on disk.
        writer = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Hindsight progress photos");
            t.setDaemon(true);
            return t;
        });
        index = 0;
        pb.seek(found.get(0).clock());
        // The first seek gets 20 ticks to settle; later ones get SETTLE_TICKS.
        wait = 20;
        if (snap) return class_2561.method_43471("hindsight.progress.snapping");
        // Integer minutes: 90,000 ms reads as 1 minute. Anything under a minute is shown in
        // seconds.
        long minutes = interval / 60_000;
        String every = minutes >= 1
                ? class_2561.method_43469("hindsight.progress.every_minutes", minutes).getString()
                : class_2561.method_43469("hindsight.progress.every_seconds", interval / 1000).getString();
        return class_2561.method_43469("hindsight.progress.taking", found.size(), every);
    }

    /** Called every client tick: starts a waiting request, then steps the take. */
    public static void tick() {
        if (requested != null) startRequested();
        if (index < 0) return;
        ClientPlayback pb = ClientPlayback.active();
        // The playback ended or was swapped, so the take stops unfinished.
        if (pb != playback) { finish(false); return; }
        if (grabbing) {
            byte[] rgba = grabbed;
            // grabbed is volatile because the grab callback fills it and this tick reads it.
            if (rgba == null) return;           // not yet — the finished copy lands on its own
            grabbed = null; grabbing = false;
            Path file = pendingFile; int[] size = grabbedSize;
            // Listed as saved as soon as it is queued, before the PNG exists.
            saved.add(file);
            writer.execute(() -> {
                try {
                    // A capture's alpha is whatever the frame left behind — force it opaque.
                    for (int i = 3; i < rgba.length; i += 4) rgba[i] = (byte) 0xFF;
                    FrameGrabber.writePng(rgba, size[0], size[1], file);
                } catch (IOException e) { Hindsight.LOGGER.warn("Hindsight: couldn't save the progress photo {}", file, e); }
            });
            index++;
            if (index >= moments.size()) { finish(true); return; }
            playback.seek(moments.get(index).clock());
            wait = SETTLE_TICKS;
            return;
        }
        if (wait > 0) { wait--; return; }
        Moment m = moments.get(index);
        pendingFile = folder.resolve(FILE.format(java.time.Instant.ofEpochMilli(m.epochMs()))
                + (m.kind().isEmpty() ? "" : " (" + m.kind() + ")") + ".png");
        // Taken at grab time, while RenderSize holds the photo size.
        grabbedSize = FrameGrabber.size();
        class_1297 cam = class_310.method_1551().method_1560();
        if (cam != null) lastCamera = cam.method_33571();
        grabbing = true;
        FrameGrabber.grab(bytes -> grabbed = bytes);
    }

    private static void startRequested() {
        // Give up on a request whose playback never came.
        if (System.currentTimeMillis() - requestedAt > WAIT_MS) {
            requested = null;
            McClient.chat(class_2561.method_43471("hindsight.progress.no_playback").method_27692(class_124.field_1061));
            return;
        }
        ClientPlayback pb = ClientPlayback.active();
        // Not ready yet: the request stays and is retried next tick, until WAIT_MS runs out.
        if (pb == null || !pb.host || VideoExporter.active() || active()) return;
        Payloads.SProgress p = requested;
        requested = null;
        double[] spot = p.fromSpot() ? new double[] { p.x(), p.y(), p.z(), p.yaw(), p.pitch() } : null;
        if (p.fromSpot() && !p.name().equals(ClientConfig.progressSpot)) {
            // Remember the spot by name.
            ClientConfig.progressSpot = p.name();
            ClientConfig.save();
        }
        // Minutes to milliseconds: 5 becomes 300,000. ownView is true, so the playback stops when
        // the take ends.
        class_2561 told = make(pb, p.minutes() * 60_000L, p.name(), true, spot, p.snaps(), p.snapOnly());
        McClient.chat(told);
        // Nothing started: don't stay in the playback.
        if (!active()) pb.stop();
    }

    private static void finish(boolean ok) {
        ClientPlayback pb = playback;
        // Cleared first so active() is false while the state is put back.
        index = -1;
        grabbing = false;
        grabbed = null;
        RenderSize.clear();
        McClient.setHudHidden(hudWasHidden);
        if (pb != null && ClientPlayback.active() == pb) {
            if (stopAfter) pb.stop();
            else {                          // put the playback back as it was
                pb.camera.setMode(modeBefore);
                pb.seek(clockBefore);
                if (playingBefore) pb.togglePlay();
                // Only restores the old screen if nothing else has opened one meanwhile.
                if (McClient.screen() == null) McClient.setScreen(screenBefore);
            }
        }
        playback = null;
        java.util.concurrent.ExecutorService w = writer;
        writer = null;
        if (!ok) {
            McClient.chat(class_2561.method_43469("hindsight.progress.stopped", saved.size()).method_27692(class_124.field_1061));
            // shutdown still lets queued PNG writes finish; no reel is made.
            if (w != null) w.shutdown();
            return;
        }
        final Path dir = folder;
        final String name = title;
        final boolean snapped = snapOnly;
        if (!snapped)
            McClient.chat(class_2561.method_43469("hindsight.progress.making_reel", saved.size()).method_27692(class_124.field_1080));
        w.execute(() -> {
            Path reel = null;
            // Counted from the folder, not from saved, so a snap's total includes the earlier
            // photos.
            int count = Reel.photos(dir).size();
            // Whatever went wrong making the reel is the reel's to lose, not the photos'.
            try { reel = Reel.make(dir, name); }
            catch (Exception e) { Hindsight.LOGGER.warn("Hindsight: couldn't make the progress reel in {}", dir, e); }
            Path made = reel;
            // Back on the client thread for chat and the last* fields.
            class_310.method_1551().execute(() -> {
                lastFolder = dir;
                lastReel = made;
                lastCount = count;
                class_2561 line = (snapped
                        ? class_2561.method_43469("hindsight.progress.snapped", count,
                                "hindsight/progress/" + dir.getFileName() + "/")
                        : class_2561.method_43469("hindsight.progress.saved", count,
                                "hindsight/progress/" + dir.getFileName() + "/")
                        ).method_27692(class_124.field_1060);
                // Share points at the GIF beside the returned mp4.
                if (made != null) line = line.method_27661().method_10852(Share.line(made.resolveSibling("reel.gif")));
                McClient.chat(line);
                Hindsight.LOGGER.info("Hindsight: {} progress photos of {} in {}{}",
                        count, name, dir, snapped ? " (after a snap)" : "");
            });
        });
        w.shutdown();
    }

    /** The folder of the last finished take. */
    public static volatile Path lastFolder;
    /** The reel made from {@link #lastFolder}, or null if it failed. */
    public static volatile Path lastReel;
    public static volatile int lastCount;
    /** The camera entity's eye position at the last photo. */
    public static volatile class_243 lastCamera;

    /** The photos in a folder, in time order. */
    public static java.util.List<Path> setPhotos(Path folder) {
        return Reel.photos(folder).stream().map(java.util.Map.Entry::getKey).toList();
    }

    /** A folder name from a title: unsafe characters replaced, trailing dots dropped, at most
        60 characters. */
    static String safe(String name) {
        // For example, "My: Build." becomes "My_ Build".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.length() > 60) s = s.substring(0, 60).strip();
        // A title that sanitizes to nothing gets the folder "build".
        return s.isEmpty() ? "build" : s;
    }

    /** Deletes our own photos and reels from an earlier take; other files stay. */
    private static void clearOld(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList()) {
                String n = f.getFileName().toString();
                // Names that start with three digits and a space are removed too.
                if (PHOTO.matcher(n).matches() || n.matches("\\d{3} .*\\.png")
                        || n.equals("reel.mp4") || n.equals("reel.gif")) Files.deleteIfExists(f);
            }
        }
    }

    /** The photos in time order, made into reel.mp4 and reel.gif with a caption on each. */
    static final class Reel {
        /** Reel frame rate, and how many frames each photo (and the last) is held. */
        static final int FPS = 4, HOLD = 3, LAST_HOLD = 10;
        static final int GIF_W = 640, GIF_H = 360;

        private Reel() {}

        static List<Map.Entry<Path, Long>> photos(Path folder) {
            List<Map.Entry<Path, Long>> out = new ArrayList<>();
            var parse = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss", Locale.ROOT);
            try (Stream<Path> files = Files.list(folder)) {
                // Sorting by name first keeps the final stable sort deterministic among equal
                // stamps and tags.
                for (Path f : files.sorted().toList()) {
                    Matcher m = PHOTO.matcher(f.getFileName().toString());
                    if (!m.matches()) continue;
                    // Names were formatted in the system zone, so parsing back in it recovers the
                    // instant to the second.
                    long ms = java.time.LocalDateTime.parse(m.group(1), parse)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    out.add(Map.entry(f, ms));
                }
            } catch (IOException e) {
                Hindsight.LOGGER.warn("Hindsight: couldn't list {}", folder, e);
            }
            // Sorted by the stamp in the name; on a tie, untagged before "(snap)" before "(now)".
            out.sort(Comparator.comparingLong(Map.Entry<Path, Long>::getValue).thenComparingInt(e -> rank(e.getKey())));
            return out;
        }

        private static int rank(Path photo) {
            String n = photo.getFileName().toString();
            return n.endsWith("(now).png") ? 2 : n.endsWith("(snap).png") ? 1 : 0;
        }

        /** Writes reel.mp4 and reel.gif from the folder's photos, each captioned; returns
            {@code reel.mp4}. */
        static Path make(Path folder, String title) throws Exception {
            List<Map.Entry<Path, Long>> photos = photos(folder);
            Path mp4 = folder.resolve("reel.mp4"), animation = folder.resolve("reel.gif");
            // At 4 fps, HOLD 3 shows each photo for 0.75 s; the last (10 frames) shows for 2.5 s.
            var video = org.jcodec.api.SequenceEncoder.createSequenceEncoder(mp4.toFile(), FPS);
            var picture = org.jcodec.common.model.Picture.create(WIDTH, HEIGHT, org.jcodec.common.model.ColorSpace.RGB);
            // One picture buffer is overwritten for every photo.
            byte[] rgb = picture.getPlaneData(0);
            try (var g = new GifWriter(animation, GIF_W, GIF_H, FPS)) {
            for (int i = 0; i < photos.size(); i++) {
                BufferedImage photo = javax.imageio.ImageIO.read(photos.get(i).getKey().toFile());
                // An unreadable file is skipped, but it still counts in the n / of numbering.
                if (photo == null) continue;
                BufferedImage frame = captioned(photo, title, photos.get(i).getValue(), i + 1, photos.size());
                boolean last = i == photos.size() - 1;
                // jcodec stores RGB plane samples biased by -128.
                int[] px = frame.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
                int d = 0;
                for (int p = 0; p < px.length; p++) {
                    // The bias maps 255 to 127 and 0 to -128.
                    rgb[d++] = (byte) (((px[p] >> 16) & 0xFF) - 128);
                    rgb[d++] = (byte) (((px[p] >> 8) & 0xFF) - 128);
                    rgb[d++] = (byte) ((px[p] & 0xFF) - 128);
                }
                for (int k = 0; k < (last ? LAST_HOLD : HOLD); k++) video.encodeNativeFrame(picture);
                byte[] small = rgba(scaled(frame, GIF_W, GIF_H));
                // 3 × 100 / 4 = 75 hundredths per photo; the last is 250.
                g.frame(small, (last ? LAST_HOLD : HOLD) * 100 / FPS);   // GIF delays are hundredths
            }
            } finally { video.finish(); }
            return mp4;
        }

        static BufferedImage captioned(BufferedImage photo, String name, long epochMs, int n, int of) {
            BufferedImage out = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            var g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.drawImage(photo, 0, 0, WIDTH, HEIGHT, null);
            // A 92 px band across the bottom; the text baselines sit 32 and 34 px above the edge.
            int band = 92;
            g.setColor(new Color(0, 0, 0, 150));
            g.fillRect(0, HEIGHT - band, WIDTH, band);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
            g.setColor(Color.WHITE);
            String when = CAPTION.format(java.time.Instant.ofEpochMilli(epochMs));
            g.drawString(when, 40, HEIGHT - 32);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 34));
            g.setColor(new Color(0xE0E0E0));
            String right = name + "   " + n + " / " + of;
            // Right-aligned, 40 px in from the edge.
            g.drawString(right, WIDTH - 40 - g.getFontMetrics().stringWidth(right), HEIGHT - 34);
            g.dispose();
            return out;
        }

        static BufferedImage scaled(BufferedImage src, int w, int h) {
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            var g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return out;
        }

        static byte[] rgba(BufferedImage img) {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            byte[] out = new byte[w * h * 4];
            int d = 0;
            // The source is TYPE_INT_RGB, so the top byte is ignored.
            for (int p = 0; p < px.length; p++) {       // alpha always opaque
                out[d++] = (byte) (px[p] >> 16);
                out[d++] = (byte) (px[p] >> 8);
                out[d++] = (byte) px[p];
                out[d++] = (byte) 0xFF;
            }
            return out;
        }
    }

    private static java.util.concurrent.ExecutorService writer;
}
