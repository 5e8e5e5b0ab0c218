/*
 * Runs a scripted demo as a numbered step machine, driven by CameraDemo.tick. All state lives in
 * static fields of Director. On each tick Director either uses up one tick of its wait counter or
 * runs the current step, which sets the next step and how many ticks to wait. Polling steps keep a
 * timeout counter and either give up or move on when it runs out. Home-site setup runs as a task
 * on the integrated server and signals the client through a volatile flag. Clips, the photo and
 * the event log are written into one folder that is created on demand.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.PhotoScreen;
import com.ralnobex.hindsight.client.replay.VideoExporter;

/**
 * Pilots the remote camera end to end: type the camera command, glide at the
 * far spot, open photo mode, take a photo, then send the camera back. Out
 * come two clips, a photo, and a log of when each event happened:
 *
 *   <game dir>/screenshots/demo/a.mp4          outward trip and glide
 *   <game dir>/screenshots/demo/photo.png      photo mode output
 *   <game dir>/screenshots/demo/b.mp4          trip back to the player
 *   <game dir>/screenshots/demo/events.txt     seconds into the clip at each event
 *
 * Nothing starts unless the game was launched with -Dhindsight.camerademo=true,
 * so normal sessions never notice this class.
 */
public final class CameraDemo {

    /**
     * Read once at class load. Boolean.getBoolean is true only when the property's text equals
     * "true", ignoring case; it is false when the property is absent or has any other value.
     */
    public static final boolean ENABLED = Boolean.getBoolean("hindsight.camerademo");

    private CameraDemo() {
    }

    public static void tick() {
        if (ENABLED) {
            Director.tick();
        }
    }

    private static final class Director {
        /**
         * Current step of the machine. Once it reaches 99 the default branch matches, so later
         * ticks do nothing.
         */
        private static int step;
        /**
         * Number of ticks to skip before the next run. For example, wait = 10 means ten calls
         * return early and the eleventh runs the step.
         */
        private static int wait;
        /**
         * Counts the runs of a polling step. Steps 6, 7 and 17 reset it to zero before they poll.
         */
        private static int timeout;

        private static int px;
        private static int py;
        private static int pz;

        /**
         * Written on the server thread and read on the client thread. Because px, py and pz are
         * written before this volatile write, step 1 sees their final values once it reads true.
         */
        private static volatile boolean homeReady;

        private static double tx;
        private static double ty;
        private static double tz;

        private static String typed;
        private static int typedChars;
        private static TypingChat chat;

        /**
         * System.nanoTime() when the current clip started. Zero until the first clip starts, and
         * mark() records -1 seconds for any event in that state.
         */
        private static long shotStart;
        private static final StringBuilder events = new StringBuilder();

        private static double gx0;
        private static double gy0;
        private static double gz0;
        private static double gx1;
        private static double gy1;
        private static double gz1;
        private static float yaw0;
        private static float pitch0;
        private static float yaw1;
        private static float pitch1;
        private static int glide;
        /**
         * Length of the glide in ticks. Step 9 moves the player one tick's share of the path on
         * each run.
         */
        private static final int GLIDE_TICKS = 140;

        static void tick() {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (wait > 0) {
                wait--;
                return;
            }
            try {
                // Any throwable from a step is logged and ends the demo with mc.method_1592(), the
                // same call used when the demo finishes or times out.
                run(mc);
            } catch (Throwable t) {
                Hindsight.LOGGER.error("Camera demo crashed", t);
                mc.method_1592();
            }
        }

        private static java.io.File folder(net.minecraft.class_310 mc) {
            java.io.File f = new java.io.File(mc.field_1697, "screenshots/demo");
            // The mkdirs result is not checked. If the folder can't be made, the later writes fail
            // with IOException, and those failures are logged.
            f.mkdirs();
            return f;
        }

        private static void mark(String what) {
            // The time is measured from the current clip's start. For example, 2.5e9 ns after
            // film() the line reads "home 2.50". Locale.ROOT keeps the decimal point a dot
            // whatever the system locale is.
            double at = shotStart == 0 ? -1 : (System.nanoTime() - shotStart) / 1e9;
            events.append(what).append(' ').append(String.format(java.util.Locale.ROOT, "%.2f", at)).append('\n');
            Hindsight.LOGGER.info("Camera demo: {} at {}", what, at);
        }

        private static void film(net.minecraft.class_310 mc, String name) {
            ClientConfig.exportFps = 30;
            VideoExporter.paceToRealTime = true;
            // Each clip sets 30 fps and real-time pacing before it starts, so both clips are
            // filmed the same way.
            VideoExporter.filmShot(new java.io.File(folder(mc), name + ".mp4").toPath());
            // shotStart is set after filmShot returns, so event times count from the point where
            // the exporter has been asked to start.
            shotStart = System.nanoTime();
            mark("start " + name);
        }

        private static void console(net.minecraft.class_1132 server, String command) {
            // Queued on the server through execute, so the command is dispatched from the server's
            // task queue rather than from the client tick.
            server.execute(() -> server.method_3734().method_44252(server.method_3739(), command));
        }

        private static int ground(net.minecraft.class_3218 level, int x, int z) {
            return level.method_8624(net.minecraft.class_2902.class_2903.field_13203, x, z);
        }

        /**
         * Tests 27 sample columns, nine rows forward (dz 0 to 8) by three across (dx -3, 0, 3).
         * Each column's ground must be within 1 of the centre's. Its field_13197 height must equal
         * ground(), and the block just below must match field_10219. The first sample that fails
         * ends the test early.
         */
        private static boolean openGrass(net.minecraft.class_3218 level, int x, int z) {
            int y = ground(level, x, z);
            for (int dz = 0; dz <= 8; dz++) {
                for (int dx = -3; dx <= 3; dx += 3) {
                    int gy = ground(level, x + dx, z + dz);
                    if (Math.abs(gy - y) > 1) {
                        return false;
                    }
                    if (level.method_8624(net.minecraft.class_2902.class_2903.field_13197, x + dx, z + dz) != gy) {
                        return false;
                    }
                    if (!level.method_8320(new net.minecraft.class_2338(x + dx, gy - 1, z + dz))
                            .method_27852(net.minecraft.class_2246.field_10219)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private static void run(net.minecraft.class_310 mc) {
            net.minecraft.class_1132 server = mc.method_1576();
            switch (step) {
                case 0 -> {
                    // The step polls until a client player, a client level, an integrated server
                    // and at least one server player all exist.
                    if (mc.field_1724 == null || mc.field_1687 == null || server == null
                            || server.method_3760().method_14571().isEmpty()) {
                        return;
                    }
                    // Runs on the server thread because it edits the level and teleports the
                    // player. Only the first player in the list is used.
                    server.execute(() -> {
                        server.method_3760().method_14607(true);
                        net.minecraft.class_3222 p = server.method_3760().method_14571().get(0);
                        server.method_3760().method_14576(p);
                        net.minecraft.class_3218 level = server.method_30002();
                        int sx = p.method_31477();
                        int sz = p.method_31479();
                        // Scans even offsets from -64 to 64 on both axes (65 by 65 offsets) for
                        // the open spot nearest the player. The d < best test runs first, so
                        // openGrass is skipped for any offset that could not win. Ties keep the
                        // earlier offset: (-2, 0) beats (2, 0) when both qualify. If nothing
                        // qualifies, home stays at the player's own x and z.
                        int best = Integer.MAX_VALUE;
                        px = sx;
                        pz = sz;
                        for (int dx = -64; dx <= 64; dx += 2) {
                            for (int dz = -64; dz <= 64; dz += 2) {
                                int d = dx * dx + dz * dz;
                                if (d < best && openGrass(level, sx + dx, sz + dz)) {
                                    best = d;
                                    px = sx + dx;
                                    pz = sz + dz;
                                }
                            }
                        }
                        py = ground(level, px, pz);
                        // Blocks are placed at fixed offsets from home, each resting on ground()
                        // at its own column. They sit at z + 3 to z + 5, inside the nine-row area
                        // that openGrass checked.
                        net.minecraft.class_2338 fire = new net.minecraft.class_2338(px, ground(level, px, pz + 4), pz + 4);
                        level.method_8501(fire, net.minecraft.class_2246.field_17350.method_9564());
                        level.method_8501(new net.minecraft.class_2338(px + 2, ground(level, px + 2, pz + 5), pz + 5),
                                net.minecraft.class_2246.field_9980.method_9564());
                        level.method_8501(new net.minecraft.class_2338(px - 2, ground(level, px - 2, pz + 5), pz + 5),
                                net.minecraft.class_2246.field_10034.method_9564()
                                        .method_11657(net.minecraft.class_2281.field_10768, net.minecraft.class_2350.field_11043));
                        int fy = ground(level, px + 3, pz + 3);
                        level.method_8501(new net.minecraft.class_2338(px + 3, fy, pz + 3),
                                net.minecraft.class_2246.field_10620.method_9564());
                        level.method_8501(new net.minecraft.class_2338(px + 3, fy + 1, pz + 3),
                                net.minecraft.class_2246.field_16541.method_9564());
                        // Puts the player at the centre of the home block (x + 0.5, z + 0.5) on
                        // the ground height found above.
                        p.method_14251(level, px + 0.5, py, pz + 0.5, 0, 22);
                        Hindsight.LOGGER.info("Camera demo: home at {} {} {}", px, py, pz);
                        homeReady = true;
                    });
                    for (String c : new String[] {
                            "time set 2500",
                            "gamerule doDaylightCycle false",
                            "weather clear",
                            "gamerule doWeatherCycle false",
                            "gamemode survival DemoPlayer"}) {
                        console(server, c);
                    }
                    step = 1;
                    wait = 10;
                }
                case 1 -> {
                    // Waits for the server task; px, py and pz are not valid until homeReady is
                    // true.
                    if (!homeReady) {
                        return;
                    }
                    // The target is fixed relative to home. For example, home (10, -20) gives tx
                    // 1610.5 and tz 1280.5. Flooring those gives the command "/hindsight camera at
                    // 1610 150 1280 210 30".
                    tx = px + 1600 + 0.5;
                    ty = 150;
                    tz = pz + 1300 + 0.5;
                    typed = "/hindsight camera at " + (int) Math.floor(tx) + " " + (int) ty + " "
                            + (int) Math.floor(tz) + " 210 30";
                    step = 2;
                    wait = 100;
                }
                case 2 -> {
                    // This call on the chat HUD runs just before clip a starts.
                    mc.field_1705.method_1743().method_1808(false);
                    film(mc, "a");
                    mark("home");
                    step = 3;
                    wait = 50;
                }
                case 3 -> {
                    // A fresh TypingChat is opened empty, and step 4 fills it in.
                    chat = new TypingChat();
                    McClient.setScreen(chat);
                    typedChars = 0;
                    mark("typing");
                    step = 4;
                    wait = 6;
                }
                case 4 -> {
                    // One character per tick, so the command reads as typed in the recording.
                    typedChars = Math.min(typed.length(), typedChars + 1);
                    // Only the text shown on screen changes here; the full command is sent later,
                    // in step 5.
                    chat.show(typed.substring(0, typedChars));
                    if (typedChars == typed.length()) {
                        step = 5;
                        wait = 14;
                    }
                }
                case 5 -> {
                    // Sends the complete typed string through the screen's method_44056, then
                    // closes the screen.
                    chat.method_44056(typed, true);
                    McClient.setScreen(null);
                    mark("sent");
                    step = 6;
                    timeout = 0;
                }
                case 6 -> {
                    // Allows 1200 runs for the camera to become active; after that the demo logs
                    // an error and ends.
                    if (++timeout > 1200) {
                        Hindsight.LOGGER.error("Camera demo: the camera never went out");
                        mc.method_1592();
                        return;
                    }
                    if (!RemoteCameraClient.active()) {
                        return;
                    }
                    mark("arrived");
                    step = 7;
                    timeout = 0;
                }
                case 7 -> {
                    // Because of the short-circuit, timeout only grows while the area is not
                    // ready. After 400 runs the demo moves on anyway, with no error.
                    if (!RemoteCameraClient.areaReady() && ++timeout < 400) {
                        return;
                    }
                    mark("ready");
                    step = 8;
                    wait = 30;
                }
                case 8 -> {
                    // Plan a glide 40 blocks ahead, at least 22 blocks above the ground there,
                    // turning a little and tilting the view down.
                    net.minecraft.class_746 p = mc.field_1724;
                    gx0 = p.method_23317();
                    gy0 = p.method_23318();
                    gz0 = p.method_23321();
                    yaw0 = p.method_36454();
                    pitch0 = p.method_36455();
                    double rad = Math.toRadians(yaw0);
                    // The end point is 40 blocks along the yaw direction. For example, yaw 0 keeps
                    // x and adds 40 to z, while yaw 90 subtracts 40 from x.
                    gx1 = gx0 - Math.sin(rad) * 40;
                    gz1 = gz0 + Math.cos(rad) * 40;
                    int floor = mc.field_1687.method_8624(net.minecraft.class_2902.class_2903.field_13197,
                            (int) Math.floor(gx1), (int) Math.floor(gz1));
                    // End height has a floor of 70. Ground at 40 gives 70, while ground at 60
                    // gives 82.
                    gy1 = Math.max(floor + 22, 70);
                    yaw1 = yaw0 + 25;
                    // The glide ends at pitch 18 whatever the starting pitch, and yaw turns 25
                    // degrees from where it started.
                    pitch1 = 18;
                    glide = 0;
                    mark("fly");
                    step = 9;
                }
                case 9 -> {
                    // Smoothstep easing between the start and end of the glide.
                    glide++;
                    double k = (double) glide / GLIDE_TICKS;
                    // For example, k = 0.25 gives e = 0.15625 and k = 0.5 gives e = 0.5. At glide
                    // 140, k = 1 and e = 1, so the player lands exactly on the planned end.
                    double e = k * k * (3 - 2 * k);
                    net.minecraft.class_746 p = mc.field_1724;
                    p.method_5814(gx0 + (gx1 - gx0) * e, gy0 + (gy1 - gy0) * e, gz0 + (gz1 - gz0) * e);
                    // Velocity is set through method_18799 on every glide tick, right after the
                    // position.
                    p.method_18799(net.minecraft.class_243.field_1353);
                    p.method_36456((float) (yaw0 + (yaw1 - yaw0) * e));
                    p.method_36457((float) (pitch0 + (pitch1 - pitch0) * e));
                    if (glide >= GLIDE_TICKS) {
                        step = 10;
                        wait = 30;
                    }
                }
                case 10 -> {
                    // Chooses UHD size and opens the photo screen for 60 ticks so its settings
                    // appear in clip a.
                    ClientConfig.photoSize = PhotoMode.Size.UHD;
                    McClient.setScreen(new PhotoScreen(null, "camera"));
                    mark("settings");
                    step = 11;
                    wait = 60;
                }
                case 11 -> {
                    McClient.setScreen(null);
                    step = 12;
                    wait = 15;
                }
                case 12 -> {
                    mark("end a");
                    // cancel() only asks clip a to end; step 13 then waits for the exporter to
                    // stop before the photo is taken.
                    VideoExporter.cancel();
                    step = 13;
                }
                case 13 -> {
                    if (VideoExporter.active()) {
                        return;
                    }
                    // Cleared so the next step waits for this photo rather than an older one.
                    PhotoMode.lastSaved = null;
                    McClient.chat(PhotoMode.take("camera"));
                    step = 14;
                }
                case 14 -> {
                    java.nio.file.Path photo = PhotoMode.lastSaved;
                    // Polls until a new photo path exists and photo mode has finished.
                    if (photo == null || PhotoMode.active()) {
                        return;
                    }
                    try {
                        // REPLACE_EXISTING lets a rerun overwrite an earlier photo.png. A failed
                        // copy is only logged, and the demo goes on to clip b.
                        java.nio.file.Files.copy(photo, new java.io.File(folder(mc), "photo.png").toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } catch (java.io.IOException e) {
                        Hindsight.LOGGER.error("Camera demo: couldn't copy the photo", e);
                    }
                    step = 15;
                    wait = 10;
                }
                case 15 -> {
                    film(mc, "b");
                    step = 16;
                    wait = 45;
                }
                case 16 -> {
                    mark("back");
                    // The command is sent straight through the connection rather than typed, so
                    // clip b shows no chat.
                    mc.field_1724.field_3944.method_45730("hindsight camera back");
                    step = 17;
                    timeout = 0;
                }
                case 17 -> {
                    // Waits for the camera to stop being out, for at most 400 runs, then carries
                    // on in either case.
                    if (RemoteCameraClient.out() && ++timeout < 400) {
                        return;
                    }
                    mark("home again");
                    step = 18;
                    wait = 90;
                }
                case 18 -> {
                    mark("end b");
                    VideoExporter.cancel();
                    step = 19;
                }
                case 19 -> {
                    // The event log is written only after clip b's export has stopped, so it holds
                    // every mark, including "end b".
                    if (VideoExporter.active()) {
                        return;
                    }
                    try {
                        java.nio.file.Files.writeString(new java.io.File(folder(mc), "events.txt").toPath(), events.toString());
                    } catch (java.io.IOException e) {
                        Hindsight.LOGGER.error("Camera demo: couldn't write the events", e);
                    }
                    Hindsight.LOGGER.info("Camera demo: done");
                    // Setting step to 99 lands later ticks in the empty default branch, so nothing
                    // repeats if the game keeps ticking after method_1592().
                    step = 99;
                    mc.method_1592();
                }
                default -> {
                }
            }
        }
    }

    /** A chat screen whose text the demo sets as if it were being typed. */
    private static final class TypingChat extends net.minecraft.class_408 {
        TypingChat() {
            // The chat screen opens with empty text; show() fills it in as the typing goes on.
            super("");
        }

        void show(String text) {
            // Does nothing while field_2382 is null, so a call before the screen has set it is
            // harmless.
            if (field_2382 != null) {
                field_2382.method_1852(text);
            }
        }
    }
}
