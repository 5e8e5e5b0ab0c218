/*
 * Films a scripted sequence of shots from the client tick, but only when the hindsight.trailer
 * system property is set. tick starts any pending shot once VideoExporter is idle, counts shot
 * ticks and honours the wait set by go, then hands control to one of three state machines: probe,
 * host or guest. The host sequence runs through setup, playback, the change-map and rollback shots
 * in liveShots, and the replay shots in creatorShots. The guest builds a garden ring while the
 * stage is set up, then films a shared playback. All state is static and shared between these
 * machines, so steps depend on earlier steps leaving fields (step, extra, timeout, the noted
 * moments) in the expected state.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.SessionRecorder;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.server.TrailerStage;

import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1659;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_442;
import net.minecraft.class_745;
import net.minecraft.class_746;

/**
 * Scripted trailer filming.
 *
 * <p>Activated by {@code -Dhindsight.trailer=host|guest|probe}: every client tick steps through a
 * fixed sequence of shots, each filmed with {@link VideoExporter} into {@code screenshots/trailer}.
 */
public final class TrailerDirector {

    /**
     * Read once at class load; this value alone chooses which sequence tick dispatches to.
     */
    private static final String ROLE = System.getProperty("hindsight.trailer");
    /**
     * True for any value of the property, so a value other than host or probe, including an
     * unknown one, runs the guest sequence.
     */
    public static final boolean ENABLED = ROLE != null;
    private static final boolean HOST = "host".equals(ROLE);

    /**
     * Index into the running sequence. Only go increments it, and finish sets it to 99, which both
     * sequence switches send to a default branch that does nothing.
     */
    private static int step;
    /**
     * Ticks that tick skips before calling the sequence again, set by go. A running shot keeps
     * counting during these ticks, so its length includes them.
     */
    private static int wait;
    /**
     * Ticks since the current shot began filming. startShot zeroes it, and so does the tick that
     * turns the pending shot into the filmed one, so a start delayed by a running export is timed
     * from when filming really began.
     */
    private static int shotTicks;
    /**
     * Shared wait counter. Host step 42 and loadedReplay finish the run after 2400 failed ticks
     * and reset it to 0 on success. Guest steps 4 and 6 give up after 1200, and guest step 5
     * resets it between them.
     */
    private static int timeout;
    /**
     * Name of the shot being filmed, or null. stopShot logs and cancels the export only when this
     * is set.
     */
    private static String shot;
    /**
     * Name set by startShot, promoted to shot by tick on the first tick with no export running.
     */
    private static String pendingShot;
    /**
     * Lines written to shots.txt by finish: "name ticks" for each stopped shot, plus bare names
     * for files copied into the trailer folder.
     */
    private static final StringBuilder log = new StringBuilder();
    /**
     * Recording times of the stage's moments: the build starting, the garden's first post going
     * in, and the tower going down.
     */
    private static int buildAt = -1;
    /**
     * Stays -1 until noted. Readers clamp with Math.max(0, ...), so a moment that was never seen
     * makes those camera paths start at or near recording time 0.
     */
    private static int explodeAt = -1;
    /**
     * Example: if gardenAt is still -1, host step 48 starts its path at max(0, -1 + 2000) = 1999.
     */
    private static int gardenAt = -1;
    /** The host's own session recording, renamed and opened in the replay viewer. */
    private static Path recording;
    /** When the host left the world. */
    private static long leftAt;
    /** Garden building, guest side: the side and post that are next, and the walk's phase. */
    private static int gardenSide = -1;
    /**
     * Index of the next post within the current side. The phase is 0 while walking, 1 while
     * settling on the first post and 2 while sweeping along the side.
     */
    private static int gardenPost;
    private static int gardenPhase;
    /**
     * Ticks since the last post was placed; the sweep places a post only once this reaches 6.
     */
    private static int gardenTicks;
    /** Queued waypoints (x,z) to walk between sides. */
    private static final java.util.ArrayDeque<double[]> walkPath = new java.util.ArrayDeque<>();
    /**
     * Once buildGarden starts, the guest's pose is owned by these fields: each tick writes them to
     * the player and never reads the player back.
     */
    private static double walkX;
    private static double walkZ;
    private static double walkYaw;
    private static double walkPitch;
    /**
     * Absolute yaw where the current sweep ends, and the sweep's current speed in degrees per
     * tick, which ramps up from 0.
     */
    private static double sweepTo;
    private static double sweepSpeed;

    private static final boolean PROBE = "probe".equals(ROLE);
    /**
     * Counts only the ticks on which the stage is ready, so the probe timeline starts when the
     * stage does.
     */
    private static int probeTicks;

    /**
     * Never instantiated; everything is static.
     */
    private TrailerDirector() {}

    /**
     * Called every client tick. It does nothing unless the property is set.
     */
    public static void tick() {
        if (!ENABLED) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Shots are started on a later tick than they are asked for, once no export is running.
        if (pendingShot != null && !VideoExporter.active()) {
            shot = pendingShot;
            pendingShot = null;
            shotTicks = 0;
            // Writes to screenshots/trailer/<shot>.mp4 under field_1697. startShot has already
            // created that folder.
            VideoExporter.filmShot(new java.io.File(mc.field_1697,
                    "screenshots/trailer/" + shot + ".mp4").toPath());
        }
        // Counted before the wait check, so a shot keeps getting longer while the sequence sits
        // out a go delay.
        if (shot != null) {
            shotTicks++;
        }
        // While waiting, the sequence is not called, but a pending shot can still start above.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any Throwable from a sequence is logged and followed by method_1592, the same call
        // finish ends with, though shots.txt is not written on this path.
        try {
            if (PROBE) {
                probe(mc);
            } else if (HOST) {
                host(mc);
            } else {
                guest(mc);
            }
        } catch (Throwable t) {
            Hindsight.LOGGER.error("Trailer director crashed", t);
            mc.method_1592();
        }
    }

    /**
     * True once field_1724 and field_1687 exist and the block state at TrailerStage.DONE matches
     * class_2246.field_10234. Probe, host step 0 and guest step 0 all wait on this before they
     * start filming.
     */
    private static boolean stageReady(class_310 mc) {
        return mc.field_1724 != null && mc.field_1687 != null
            && mc.field_1687.method_8320(TrailerStage.DONE)
                .method_27852(class_2246.field_10234);
    }

    private static void command(class_310 mc, String command) {
        mc.field_1724.field_3944.method_45730(command);
    }

    /** Diagnostic run: films a short shot of the stage and logs the contraption state every second. */
    private static void probe(class_310 mc) {
        // Timeline once the stage is ready: teleport at tick 1, start the "probe" shot at 200,
        // stop it at 400, log every 20 ticks, end at 460. The shot is asked for at 200 but films
        // only from the next tick without an export.
        if (!stageReady(mc)) {
            return;
        }
        probeTicks++;
        if (probeTicks == 1) {
            mc.field_1724.field_3944.method_45730("tp @s -30 -56 -6 0 0");
        }
        if (probeTicks == 200) {
            startShot("probe");
        }
        if (probeTicks == 400) {
            stopShot();
        }
        if (probeTicks % 20 == 0) {
            // Stays "?" unless one of the three class names loads and has a static get. The first
            // one that answers wins because of the break, and any load or link failure moves on to
            // the next name.
            String speed = "?";
            for (String className : new String[] {
                    "com.simibubi.create.foundation.utility.ServerSpeedProvider",
                    "net.createmod.catnip.platform.ServerSpeedProvider",
                    "com.simibubi.create.infrastructure.ServerSpeedProvider" }) {
                try {
                    speed = String.valueOf(Class.forName(className).getMethod("get").invoke(null));
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    // not present under this name; try the next one
                }
            }
            // Reads "none" when there is no block entity at that position. Otherwise it holds the
            // class's simple name and then the reflected readings. If getSpeed is missing, the
            // exception text is appended and the field readings after it are skipped.
            String bearing = "none";
            class_2586 be = mc.field_1687.method_8321(new class_2338(-30, -54, 6));
            if (be != null) {
                bearing = be.getClass().getSimpleName();
                try {
                    bearing += " speed "
                            + be.getClass().getMethod("getSpeed").invoke(be);
                    // findField returns null when no class up the hierarchy declares the field, so
                    // that part of the report is left out.
                    var running = findField(be.getClass(), "running");
                    if (running != null) {
                        bearing += " running " + running.get(be);
                    }
                    var angle = findField(be.getClass(), "angle");
                    if (angle != null) {
                        bearing += " angle " + angle.get(be);
                    }
                    var mounted = findField(be.getClass(), "movedContraption");
                    if (mounted != null) {
                        bearing += " attached " + (mounted.get(be) != null);
                    }
                } catch (ReflectiveOperationException reflectionFailed) {
                    bearing += " " + reflectionFailed;
                }
            }
            // entityAngle ends as the angle of the last matching entity that answers
            // getAngle(1.0f), or NaN if none does. contraptions counts every entity whose class
            // name contains "Contraption", with or without a readable angle.
            float entityAngle = Float.NaN;
            int contraptions = 0;
            for (class_1297 entity : mc.field_1687.method_18112()) {
                if (!entity.getClass().getName().contains("Contraption")) {
                    continue;
                }
                contraptions++;
                try {
                    entityAngle = (Float) entity.getClass()
                            .getMethod("getAngle", float.class).invoke(entity, 1.0f);
                } catch (ReflectiveOperationException ignored) {
                    // no readable angle on this entity
                }
            }
            // Example line at tick 220: "Trailer probe 220 (filming): contraptions 1, ...", with
            // "(filming)" shown only while VideoExporter is active.
            Hindsight.LOGGER.info(
                    "Trailer probe {}{}: contraptions {}, angle {}, server speed {}, bearing {},"
                            + " sail block {}, hub block {}",
                    probeTicks,
                    VideoExporter.active() ? " (filming)" : "",
                    contraptions,
                    entityAngle,
                    speed,
                    bearing,
                    mc.field_1687.method_8320(new class_2338(-28, -54, 5)),
                    mc.field_1687.method_8320(new class_2338(-30, -54, 5)));
        }
        // Ends the run with the same call finish uses, but writes no shot list.
        if (probeTicks == 460) {
            mc.method_1592();
        }
    }

    /**
     * Checks the class and then each superclass in turn. It makes the first declaration found
     * accessible and returns it, and returns null after Object, whose superclass is null. A field
     * declared one level up is found on the second pass.
     */
    private static java.lang.reflect.Field findField(Class<?> type, String name) {
        while (type != null) {
            try {
                var field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException inThisClass) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    // ---------- the sequence ----------

    private static void host(class_310 mc) {
        // Read once per tick before the switch. Steps that use pb without a null check rely on an
        // earlier step having waited for a playback.
        var pb = ClientPlayback.active();
        switch (step) {
            case 0 -> {
                // Called only from step 0, so the build, garden and tower moments are noted only
                // until the stage is ready; later steps just read them.
                noteMoments(mc);
                if (!stageReady(mc)) {
                    return;
                }
                // Live shots use 30-second timelapses exported at 30 fps and paced to real time.
                // Step 41 switches to 60 fps, unpaced, for the replay part.
                com.ralnobex.hindsight.client.ClientConfig.lengthSeconds = 30;
                com.ralnobex.hindsight.client.ClientConfig.placeEffects = false;
                com.ralnobex.hindsight.client.ClientConfig.exportFps = 30;
                VideoExporter.paceToRealTime = true;
                CameraController.steady = false;
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                // The camera angle for the opening shot is set on field_1724 before the 40-tick
                // wait.
                mc.field_1724.method_36456(0.0F);
                mc.field_1724.method_36457(-4.0F);
                go(40);
            }
            case 1 -> {
                TrailerDirector.startShot("A_finished");
                go(90);
            }
            case 2 -> {
                stopShot();
                // openTimelapse asks for a timelapse and moves on at once, so step 3 starts
                // polling on the next tick.
                openTimelapse();
            }
            case 3 -> {
                // Polls every tick until the setup screen is open. There is no timeout here.
                if (!(com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen)) {
                    return;
                }
                TrailerDirector.startShot("B_setup");
                // With go(0), step 4 runs on the very next tick, before filming has started.
                // shotTicks stays 0 until then, so the moments below count from the real start.
                go(0);
            }
            case 4 -> {
                // Change the setup's options on screen at fixed moments of the shot.
                var screen =
                        (com.ralnobex.hindsight.client.ui.SetupScreen) com.ralnobex.hindsight.client.McClient
                                .screen();
                // Timeline: nudge(1, 1) at 25, 32 and 39; nudge(1, -1) at 55, 62 and 69;
                // cycleLength at 85, 91, 97, 103, 109 and 115, which is six times; stop and start
                // the timelapse at 140.
                int t = shotTicks;
                if (t == 25 || t == 32 || t == 39) {
                    screen.nudge(1, 1);
                }
                if (t == 55 || t == 62 || t == 69) {
                    screen.nudge(1, -1);
                }
                if (t >= 85 && t <= 120 && (t - 85) % 6 == 0) {
                    screen.cycleLength();
                }
                if (t >= 140) {
                    stopShot();
                    screen.start();
                    go(0);
                }
            }
            case 5 -> {
                // Waits for the playback that screen.start launched.
                if (pb == null) {
                    return;
                }
                // forceControls is set to false, true or null in different steps. Step 15 puts it
                // back to null once the playback shots are done.
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                pb.camera.zoom(0.68);
                pb.camera.raise(-4.0);
                TrailerDirector.startShot("C_rebuild");
                go(0);
            }
            case 6 -> {
                // C_rebuild films while the playback plays, then for 50 more ticks; step 7 stops
                // it.
                if (pb.playing()) {
                    return;
                }
                go(50);
            }
            case 7 -> {
                stopShot();
                // Cycles until the speed reads 0, the same pattern used later for speeds 8 and 30.
                // It assumes the cycle reaches that value.
                while (pb.camera.speed() != 0) {
                    pb.camera.cycleSpeed();
                }
                // Sets up C_follow: angle 250, zoom 0.55, raise -3, a 20-second length, restarted
                // from the beginning. Step 8 ends it after 200 shot ticks.
                pb.camera.setAngle(250);
                pb.camera.zoom(0.55);
                pb.camera.raise(-3);
                pb.setLength(20);
                pb.restart();
                TrailerDirector.startShot("C_follow");
                go(0);
            }
            case 8 -> {
                if (shotTicks < 200) {
                    return;
                }
                // Undo the previous shot's zoom and raise.
                pb.camera.zoom(1.0 / 0.55);
                pb.camera.raise(3);
                while (pb.camera.speed() != 8) {
                    pb.camera.cycleSpeed();
                }
                // Jumps to the end with speed 8 and waits 10 ticks before D_scrub starts.
                pb.seek(pb.length());
                go(10);
            }
            case 9 -> {
                stopShot();
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = true;
                TrailerDirector.startShot("D_scrub");
                go(0);
            }
            case 10 -> {
                // Scrub back from the end to a quarter of the way in, then forward again.
                double t = shotTicks / 120.0;
                double len = pb.length();
                double pos = t < 0.5 ? 1.0 - 0.75 * smooth(t * 2.0) : 0.25 + 0.6 * smooth((t - 0.5) * 2.0);
                pb.seek(pos * len);
                if (shotTicks >= 120) {
                    go(15);
                }
            }
            case 11 -> {
                stopShot();
                // Tries at most actors.size() + 1 cycles, so the loop ends even if no actor has
                // that name. In that case the filter is left wherever the cycling stopped.
                for (int i = 0; i <= pb.actors.size() && !"Alex".equals(pb.filterName()); i++) {
                    pb.cycleFilter();
                }
                // A 10-second playback started with togglePlay. E_filter lasts until it stops
                // playing or reaches 220 ticks, whichever comes first, and then 20 more ticks.
                pb.setLength(10);
                pb.togglePlay();
                TrailerDirector.startShot("E_filter");
                go(0);
            }
            case 12 -> {
                if (pb.playing() && shotTicks < 220) {
                    return;
                }
                go(20);
            }
            case 13 -> {
                stopShot();
                // Cycles until filterName is null, which is no filter, again bounded by
                // actors.size() + 1 tries.
                for (int i = 0; i <= pb.actors.size() && pb.filterName() != null; i++) {
                    pb.cycleFilter();
                }
                pb.seek(pb.length());
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                while (pb.camera.speed() != 30) {
                    pb.camera.cycleSpeed();
                }
                TrailerDirector.startShot("F_camera");
                go(0);
            }
            case 14 -> {
                // Runs on every tick of step 14, so the zoom compounds. Over about 170 ticks it
                // shrinks by 0.998^170, roughly 0.71, and the raise adds about 170 × 0.03 = 5.1.
                pb.camera.zoom(0.998);
                pb.camera.raise(0.03);
                if (shotTicks >= 170) {
                    go(0);
                }
            }
            case 15 -> {
                // Quick vertical video, waiting for each export to finish before moving on.
                if (extra == 0) {
                    stopShot();
                    extra = 1;
                    return;
                }
                if (extra == 1) {
                    if (VideoExporter.active()) {
                        return;
                    }
                    Hindsight.LOGGER.info(
                            "Trailer quick video: {}",
                            pb.makeVideo(true).getString());
                    extra = 2;
                    return;
                }
                if (VideoExporter.active()) {
                    return;
                }
                extra = 0;
                // Copies the newest file whose name starts with timelapse_vertical and ends in
                // .mp4, judged by modification time.
                copyNewest(
                        VideoExporter.folder(),
                        "timelapse_vertical",
                        ".mp4",
                        new java.io.File(mc.field_1697, "screenshots/trailer/W_vertical.mp4")
                                .toPath());
                log.append("W_vertical\n");
                pb.stop();
                // Puts the playback controls and timelapse length back before the next timelapse.
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = null;
                com.ralnobex.hindsight.client.ClientConfig.lengthSeconds = 30;
                go(30);
            }
            case 16 -> {
                // Steps 16 to 19 toggle the shared option and start the timelapse, let its
                // playback run 260 ticks and then stop it; this client films no shot there.
                openTimelapse();
            }
            case 17 -> {
                if (com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen screen) {
                    screen.toggleShared();
                    screen.start();
                    go(0);
                    break;
                }
                return;
            }
            case 18 -> {
                if (pb == null) {
                    return;
                }
                go(260);
            }
            case 19 -> {
                if (pb != null) {
                    pb.stop();
                }
                // Teleports to a second spot and waits 50 ticks for the world to settle before the
                // next timelapse.
                command(mc, "tp @s 40.5 -60 -19.5 0 2");
                go(50);
            }
            case 20 -> {
                openTimelapse();
            }
            case 21 -> {
                if (com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen screen) {
                    screen.start();
                    go(0);
                    break;
                }
                return;
            }
            case 22 -> {
                if (pb == null) {
                    return;
                }
                // Begins at the end of the playback, zoomed to 0.85, and waits 20 ticks before
                // I_explosion starts.
                pb.seek(pb.length());
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                pb.camera.zoom(0.85);
                go(20);
            }
            case 23 -> {
                TrailerDirector.startShot("I_explosion");
                go(0);
            }
            case 24 -> {
                // Hold on the end, scrub back to the start, then hold again.
                int hold = 25;
                int sweep = 110;
                double t = Math.max(0, shotTicks - hold) / (double) sweep;
                pb.seek(pb.length() * (1.0 - smooth(t)));
                if (shotTicks >= hold + sweep + 25) {
                    go(0);
                }
            }
            case 25 -> {
                stopShot();
                pb.stop();
                // Third spot, for the J_pistons timelapse in steps 26 to 29.
                command(mc, "tp @s -51.5 -60 -15.5 0 2");
                go(50);
            }
            case 26 -> {
                openTimelapse();
            }
            case 27 -> {
                if (com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen screen) {
                    screen.start();
                    go(0);
                    break;
                }
                return;
            }
            case 28 -> {
                if (pb == null) {
                    return;
                }
                // An 8-second playback restarted from the beginning, at speed 0 and angle 0,
                // lowered by 1.
                pb.setLength(8);
                pb.restart();
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                while (pb.camera.speed() != 0) {
                    pb.camera.cycleSpeed();
                }
                pb.camera.setAngle(0);
                pb.camera.raise(-1);
                TrailerDirector.startShot("J_pistons");
                go(0);
            }
            case 29 -> {
                // J_pistons lasts until the playback stops or reaches 300 ticks, then 25 more
                // ticks.
                if (pb.playing() && shotTicks < 300) {
                    return;
                }
                go(25);
            }
            case 30 -> {
                stopShot();
                pb.stop();
                // Fourth spot, for the G_restore timelapse.
                command(mc, "tp @s 0.5 -60 -26.5 0 -4");
                go(50);
            }
            case 31 -> {
                openTimelapse();
            }
            case 32 -> {
                if (com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen screen) {
                    screen.start();
                    go(0);
                    break;
                }
                return;
            }
            case 33 -> {
                if (pb == null) {
                    return;
                }
                // Starts 30% into the playback and cycles the camera mode until it reads PLAYER.
                // The loop has no bound, so it relies on PLAYER being in the cycle.
                pb.seek(pb.length() * 0.3);
                while (pb.camera.mode() != CameraController.Mode.PLAYER) {
                    pb.camera.cycleMode();
                }
                go(10);
            }
            case 34 -> {
                // G_restore covers 50 ticks of playback, then step 35 stops the playback and hides
                // the HUD, and the shot runs 50 more ticks before step 36 stops it.
                startShot("G_restore");
                go(50);
            }
            case 35 -> {
                if (pb != null) {
                    pb.stop();
                }
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                go(50);
            }
            case 36 -> {
                stopShot();
                // Calls method_1808(false) on field_1705.method_1743() and shows the HUD for the
                // K_commands shot.
                mc.field_1705.method_1743().method_1808(false);
                com.ralnobex.hindsight.client.McClient.setHudHidden(false);
                go(10);
            }
            case 37 -> {
                // K_commands films two commands. liveShots' first state stops this shot before
                // opening the change map.
                TrailerDirector.startShot("K_commands");
                go(20);
            }
            case 38 -> {
                command(mc, "hindsight stats");
                go(25);
            }
            case 39 -> {
                command(mc, "hindsight milestone list");
                go(90);
            }
            case 40 -> {
                // liveShots returns true only once its own state machine is done, so step 40 polls
                // it every tick.
                if (!liveShots(mc)) {
                    return;
                }
                go(10);
            }
            case 41 -> {
                // From here on, exports run at 60 fps without real-time pacing.
                com.ralnobex.hindsight.client.ClientConfig.exportFps = 60;
                VideoExporter.paceToRealTime = false;
                stopShot();
                SessionRecorder rec = SessionRecorder.active();
                // The recording is written out once the world is left.
                recording = rec == null ? null : SessionRecorder.folder().resolve(rec.dir().getFileName() + ".hsr");
                leftAt = System.currentTimeMillis();
                // Calls method_10747 with the text "Trailer" and then method_18096 with a new
                // class_442, the same pair guest step 5 uses.
                mc.method_1562().method_48296().method_10747(class_2561.method_43470("Trailer"));
                mc.method_18096(new class_442(), false);
                go(40);
            }
            case 42 -> {
                // Waits until the recording file exists and no export is running. After 2400 ticks
                // it finishes the run instead.
                if (recording == null
                        || !java.nio.file.Files.exists(recording)
                        || VideoExporter.active()) {
                    if (++timeout > 2400) {
                        finish(mc);
                    }
                    return;
                }
                timeout = 0;
                try {
                    // The move replaces any earlier file with that name, and recording is pointed
                    // at the new path so later steps open and select the renamed file.
                    Path named =
                            SessionRecorder.folder().resolve("Cottage build.hsr");
                    java.nio.file.Files.move(
                            recording, named, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    recording = named;
                    // The same recording converted for the other replay mods.
                    Path rm = mc.field_1697.toPath().resolve("replay_recordings");
                    java.nio.file.Files.createDirectories(rm);
                    // Writes two converted copies of the same recording under fixed names. If any
                    // of the move or conversions throws, the error is logged and the list screen
                    // opens anyway; if the move failed, recording still points at the old name.
                    com.ralnobex.hindsight.client.replay.ReplayConvert.toReplayMod(
                            recording, rm.resolve("Tower demolition.mcpr"));
                    com.ralnobex.hindsight.client.replay.ReplayConvert.toFlashback(
                            recording,
                            mc.field_1697.toPath().resolve("flashback/replays/Piston door test.zip"),
                            null, java.util.List.of(), "Piston door test");
                } catch (Exception e) {
                    Hindsight.LOGGER.error("Trailer: couldn't set up the replay list", e);
                }
                com.ralnobex.hindsight.client.McClient.setScreen(
                        new com.ralnobex.hindsight.client.replay.ReplayListScreen(
                                new class_442()));
                go(20);
            }
            case 43 -> {
                TrailerDirector.startShot("L_replays");
                go(0);
            }
            case 44 -> {
                // At exactly 30 shot ticks the renamed recording is selected in the list. The shot
                // ends at 80 ticks.
                if (shotTicks == 30
                        && com.ralnobex.hindsight.client.McClient.screen()
                                instanceof com.ralnobex.hindsight.client.replay.ReplayListScreen list) {
                    list.select(recording);
                }
                if (shotTicks < 80) {
                    return;
                }
                stopShot();
                go(0);
            }
            case 45 -> {
                try {
                    // If the viewer can't open, the run finishes here, because every later step
                    // needs it.
                    com.ralnobex.hindsight.client.replay.ReplayViewer.open(
                            recording, new class_442());
                } catch (Exception e) {
                    Hindsight.LOGGER.error("Trailer: couldn't open the replay", e);
                    finish(mc);
                    return;
                }
                go(20);
            }
            case 46 -> {
                // loadedReplay returns null until the viewer is ready, and each null counts toward
                // the shared 2400-tick timeout.
                com.ralnobex.hindsight.client.replay.ReplayViewer v = loadedReplay(mc);
                if (v == null) {
                    return;
                }
                // A camera path starting shortly before the tower went down.
                var path = v.path();
                // Both lists are cleared so only the keys below define the path.
                path.time.clear();
                path.camera.clear();
                // Video time maps one to one onto recording time. Example: explodeAt 60000 gives
                // at = 58500, and 5500 ms of video cover 58500 to 64000. If explodeAt is -1, the
                // path starts at 0.
                int at = Math.max(0, TrailerDirector.explodeAt - 1500);
                path.putTime(0, at);
                path.putTime(5500, at + 5500);
                // Two keys, at video times 0 and 5500, both aimed at the point (40, -57, 0). key
                // works out yaw and pitch from the position and target.
                key(path, 0, 52, -55, -14, 40, -57, 0);
                key(path, 5500, 54, -53, 6, 40, -57, 0);
                v.seekNow(at);
                go(10);
            }
            case 47 -> {
                com.ralnobex.hindsight.client.replay.ReplayViewer v = loadedReplay(mc);
                if (v == null) {
                    return;
                }
                // M_replay shows the HUD with hints while the preview plays from video time 0, and
                // step 48 ends it at 110 ticks.
                com.ralnobex.hindsight.client.McClient.setHudHidden(false);
                com.ralnobex.hindsight.client.replay.ReplayHud.showHints();
                v.startPreview(0);
                TrailerDirector.startShot("M_replay");
                go(0);
            }
            case 48 -> {
                if (shotTicks < 110) {
                    return;
                }
                stopShot();
                var v = com.ralnobex.hindsight.client.replay.ReplayViewer.current();
                v.stopPreview();
                // A new camera path over the garden, shortly after its first post went in.
                var path = v.path();
                path.time.clear();
                path.camera.clear();
                // Example: gardenAt 30000 gives a path over recording times 32000 to 40000, with
                // three keys at 0, 4000 and 8000 ms.
                int start = Math.max(0, TrailerDirector.gardenAt + 2_000);
                path.putTime(0, start);
                path.putTime(8_000, start + 8_000);
                key(path, 0, -38, -55, -6, -30, -54, 7);
                key(path, 4_000, -30, -50, -3, -14, -59, 0);
                key(path, 8_000, -11, -53, -8, -11, -60, 0);
                v.seekNow(start);
                // Puts the camera at the path's first pose so the view already matches when the
                // editor is opened.
                v.placeCamera(path.cameraAt(0));
                go(10);
            }
            case 49 -> {
                // Waits for the export cancelled by stopShot to wind down before opening the
                // editor.
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return;
                }
                var v = com.ralnobex.hindsight.client.replay.ReplayViewer.current();
                // The camera is set to the path's middle pose at 4000 ms before the editor opens.
                // N_editor then films the editor for 90 ticks.
                v.placeCamera(v.path().cameraAt(4_000));
                com.ralnobex.hindsight.client.McClient.setScreen(
                        new com.ralnobex.hindsight.client.replay.ReplayEditorScreen(
                                v));
                go(10);
            }
            case 50 -> {
                TrailerDirector.startShot("N_editor");
                go(90);
            }
            case 51 -> {
                stopShot();
                com.ralnobex.hindsight.client.McClient.setScreen(null);
                go(10);
            }
            case 52 -> {
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return;
                }
                // Exports the current viewer's path at 60 fps. Step 53 waits for it to finish
                // before copying the result.
                com.ralnobex.hindsight.client.ClientConfig.exportFps = 60;
                Hindsight.LOGGER.info(
                        "Trailer export: {}",
                        com.ralnobex.hindsight.client.replay.VideoExporter.exportReplay(
                                        com.ralnobex.hindsight.client.replay.ReplayViewer.current())
                                .getString());
                go(5);
            }
            case 53 -> {
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return;
                }
                try (var files = java.nio.file.Files.list(
                        com.ralnobex.hindsight.client.replay.VideoExporter.folder())) {
                    // Takes the newest .mp4 of any name in the export folder. O_export is logged
                    // even when none was found to copy.
                    Path newest = files.filter(p -> p.toString().endsWith(".mp4"))
                            .max(java.util.Comparator.comparingLong(
                                    p -> p.toFile().lastModified()))
                            .orElse(null);
                    if (newest != null) {
                        java.nio.file.Files.copy(newest,
                                new java.io.File(mc.field_1697, "screenshots/trailer/O_export.mp4")
                                        .toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    log.append("O_export\n");
                } catch (Exception e) {
                    Hindsight.LOGGER.error("Trailer: couldn't copy the export", e);
                }
                go(10);
            }
            case 54 -> {
                var v = com.ralnobex.hindsight.client.replay.ReplayViewer.current();
                // Seeks to 2 seconds before the garden's first post and hides the HUD for P_pov.
                v.seekNow(Math.max(0, gardenAt - 2_000));
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                go(10);
            }
            case 55 -> {
                com.ralnobex.hindsight.client.replay.ReplayViewer v = loadedReplay(mc);
                if (v == null) {
                    return;
                }
                // Stand outside the first side of the garden, facing back towards it.
                double[] spot = gardenSpot(0);
                // The camera sits 3.5 further out along the side's normal than the stand spot, so
                // 6.5 from the side's midline. Its yaw faces back inward: a normal of (0, -1)
                // gives atan2(0, 1) = 0.
                double cx = spot[0] + spot[2] * 3.5, cz = spot[1] + spot[3] * 3.5;
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        cx, -57.8, cz,
                        (float) Math.toDegrees(Math.atan2(spot[2], -spot[3])),
                        22.0f, 0.0f, -1));
                // Unpaused so recording time runs during P_pov, which lasts 135 ticks.
                v.setPaused(false);
                TrailerDirector.startShot("P_pov");
                go(0);
            }
            case 56 -> {
                // At 35 ticks the viewer spectates each player entity named Casey. With several, the
                // last one wins.
                if (shotTicks == 35) {
                    for (var entity : mc.field_1687.method_18112()) {
                        if (entity
                                        instanceof class_745
                                && "Casey".equals(entity.method_5477().getString())) {
                            com.ralnobex.hindsight.client.replay.ReplayViewer.current().spectate(entity);
                        }
                    }
                }
                // P_pov ends at 135 ticks, then 20 ticks pass before the creator shots begin.
                if (shotTicks < 135) {
                    return;
                }
                stopShot();
                go(20);
            }
            case 57 -> {
                // creatorShots is polled every tick until it reports done, then any open viewer is
                // closed and the run finishes.
                if (!creatorShots(mc)) {
                    return;
                }
                var v = com.ralnobex.hindsight.client.replay.ReplayViewer.current();
                if (v != null) {
                    v.close(false);
                }
                finish(mc);
            }
            // Step 99, set by finish, lands here and does nothing.
            default -> {}
        }
    }

    /**
     * The replay-feature shots filmed in the replay viewer at the end of the host sequence:
     * export settings, orbit, framing guides, a photo, the other player's view and the highlight
     * reel.
     *
     * @return whether the shots are done and the run can finish
     */
    private static boolean creatorShots(class_310 mc) {
        // Counts down the pause set by the previous state. Each state that needs the world or a
        // screen to settle sets extraWait.
        if (extraWait > 0) {
            extraWait--;
            return false;
        }
        // States 3, 4, 6 and 12 use this viewer as read here. States 0, 5, 7, 13, 15 and 90
        // replace it with loadedReplay and return early while it is null.
        var v = com.ralnobex.hindsight.client.replay.ReplayViewer.current();
        // Order of states: 0 to 9, then 90, then 10 to 17, then default. State 7 may skip to 9,
        // and state 90 may end the run by returning true.
        switch (extra) {
            case 0 -> {
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                v = loadedReplay(mc);
                if (v == null) {
                    return false;
                }
                v.setPaused(true);
                // Seeks to 28 seconds before the end. Example: a duration of 40000 gives 12000,
                // and anything shorter than 28000 gives 0.
                v.seekNow(Math.max(0, v.duration() - 28_000));
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        0.5, -46, -18, 0, 28, 0, -1));
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                // The four export settings are saved before being changed and restored when
                // Q_settings ends. The size is set again from this array after T_guides.
                settingsBefore = new Object[] {
                            com.ralnobex.hindsight.client.ClientConfig.exportSize,
                            com.ralnobex.hindsight.client.ClientConfig.exportProjection,
                            com.ralnobex.hindsight.client.ClientConfig.exportBackground,
                            com.ralnobex.hindsight.client.ClientConfig.exportMotionBlur
                };
                com.ralnobex.hindsight.client.ClientConfig.exportSize =
                        com.ralnobex.hindsight.client.replay.ExportSettings.Size.FULL_HD;
                TrailerDirector.settingsScreen();
                extra = 1;
                extraWait = 10;
            }
            case 1 -> {
                TrailerDirector.startShot("Q_settings");
                extra = 2;
            }
            case 2 -> {
                int t = shotTicks;
                // Timeline: UHD at 30, VERTICAL at 55, EQUIRECTANGULAR at 80, a GREEN background
                // at 105 and LIGHT motion blur at 130. The shot ends at 170, with FULL_HD showing
                // from the start.
                if (t == 30) {
                    com.ralnobex.hindsight.client.ClientConfig.exportSize =
                            com.ralnobex.hindsight.client.replay.ExportSettings.Size.UHD;
                }
                if (t == 55) {
                    com.ralnobex.hindsight.client.ClientConfig.exportSize =
                            com.ralnobex.hindsight.client.replay.ExportSettings.Size.VERTICAL;
                }
                if (t == 80) {
                    com.ralnobex.hindsight.client.ClientConfig.exportProjection =
                            com.ralnobex.hindsight.client.replay.ExportSettings.Projection
                                    .EQUIRECTANGULAR;
                }
                if (t == 105) {
                    com.ralnobex.hindsight.client.ClientConfig.exportBackground =
                            com.ralnobex.hindsight.client.replay.ExportSettings.Background.GREEN;
                }
                if (t == 130) {
                    com.ralnobex.hindsight.client.ClientConfig.exportMotionBlur =
                            com.ralnobex.hindsight.client.replay.ExportSettings.MotionBlur.LIGHT;
                }
                // Reopen the screen so it shows the changed setting.
                if (t == 30 || t == 55 || t == 80 || t == 105 || t == 130) {
                    TrailerDirector.settingsScreen();
                }
                if (t < 170) {
                    return false;
                }
                stopShot();
                com.ralnobex.hindsight.client.ClientConfig.exportSize =
                        (com.ralnobex.hindsight.client.replay.ExportSettings.Size) settingsBefore[0];
                com.ralnobex.hindsight.client.ClientConfig.exportProjection =
                        (com.ralnobex.hindsight.client.replay.ExportSettings.Projection) settingsBefore[1];
                com.ralnobex.hindsight.client.ClientConfig.exportBackground =
                        (com.ralnobex.hindsight.client.replay.ExportSettings.Background) settingsBefore[2];
                com.ralnobex.hindsight.client.ClientConfig.exportMotionBlur =
                        (com.ralnobex.hindsight.client.replay.ExportSettings.MotionBlur) settingsBefore[3];
                com.ralnobex.hindsight.client.McClient.setScreen(null);
                extra = 3;
                extraWait = 10;
            }
            case 3 -> {
                // Orbit: clear the path and let the editor lay an orbit from the camera.
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                var p = v.path();
                p.time.clear();
                p.camera.clear();
                // Shake is set to 0, and the camera is placed at the same pose as state 0 before
                // the orbit is laid.
                p.shake = 0;
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        0.5, -46, -18, 0, 28, 0, -1));
                v.setPaused(false);
                Hindsight.LOGGER.info(
                        "Trailer orbit: {}",
                        com.ralnobex.hindsight.client.replay.ReplayEditorScreen.orbit(v)
                                .getString());
                v.startPreview(0);
                TrailerDirector.startShot("S_orbit");
                extra = 4;
            }
            case 4 -> {
                // S_orbit runs for 220 ticks, then the preview stops and the run pauses 10 ticks.
                if (shotTicks < 220) {
                    return false;
                }
                stopShot();
                v.stopPreview();
                extra = 5;
                extraWait = 10;
            }
            case 5 -> {
                // A short dolly in the vertical size with the framing guides shown.
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                v = loadedReplay(mc);
                if (v == null) {
                    return false;
                }
                var p = v.path();
                p.time.clear();
                p.camera.clear();
                // A 5-second path from the viewer's current clock. Example: clock 30000 gives keys
                // at recording times 30000 to 35000, moving from (10, -56, -16) to (7, -56.5,
                // -11).
                int start = v.clock();
                p.putTime(0, start);
                p.putTime(5_000, start + 5_000);
                key(p, 0, 10, -56, -16, 0, -57, 0);
                key(p, 5_000, 7, -56.5, -11, 0, -57, 0);
                com.ralnobex.hindsight.client.ClientConfig.framingGuides = true;
                com.ralnobex.hindsight.client.ClientConfig.exportSize =
                        com.ralnobex.hindsight.client.replay.ExportSettings.Size.VERTICAL;
                com.ralnobex.hindsight.client.McClient.setHudHidden(false);
                // The chat setting is read through method_42539().method_41753() before being set
                // to class_1659.field_7536, and state 6 writes it back.
                chatBefore = mc.field_1690.method_42539().method_41753();
                mc.field_1690.method_42539().method_41748(class_1659.field_7536);
                v.startPreview(0);
                TrailerDirector.startShot("T_guides");
                extra = 6;
            }
            case 6 -> {
                if (shotTicks < 100) {
                    return false;
                }
                stopShot();
                v.stopPreview();
                com.ralnobex.hindsight.client.ClientConfig.framingGuides = false;
                mc.field_1690.method_42539().method_41748(chatBefore);
                com.ralnobex.hindsight.client.ClientConfig.exportSize =
                        (com.ralnobex.hindsight.client.replay.ExportSettings.Size) settingsBefore[0];
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                // Pauses 3 seconds after the garden's first post and waits 20 ticks before the
                // photo setup.
                v.seekNow(Math.max(0, gardenAt + 3_000));
                v.setPaused(true);
                extra = 7;
                extraWait = 20;
            }
            case 7 -> {
                // Place the camera in front of Sam for the photo.
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                v = loadedReplay(mc);
                if (v == null) {
                    return false;
                }
                // The last entity of class_745 whose name matches wins, as in host step 56.
                class_1297 sam = null;
                for (var e : mc.field_1687.method_18112()) {
                    if (e instanceof class_745
                            && "Casey".equals(e.method_5477().getString())) {
                        sam = e;
                    }
                }
                // Without an entity named Casey, the photo is skipped; state 9 still runs its
                // copies.
                if (sam == null) {
                    extra = 9;
                    return false;
                }
                // The camera goes 3.2 in front of the entity along its yaw and turns 180° to face
                // it, 0.3 above its method_23318 with pitch 6. Example: yaw 0 gives sin 0 and cos
                // 1, so the camera sits at z + 3.2 with yaw 180.
                double yaw = Math.toRadians(sam.method_36454());
                double cx = sam.method_23317() - Math.sin(yaw) * 3.2;
                double cz = sam.method_23321() + Math.cos(yaw) * 3.2;
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        cx, sam.method_23318() + 0.3, cz, sam.method_36454() + 180, 6, 0, -1));
                extra = 8;
                extraWait = 10;
            }
            case 8 -> {
                com.ralnobex.hindsight.client.ClientConfig.photoSize =
                        com.ralnobex.hindsight.client.replay.PhotoMode.Size.FULL_HD;
                com.ralnobex.hindsight.client.ClientConfig.photoSubject =
                        com.ralnobex.hindsight.client.replay.PhotoMode.Subject.ONE_PLAYER;
                leftAt = System.currentTimeMillis() - 1000;
                Hindsight.LOGGER.info(
                        "Trailer photo: {}",
                        com.ralnobex.hindsight.client.replay.PhotoMode.take("Sam")
                                .getString());
                extra = 9;
                extraWait = 60;
            }
            case 9 -> {
                copyNewest(
                        mc.field_1697.toPath().resolve("hindsight/photos"),
                        "Sam",
                        ".png",
                        new java.io.File(mc.field_1697, "screenshots/trailer/R_photo.png")
                                .toPath());

                com.ralnobex.hindsight.client.ClientConfig.photoSubject =
                        com.ralnobex.hindsight.client.replay.PhotoMode.Subject.EVERYTHING;

                // The guest's newest recording, from the guest game's folder next to this one.
                Path guest = mc.field_1697.toPath().toAbsolutePath().normalize().getParent()
                        .resolve("guest").resolve("hindsight").resolve("replays");
                copyNewest(
                        guest, "",
                        ".hsr",
                        SessionRecorder.folder().resolve("Sam's session.hsr"));

                // Jumps to 90, which sets up the other-views screen, and then on to 10.
                extra = 90;
            }
            case 10 -> {
                TrailerDirector.startShot("U_views");
                extra = 11;
            }
            case 11 -> {
                if (shotTicks < 70) {
                    return false;
                }
                stopShot();
                com.ralnobex.hindsight.client.McClient.setScreen(null);
                extra = 12;
                extraWait = 10;
            }
            case 12 -> {
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                Hindsight.LOGGER.info(
                        "Trailer views: {}",
                        com.ralnobex.hindsight.client.replay.SyncedViews.watch(v, samsView)
                                .getString());
                extra = 13;
                extraWait = 40;
            }
            case 90 -> {
                v = loadedReplay(mc);
                if (v == null) {
                    return false;
                }
                // Seeks to 9 seconds after the garden's first post. The last view whose who()
                // matches is used.
                v.seekNow(Math.max(0, gardenAt + 9_000));
                samsView = null;
                for (com.ralnobex.hindsight.client.replay.SyncedViews.View view :
                        com.ralnobex.hindsight.client.replay.SyncedViews.find(v)) {
                    if ("Casey".equals(view.who())) {
                        samsView = view;
                    }
                }
                if (samsView == null) {
                    Hindsight.LOGGER.warn("Trailer: Sam's recording isn't there; no other-views shot");
                    // Returning true makes host step 57 close the viewer and finish, skipping the
                    // remaining shots.
                    return true;
                }
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        -14, -54, -16, -35, 18, 0, -1));
                com.ralnobex.hindsight.client.McClient.setScreen(
                        new com.ralnobex.hindsight.client.replay.SyncedViewsScreen(
                                null, v));
                extra = 10;
                extraWait = 10;
            }
            case 13 -> {
                v = loadedReplay(mc);
                // Waits until method_1560() no longer returns field_1724 before filming U_sam for
                // 110 ticks.
                if (v == null || mc.method_1560() == mc.field_1724) {
                    return false;
                }
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                v.setPaused(false);
                TrailerDirector.startShot("U_sam");
                extra = 14;
            }
            case 14 -> {
                if (shotTicks < 110) {
                    return false;
                }
                stopShot();
                extra = 15;
                extraWait = 10;
            }
            case 15 -> {
                v = loadedReplay(mc);
                if (v == null || com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                // Switches the view back to field_1724 if needed before the highlight reel screen
                // opens.
                if (mc.method_1560() != mc.field_1724) {
                    v.spectate(mc.field_1724);
                }
                v.placeCamera(new com.ralnobex.hindsight.core.replay.CameraPath.Pose(
                        0.5, -51, -22, 0, 22, 0, -1));
                com.ralnobex.hindsight.client.McClient.setScreen(
                        new com.ralnobex.hindsight.client.replay.HighlightReelScreen(
                                null, v));
                extra = 16;
                extraWait = 10;
            }
            case 16 -> {
                TrailerDirector.startShot("V_highlights");
                extra = 17;
            }
            case 17 -> {
                if (shotTicks < 80) {
                    return false;
                }
                stopShot();
                com.ralnobex.hindsight.client.McClient.setScreen(null);
                extra = 18;
            }
            default -> {
                // State 18, and any state without a case, reports done once no export is still
                // running.
                return !com.ralnobex.hindsight.client.replay.VideoExporter.active();
            }
        }
        // Every handled state returns false, so step 57 keeps polling until the default state
        // reports done.
        return false;
    }

    /** Chat visibility to restore after the framing-guides shot. */
    private static class_1659 chatBefore =
            class_1659.field_7538;

    private static int extra;
    private static int extraWait;
    /** Sam's recording as found by the synced views, for the other-views shot. */
    private static com.ralnobex.hindsight.client.replay.SyncedViews.View samsView;
    /** The export settings before the settings shot changed them. */
    private static Object[] settingsBefore;

    /** Opens the export settings screen over the replay. */
    private static void settingsScreen() {
        // Builds a new screen with a null parent and a callback that does nothing. Step 2 rebuilds
        // it so it shows the current ClientConfig values.
        com.ralnobex.hindsight.client.McClient.setScreen(
                new com.ralnobex.hindsight.client.replay.ExportSettingsScreen(null, () -> {}));
    }

    /**
     * Copies the newest regular file in {@code folder} whose name has the given prefix and
     * extension to {@code to}; only logs a warning when there is none or the copy fails.
     */
    private static void copyNewest(Path folder, String prefix, String ext, Path to) {
        // Lists only the folder's direct entries and matches prefix and extension on the file
        // name. An empty prefix matches any name. A missing folder makes Files.list throw, which
        // ends in the warning below.
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(folder)) {
            Path newest = files.filter(p -> p.getFileName().toString().startsWith(prefix)
                            && p.getFileName().toString().endsWith(ext)
                            && java.nio.file.Files.isRegularFile(p))
                    .max(java.util.Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .orElse(null);
            if (newest != null) {
                java.nio.file.Files.copy(
                        newest, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                Hindsight.LOGGER.warn("Trailer: nothing in {} to copy to {}", folder, to.getFileName());
            }
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Trailer: couldn't copy to {}", to.getFileName(), e);
        }
    }

    private static boolean towerSeen;

    /**
     * Notes the recording time at which the build starts, the garden's first post appears and
     * the tower, once seen, is gone.
     */
    private static void noteMoments(class_310 mc) {
        // Each moment is set only once, through its < 0 guard, and is read from the active
        // recorder's time on the tick it is first seen.
        SessionRecorder rec = SessionRecorder.active();
        if (rec == null || mc.field_1687 == null) {
            return;
        }
        if (buildAt < 0 && !mc.field_1687.method_8320(new class_2338(0, -60, -3)).method_26215()) {
            buildAt = rec.time();
        }
        if (gardenAt < 0 && !mc.field_1687.method_8320(TrailerStage.GARDEN.get(0)).method_26215()) {
            gardenAt = rec.time();
        }
        // explodeAt is set on the first tick the block at (40, -59, -2) reads as method_26215
        // after having been seen otherwise. If it was never seen otherwise, explodeAt stays -1.
        boolean tower = !mc.field_1687.method_8320(new class_2338(40, -59, -2)).method_26215();
        if (tower) {
            towerSeen = true;
        } else if (towerSeen && explodeAt < 0) {
            explodeAt = rec.time();
        }
    }

    /** One camera keyframe: a position and the yaw/pitch that look at a target. */
    private static void key(
            com.ralnobex.hindsight.core.replay.CameraPath path,
            long video,
            double x,
            double y,
            double z,
            double tx,
            double ty,
            double tz) {
        // Yaw 0 looks toward +z and pitch is positive when the target is lower. Example: from (52,
        // -55, -14) to (40, -57, 0), dx = -12 and dz = 14, so yaw = atan2(12, 14) ≈ 40.6°, and
        // pitch = -atan2(-2, 18.44) ≈ 6.2°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(tx - x), tz - z));
        float pitch = (float) -Math.toDegrees(Math.atan2(ty - y, Math.hypot(tx - x, tz - z)));
        path.putCamera(video, x, y, z, yaw, pitch);
    }

    /**
     * The open replay viewer once it has loaded, isn't seeking and has no screen other than the
     * editor over it; otherwise null, finishing the run after a long wait.
     */
    private static com.ralnobex.hindsight.client.replay.ReplayViewer loadedReplay(
            class_310 mc) {
        com.ralnobex.hindsight.client.replay.ReplayViewer v =
                com.ralnobex.hindsight.client.replay.ReplayViewer.current();
        // Having the editor open still counts as ready, but any other screen blocks. Each blocked
        // call adds to the shared timeout.
        if (v == null
                || v.loading()
                || v.seeking()
                || (com.ralnobex.hindsight.client.McClient.screen() != null
                        && !(com.ralnobex.hindsight.client.McClient.screen()
                                instanceof com.ralnobex.hindsight.client.replay.ReplayEditorScreen))) {
            if (++timeout > 2400) {
                finish(mc);
            }
            return null;
        }
        timeout = 0;
        return v;
    }

    /**
     * Advances the step at once, so the next step polls for the setup screen on the following
     * tick.
     */
    private static void openTimelapse() {
        HindsightClient.requestTimelapse();
        go(0);
    }

    // ---------- the change-map / rollback shots ----------

    private static int live;
    /**
     * liveShots' pause before its next state and its per-wait failure counter, which is reset at
     * each state that starts a new wait.
     */
    private static int liveWait;
    private static int liveTimeout;

    /** Walks the guest round the garden ring, placing its posts one side after another. */
    private static void buildGarden(class_310 mc) {
        // Called every tick from guest step 0 while the build runs. The first call only sets
        // things up and queues the walk to side 0.
        class_746 guest = mc.field_1724;
        java.util.List<java.util.List<class_2338>> sides = gardenSides();
        if (gardenSide < 0) {
            // Puts 64 of class_1802.field_8792 in slot 0, selects slot 0 through field_7545, and
            // passes the stack to method_2909 with 36.
            class_1799 fence =
                    new class_1799(class_1802.field_8792, 64);
            guest.method_31548().field_7545 = 0;
            guest.method_31548().method_5447(0, fence);
            mc.field_1761.method_2909(fence, 36);
            // The walk starts from the player's current position and angles, so the first motion
            // continues from there without a jump.
            walkX = guest.method_23317();
            walkZ = guest.method_23321();
            walkYaw = guest.method_36454();
            walkPitch = guest.method_36455();
            gardenSide = 0;
            gardenPost = 0;
            gardenPhase = 0;
            double[] spot = gardenSpot(0);
            walkPath.add(new double[] {spot[0], spot[1]});
            return;
        }
        // Once every side is placed, nothing more happens and the player stays at its last pose.
        if (gardenSide >= sides.size()) {
            return;
        }
        java.util.List<class_2338> side = sides.get(gardenSide);
        class_2338 first = side.get(0);
        class_2338 last = side.get(side.size() - 1);
        // Yaw and pitch chase their targets so neither jumps.
        double wantYaw = walkYaw;
        double wantPitch = 8;
        switch (gardenPhase) {
            case 0 -> { // walking to the next waypoint
                double[] to = walkPath.peek();
                double dx = to[0] - walkX, dz = to[1] - walkZ;
                double d = Math.hypot(dx, dz);
                // 0.13 blocks per tick. Example: a waypoint 3.9 away takes 30 ticks, and the last
                // step snaps onto it once it is within one pace.
                double pace = 0.13;
                if (d <= pace) {
                    walkX = to[0];
                    walkZ = to[1];
                    walkPath.poll();
                    if (walkPath.isEmpty()) {
                        gardenPhase = 1;
                    }
                } else {
                    walkX += dx / d * pace;
                    walkZ += dz / d * pace;
                    wantYaw = yawTo(dx, dz);
                }
                // The final approach turns to face the side's first post.
                if (walkPath.size() == 1 && d < 1.5) {
                    wantYaw = yawTo(first);
                }
            }
            case 1 -> { // settle on the first post
                wantYaw = yawTo(first);
                wantPitch = pitchTo(first);
                // The phase moves on only once the yaw, after easing, is within 1.5° of the first
                // post as reduced by method_15338.
                if (Math.abs(class_3532.method_15338(wantYaw - walkYaw)) < 1.5) {
                    gardenPhase = 2;
                    // sweepTo is walkYaw plus the method_15338 of the difference, so it stays on
                    // walkYaw's own numeric scale rather than yawTo's.
                    sweepTo = walkYaw + class_3532.method_15338(yawTo(last) - walkYaw);
                    sweepSpeed = 0;
                }
            }
            default -> { // sweeping along the side, placing each post as the view passes it
                // Speed rises by 0.08 per tick to a cap of 1.2, reached on the 15th tick. The yaw
                // snaps onto sweepTo when it is within one step.
                double dir = Math.signum(sweepTo - walkYaw);
                sweepSpeed = Math.min(1.2, sweepSpeed + 0.08);
                walkYaw = Math.abs(sweepTo - walkYaw) <= sweepSpeed ? sweepTo : walkYaw + dir * sweepSpeed;
                wantYaw = walkYaw;
                // The index is clamped, so after the last post the pitch keeps aiming at that
                // post.
                class_2338 post = side.get(Math.min(gardenPost, side.size() - 1));
                wantPitch = pitchTo(post);
                gardenTicks++;
                // A post is placed when posts remain, at least 6 ticks have passed, and the view
                // has reached within 0.5° of the post or passed it in the sweep's direction, or
                // there is no direction to sweep.
                if (gardenPost < side.size()
                        && gardenTicks >= 6
                        && (dir == 0
                                || class_3532.method_15338(yawTo(post) - walkYaw) * dir <= 0.5)) {
                    gardenTicks = 0;
                    // Any non-empty block at the post is broken through method_2899 first. The
                    // place call then aims at the block below, at a point 0.5 above its
                    // method_24953 position, on face field_11036.
                    class_2338 below = post.method_10074();
                    // Clear whatever is there, then place on top of the block below.
                    if (!mc.field_1687.method_8320(post).method_26215()) {
                        mc.field_1761.method_2899(post);
                    }
                    mc.field_1761.method_2896(
                            guest,
                            class_1268.field_5808,
                            new class_3965(
                                    class_243.method_24953(below).method_1031(0.0, 0.5, 0.0),
                                    class_2350.field_11036,
                                    below,
                                    false));
                    // Calls method_6104 with the same hand after each placement.
                    guest.method_6104(class_1268.field_5808);
                    gardenPost++;
                }
                // A side ends only when all its posts are placed and the sweep has reached
                // sweepTo. The walk then goes round the outside corner to the next side's stand
                // spot. After the last side nothing is queued, and the check above stops further
                // work.
                if (gardenPost >= side.size() && walkYaw == sweepTo) {
                    gardenSide++;
                    gardenPost = 0;
                    gardenPhase = 0;
                    // Round the corner to the next side's stand spot.
                    if (gardenSide < sides.size()) {
                        walkPath.add(gardenCorner(gardenSide - 1));
                        double[] spot = gardenSpot(gardenSide);
                        walkPath.add(new double[] {spot[0], spot[1]});
                    }
                }
            }
        }
        // During the sweep, yaw is driven by the sweep itself. Otherwise it closes 15% of the gap
        // per tick, capped at 4°. Example: a 10° gap moves 1.5°, and a 40° gap moves 4°.
        if (gardenPhase != 2) {
            walkYaw += Math.max(-4, Math.min(4, class_3532.method_15338(wantYaw - walkYaw) * 0.15));
        }
        // Pitch closes 15% of its gap per tick, capped at 1.5°. Example: from 8 toward 20 it moves
        // 1.5 on the first tick.
        walkPitch += Math.max(-1.5, Math.min(1.5, (wantPitch - walkPitch) * 0.15));
        // Set the player's position and rotation directly every tick.
        guest.method_5814(walkX, -60, walkZ);
        guest.method_18799(class_243.field_1353);
        guest.method_24830(true);
        guest.method_36456((float) walkYaw);
        guest.method_5847((float) walkYaw);
        guest.method_5636((float) walkYaw);
        guest.method_36457((float) walkPitch);
    }

    /** The yaw that points the player at horizontal offsets (east = +x, south = +z). */
    private static double yawTo(double dx, double dz) {
        // Yaw 0 faces +z, a target toward +x gives -90, and one toward -x gives +90.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** The yaw that points the player at a post's centre. */
    private static double yawTo(class_2338 post) {
        return yawTo(post.method_10263() + 0.5 - walkX, post.method_10260() + 0.5 - walkZ);
    }

    /**
     * Pitch toward a post's centre with a fixed vertical drop of 1.12. Example: at a horizontal
     * distance of 1.12 the pitch is 45°, and further away it flattens.
     */
    private static double pitchTo(class_2338 post) {
        return Math.toDegrees(Math.atan2(1.12, Math.hypot(post.method_10263() + 0.5 - walkX, post.method_10260() + 0.5 - walkZ)));
    }

    /** The garden ring's cells grouped into straight sides, in order. */
    private static java.util.List<java.util.List<class_2338>> gardenSides() {
        // Follows GARDEN's order. A side's first two cells fix its direction, and a later cell
        // that leaves that line starts a new side. Example: (0,0), (1,0), (2,0), (2,1) gives
        // [(0,0), (1,0), (2,0)] and then [(2,1), ...], so the corner cell stays with the first
        // side.
        java.util.List<java.util.List<class_2338>> sides = new java.util.ArrayList<>();
        java.util.List<class_2338> side = null;
        for (class_2338 p : TrailerStage.GARDEN) {
            if (side != null && side.size() >= 2) {
                class_2338 a = side.get(0), b = side.get(1);
                boolean along = a.method_10260() == b.method_10260() ? p.method_10260() == a.method_10260() : p.method_10263() == a.method_10263();
                if (!along) {
                    side = null;
                }
            }
            if (side == null) {
                side = new java.util.ArrayList<>();
                sides.add(side);
            }
            side.add(p);
        }
        return sides;
    }

    /** The ring's centre, the mean of its cells. */
    private static double[] gardenCentre() {
        // The mean of the cell centres, each cell counted at +0.5 on both axes.
        double x = 0, z = 0;
        for (class_2338 p : TrailerStage.GARDEN) {
            x += p.method_10263() + 0.5;
            z += p.method_10260() + 0.5;
        }
        return new double[] {x / TrailerStage.GARDEN.size(), z / TrailerStage.GARDEN.size()};
    }

    /** The outside stand spot of a side (x,z) and its outward normal (nx,nz). */
    static double[] gardenSpot(int i) {
        // Package-visible. It takes the midpoint of the side's end cells and moves it 3 blocks
        // outward, away from the ring's centre, across the side. Example: a side from x 0 to 4 at
        // z 0 with centre z 2.5 gives the spot (2.5, -2.5) and normal (0, -1).
        java.util.List<class_2338> side = gardenSides().get(i);
        class_2338 a = side.get(0), b = side.get(side.size() - 1);
        double mx = (a.method_10263() + b.method_10263()) / 2.0 + 0.5, mz = (a.method_10260() + b.method_10260()) / 2.0 + 0.5;
        double[] c = gardenCentre();
        double nx = a.method_10260() == b.method_10260() ? 0 : Math.signum(mx - c[0]);
        double nz = a.method_10260() == b.method_10260() ? Math.signum(mz - c[1]) : 0;
        return new double[] {mx + nx * 3, mz + nz * 3, nx, nz};
    }

    /** The point to walk to between two sides: outside their corner. */
    private static double[] gardenCorner(int i) {
        // Needs a side i + 1; buildGarden calls it only while another side remains. It takes the
        // cell where the two sides meet and moves it 3.2 out along the line from the ring's
        // centre.
        java.util.List<java.util.List<class_2338>> sides = gardenSides();
        java.util.List<class_2338> s1 = sides.get(i), s2 = sides.get(i + 1);
        boolean alongX = s1.get(0).method_10260() == s1.get(s1.size() - 1).method_10260();
        double x = (alongX ? s2.get(0).method_10263() : s1.get(0).method_10263()) + 0.5;
        double z = (alongX ? s1.get(0).method_10260() : s2.get(0).method_10260()) + 0.5;
        double[] c = gardenCentre();
        double dx = x - c[0], dz = z - c[1];
        double d = Math.hypot(dx, dz);
        return new double[] {x + dx / d * 3.2, z + dz / d * 3.2};
    }

    /**
     * Clamps t to [0, 1] and eases it: 0.25 gives 0.15625, 0.5 gives 0.5, 0.75 gives 0.84375.
     */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * The change-map, rollback, build card and GIF shots, driven by host step 40. It returns true
     * only from its default state. Failed waits skip ahead: a missing map jumps to 3, a missing
     * preview to 9, and a timelapse that never opens or plays to 16.
     */
    private static boolean liveShots(class_310 mc) {
        if (liveWait > 0) {
            liveWait--;
            return false;
        }
        var pb = ClientPlayback.active();
        switch (live) {
            case 0 -> {
                // Ends K_commands, which host step 37 started, before the map opens.
                stopShot();
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                command(mc, "hindsight map 1");
                live = 1;
                liveWait = 20;
                liveTimeout = 0;
            }
            case 1 -> {
                if (!(com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.ChangeMapScreen)) {
                    if (++liveTimeout > 200) {
                        Hindsight.LOGGER.warn("Trailer: the change map never opened");
                        live = 3;
                    }
                    return false;
                }
                // V_map films the change map for 100 ticks.
                TrailerDirector.startShot("V_map");
                live = 2;
            }
            case 2 -> {
                if (shotTicks < 100) {
                    return false;
                }
                stopShot();
                com.ralnobex.hindsight.client.McClient.setScreen(null);
                live = 3;
                liveWait = 10;
            }
            case 3 -> {
                // Moves to the same spot as host step 19, then runs the rollback and its preview
                // with 40-tick gaps.
                command(mc, "tp @s 40.5 -60 -19.5 0 2");
                live = 4;
                liveWait = 40;
            }
            case 4 -> {
                command(mc, "hindsight rollback Robin 1 24");
                live = 5;
                liveWait = 40;
            }
            case 5 -> {
                command(mc, "hindsight rollback preview");
                live = 6;
                liveTimeout = 0;
            }
            case 6 -> {
                if (pb == null) {
                    if (++liveTimeout > 200) {
                        Hindsight.LOGGER.warn("Trailer: the rollback preview never started");
                        live = 9;
                    }
                    return false;
                }
                // A 6-second restarted preview zoomed to 0.85 is filmed as V_rollback.
                pb.setLength(6);
                pb.restart();
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                pb.camera.zoom(0.85);
                TrailerDirector.startShot("V_rollback");
                live = 7;
            }
            case 7 -> {
                // The rollback is confirmed once the preview stops playing, the playback is gone
                // or 200 ticks pass. The same shot keeps filming until 300 ticks.
                if (pb != null && pb.playing() && shotTicks < 200) {
                    return false;
                }
                command(mc, "hindsight rollback confirm");
                live = 8;
            }
            case 8 -> {
                if (shotTicks < 300) {
                    return false;
                }
                stopShot();
                // ClientPlayback.active() is read again, so whatever playback is active now is
                // stopped.
                if (ClientPlayback.active() != null) {
                    ClientPlayback.active().stop();
                }
                live = 9;
                liveWait = 20;
            }
            case 9 -> {
                // Moves to the same spot as host step 30 and opens a timelapse there for the build
                // card and GIF.
                command(mc, "tp @s 0.5 -60 -26.5 0 -4");
                live = 10;
                liveWait = 40;
            }
            case 10 -> {
                HindsightClient.requestTimelapse();
                live = 11;
                liveTimeout = 0;
            }
            case 11 -> {
                if (com.ralnobex.hindsight.client.McClient.screen()
                        instanceof com.ralnobex.hindsight.client.ui.SetupScreen screen) {
                    screen.start();
                    live = 12;
                    liveTimeout = 0;
                    break;
                }
                if (++liveTimeout > 200) {
                    live = 16;
                }
                return false;
            }
            case 12 -> {
                if (pb == null) {
                    if (++liveTimeout > 200) {
                        live = 16;
                    }
                    return false;
                }
                com.ralnobex.hindsight.client.ui.PlaybackScreen.forceControls = false;
                // Cleared first so the next saved card can be told apart.
                com.ralnobex.hindsight.client.ui.BuildCard.lastSaved = null;
                // BuildCard.lastSaved was cleared just before this, so state 13 waits for the card
                // made by this call.
                Hindsight.LOGGER.info("Trailer card: {}", pb.makeCard().getString());
                live = 13;
                liveTimeout = 0;
            }
            case 13 -> {
                java.nio.file.Path card = com.ralnobex.hindsight.client.ui.BuildCard.lastSaved;
                if (card == null) {
                    // Waits as long as BuildCard is active. Otherwise it counts up to 600 ticks
                    // before giving up and moving on without a card.
                    if (com.ralnobex.hindsight.client.ui.BuildCard.active()
                            || ++liveTimeout < 600) {
                        return false;
                    }
                    Hindsight.LOGGER.warn("Trailer: no build card was saved");
                    live = 14;
                    return false;
                }
                try {
                    java.nio.file.Files.copy(
                            card,
                            new java.io.File(mc.field_1697, "screenshots/trailer/V_card.png")
                                    .toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    log.append("V_card\n");
                } catch (Exception e) {
                    Hindsight.LOGGER.error("Trailer: couldn't copy the build card", e);
                }
                live = 14;
                liveWait = 10;
            }
            case 14 -> {
                if (com.ralnobex.hindsight.client.ui.BuildCard.active()
                        || com.ralnobex.hindsight.client.replay.VideoExporter.active()
                        || pb == null) {
                    return false;
                }
                // The callback is set before makeGif so the resulting file is copied to V_gif.gif
                // and logged.
                com.ralnobex.hindsight.client.replay.VideoExporter.afterExport = file -> {
                    try {
                        java.nio.file.Files.copy(
                                file,
                                new java.io.File(mc.field_1697, "screenshots/trailer/V_gif.gif")
                                        .toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        log.append("V_gif\n");
                    } catch (Exception e) {
                        Hindsight.LOGGER.error("Trailer: couldn't copy the GIF", e);
                    }
                };
                // State 15 then waits for that export before stopping the playback.
                Hindsight.LOGGER.info("Trailer gif: {}", pb.makeGif().getString());
                live = 15;
            }
            case 15 -> {
                if (com.ralnobex.hindsight.client.replay.VideoExporter.active()) {
                    return false;
                }
                if (pb != null) {
                    pb.stop();
                }
                live = 16;
                liveWait = 20;
            }
            default -> { // done: restore the HUD and hand back to the main sequence
                com.ralnobex.hindsight.client.McClient.setHudHidden(false);
                return true;
            }
        }
        return false;
    }

    // ---------- the guest's side ----------

    private static void guest(class_310 mc) {
        // Guest sequence: build the garden while the stage is being set up, film a playback whose
        // host flag is false, leave the world, wait for the recorder to finish, and end.
        var pb = ClientPlayback.active();
        switch (step) {
            case 0 -> {
                if (!stageReady(mc)) {
                    // Once the build has started, the guest builds the garden.
                    if (mc.field_1724 != null
                            && mc.field_1687 != null
                            && !mc.field_1687.method_8320(new class_2338(0, -60, -3))
                                    .method_26215()) {
                        // Runs every tick until the stage is ready, using the same block at (0,
                        // -60, -3) that noteMoments uses for the build start.
                        buildGarden(mc);
                    }
                    return;
                }
                // Same live-shot export settings as host step 0, with the HUD hidden.
                com.ralnobex.hindsight.client.McClient.setHudHidden(true);
                com.ralnobex.hindsight.client.ClientConfig.placeEffects = false;
                com.ralnobex.hindsight.client.ClientConfig.exportFps = 30;
                VideoExporter.paceToRealTime = true;
                go(0);
            }
            case 1 -> {
                // Wait for a playback the host started.
                if (pb == null || pb.host) {
                    return;
                }
                // Steady camera off and zoomed to 0.8, then 10 ticks before H_together.
                CameraController.steady = false;
                pb.camera.zoom(0.8);
                go(10);
            }
            case 2 -> {
                startShot("H_together");
                go(0);
            }
            case 3 -> {
                // H_together ends at 150 ticks, or earlier if the playback goes away.
                if (pb != null && shotTicks < 150) {
                    return;
                }
                stopShot();
                go(0);
            }
            case 4 -> {
                // Waits for the playback to end, but for no more than 1200 ticks, then 40 more.
                if (pb != null && ++timeout < 1200) {
                    return;
                }
                go(40);
            }
            case 5 -> {
                // The same leave-world pair of calls as host step 41. timeout is reset for step
                // 6's wait.
                mc.method_1562().method_48296().method_10747(class_2561.method_43470("Trailer"));
                mc.method_18096(new class_442(), false);
                timeout = 0;
                go(40);
            }
            case 6 -> {
                // Wait for the session recorder to finish.
                if (SessionRecorder.active() != null && ++timeout < 1200) {
                    return;
                }
                // 200 more ticks after the recorder is gone or after 1200 ticks, then finish.
                go(200);
            }
            case 7 -> {
                finish(mc);
            }
            default -> {}
        }
    }

    /**
     * Advances one step and sets the pause before it runs. go(0) runs the next step on the very
     * next tick.
     */
    private static void go(int delayTicks) {
        step++;
        wait = delayTicks;
    }

    /**
     * Only queues the shot, and tick starts it once no export is running. Calling it again before
     * then replaces the queued name.
     */
    private static void startShot(String name) {
        new java.io.File(class_310.method_1551().field_1697, "screenshots/trailer").mkdirs();
        pendingShot = name; // started by the next tick
        shotTicks = 0;
    }

    /**
     * Logs and cancels only a shot that is filming. A queued shot that never started is dropped
     * without a log line.
     */
    private static void stopShot() {
        if (shot != null) {
            log.append(shot).append(' ').append(shotTicks).append('\n');
            VideoExporter.cancel();
        }
        shot = null;
        pendingShot = null;
    }

    /**
     * Stops any running shot, writes the log to screenshots/trailer/shots.txt (a write failure is
     * only warned), then parks the sequence and calls method_1592.
     */
    private static void finish(class_310 mc) {
        if (shot != null) stopShot();
        try {
            java.nio.file.Files.writeString(
                new java.io.File(mc.field_1697, "screenshots/trailer/shots.txt").toPath(),
                log.toString());
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Could not write shot list", e);
        }
        // 99 matches no case in host or guest, so any later tick does nothing.
        step = 99;
        mc.method_1592();
    }
}
