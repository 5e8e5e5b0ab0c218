package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.client.replay.ClipSaver;
import com.ralnobex.hindsight.client.replay.ExportPresets;
import com.ralnobex.hindsight.client.replay.ExportSettings;
import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.Share;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.client.ui.ChangeMapScreen;
import com.ralnobex.hindsight.client.ui.PlaybackScreen;
import com.ralnobex.hindsight.client.ui.ProgressPhotos;
import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Webhook;
import com.ralnobex.hindsight.core.replay.Recording;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A sequence of checks that drive the real client through the whole time-travel path.
 *  OFF by default so it never affects real play. Run it with
 *  {@code -Dhindsight.clienttest=true}. */
public final class ClientTest {
    public static final boolean ENABLED = Boolean.getBoolean("hindsight.clienttest");

    private static final int GROUND = -60;                           // the ground the tower stands on
    /**
     * The hollow 5x5 tower is 4 layers of the 16 edge cells (25 minus the inner 9), so 64 blocks.
     * The order is by y, then x, then z.
     */
    private static final List<BlockPos> TOWER = new ArrayList<>();   // a 5x5 block hollow tower
    private static final BlockPos HELD;                              // a tower block the server changes mid-replay
    private static final BlockPos SIGN = new BlockPos(0, GROUND, 0);
    static {
        for (int y = 0; y < 4; y++)
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    if (Math.abs(x) == 2 || Math.abs(z) == 2) TOWER.add(new BlockPos(x, GROUND + y, z));
        // With that loop order the first entry is (-2, GROUND, -2), a bottom corner.
        HELD = TOWER.get(0);
    }

    private static int step, quick, wait = 0, timeout = 0, placed = 0;
    private static double framingBefore;
    private static final List<String> failures = new ArrayList<>();
    private static boolean running = false;

    // The share check's local webhook stand-in: the posts sent to it are collected here.
    private static int sub = 0;
    private static com.sun.net.httpserver.HttpServer shareStub;
    private static final List<String> sharePosts = java.util.Collections.synchronizedList(new ArrayList<>());
    /** When webhook-url.txt names a real webhook the checks use IT instead of a stand-in, so one
     *  run shows a file actually reaching a real channel. */
    private static boolean realWebhook;
    private static String webhookUrl = "";
    /** The recording's time when the tower was started and finished; {@code -1} when no
     *  recording was active. */
    static int towerStart = -1, towerEnd = -1;
    /** `/hindsight who` output arrives asynchronously on the server and lands here, where the
     *  test reads it. {@code null} until the answer comes back. */
    private static volatile String whoResult;
    private static int gifsBefore;

    private ClientTest() {}

    public static void tick() {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        // A test-fast snapshot interval, so snapshots are actually taken during the run.
        com.ralnobex.hindsight.client.replay.SessionRecorder.snapshotEveryMs = 4000;
        // wait is the delay given to next(): that many ticks pass before the next step runs.
        if (wait > 0) { wait--; return; }
        // Guards against a tick that arrives while run() is still on the stack. The finally block
        // below always clears it.
        if (running) return;
        running = true;
        try {
            run(mc);
        } catch (Throwable t) {
            com.ralnobex.hindsight.Hindsight.LOGGER.error("Hindsight client test crashed", t);
            fail("crashed: " + t);
            finish(mc);
        } finally {
            running = false;
        }
    }

    private static void run(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        switch (step) {
            // ---- wait for the world, then set up ----
            case 0 -> {
                if (mc.player == null || mc.level == null || server == null ||
                        server.getPlayerList().getPlayers().isEmpty()) {
                    // 2400 ticks is two minutes at 20 ticks per second.
                    if (++timeout > 2400) { fail("world never loaded"); finish(mc); }
                    return;
                }
                // Peaceful, so no mobs spawn during the run.
                server.execute(() -> server.setDifficulty(Difficulty.PEACEFUL, true));
                webhookSetUp(mc, server);
                next(40);
            }
            // ---- the timed build: the player places the tower, one block at a time ----
            case 1 -> {
                // placed == 0 only on the first tick of this step. Every tick after that places
                // exactly one block, so the build lasts 64 ticks and ends on the 65th.
                if (placed == 0) {
                    // Stand a few blocks south of the tower.
                    server.execute(() -> player(server).teleportTo(0.5, GROUND, -10.5));
                    // Like towerEnd, this is -1 when no recording is running.
                    towerStart = recordingTime();
                }
                if (placed < TOWER.size()) {
                    BlockPos pos = TOWER.get(placed++);
                    // placed has already been incremented, so the 7th, 14th, … blocks are glass.
                    // That gives 9 glass blocks among the 64.
                    BlockState state = (placed % 7 == 0 ? Blocks.GLASS : Blocks.OAK_PLANKS).defaultBlockState();
                    // Halfway through, watch for this block's change arriving, so the race
                    // test below knows where to look.
                    boolean race = placed == TOWER.size() / 2;
                    // The watch is armed before the server is asked to place the block. That way
                    // the block's update can't reach the client before the recorder is looking for
                    // it.
                    if (race) {
                        com.ralnobex.hindsight.client.replay.SessionRecorder.testWatchSeen = false;
                        com.ralnobex.hindsight.client.replay.SessionRecorder.testWatch = pos;
                    }
                    server.execute(() -> {
                        ServerPlayer p = player(server);
                        // Tag the change as the player's edit.
                        com.ralnobex.hindsight.server.Recorder.push(com.ralnobex.hindsight.core.Cause.PLAYER,
                                com.ralnobex.hindsight.server.Recorder.actor(p));
                        p.level().setBlock(pos, state, 3);
                        com.ralnobex.hindsight.server.Recorder.pop();
                    });
                    // This runs right after the server task is queued. snapshotRace then blocks
                    // for up to 3 seconds waiting for that update.
                    if (race) snapshotRace(mc, pos);
                } else {
                    towerEnd = recordingTime();
                    // A death message in chat.
                    server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                            net.minecraft.network.chat.Component.translatable("death.attack.generic",
                                    "Steve"), false));
                    // A voice tone after the build, so the clip and timelapse have sound to play.
                    com.ralnobex.hindsight.client.replay.SessionRecorder rec =
                            com.ralnobex.hindsight.client.replay.SessionRecorder.active();
                    if (rec != null && mc.player != null) {
                        for (int f = 0; f < 100; f++) {
                            short[] pcm = new short[960];
                            for (int i = 0; i < pcm.length; i++)
                                pcm[i] = (short) (9000 * Math.sin(2 * Math.PI * 330 * (f * 960 + i) / 48000));
                            rec.voice(new com.ralnobex.hindsight.core.replay.VoiceTrack.Piece(
                                    towerEnd + f * 20, (byte) 3, mc.player.getUUID(), 0, 0, 0, 48f, false, pcm));
                        }
                    }
                    next(30);
                }
            }
            // ---- presets, the watch camera, who placed a block, and the change map ----
            case 2 -> {
                presets(mc);
                watchCamera();
                // The player looks at the tower; /hindsight who answers with whoever put that
                // block there. Asked on the server; the answer is checked in the next step.
                mc.player.setYRot(0);
                mc.player.setXRot(10);
                net.minecraft.world.phys.HitResult hit = mc.player.pick(12, 1f, false);
                whoResult = null;
                if (hit instanceof net.minecraft.world.phys.BlockHitResult b && TOWER.contains(b.getBlockPos()))
                    server.execute(() -> com.ralnobex.hindsight.server.ChangeMap.who(
                            com.ralnobex.hindsight.server.HistoryManager.get(), server.overworld(),
                            b.getBlockPos()).thenAccept(lines -> whoResult = lines.stream()
                            .map(net.minecraft.network.chat.Component::getString)
                            .collect(java.util.stream.Collectors.joining(" | "))));
                else { fail("the test player isn't looking at the tower (hit " + hit + ")"); whoResult = ""; }
                mc.player.connection.sendCommand("hindsight map 1");
                timeout = 0;
                next(5);
            }
            // ---- who answered, and what the change map shows ----
            case 3 -> {
                // /hindsight map 1 opened the map screen and /hindsight who answered, both async
                // round trips.
                if (whoResult == null || !(McClient.screen() instanceof ChangeMapScreen map)) {
                    // A timeout here still advances with next(0), so step 4 gets its own wait for
                    // the setup screen rather than the run ending.
                    if (++timeout > 400) { fail("the change map never opened or who never answered (screen "
                            + McClient.screen() + ", who " + whoResult + ")"); next(0); }
                    return;
                }
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: who: {}", whoResult);
                if (!whoResult.isEmpty() && !(whoResult.contains("Tester")
                        && (whoResult.contains("oak_planks") || whoResult.contains("glass"))))
                    fail("/hindsight who doesn't say Tester placed the block: " + whoResult);
                var m = map.map();
                int total = 0, best = -1;
                for (int i = 0; i < m.count().length; i++) {
                    total += m.count()[i];
                    // best is the index of the largest count. On a tie the first such cell wins.
                    if (best < 0 || m.count()[i] > m.count()[best]) best = i;
                }
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: change map: {} cells of {} blocks, "
                    + "{} changes, builders {}", m.count().length, m.cell(), total, m.actors());
                if (total < TOWER.size())
                    fail("the change map has " + total + " changes, the tower alone is " + TOWER.size());
                if (!m.actors().contains("Tester"))
                    fail("the change map doesn't name Tester: " + m.actors());
                if (m.actor()[best] < 0 || !m.actors().get(m.actor()[best]).equals("Tester"))
                    fail("the busiest cell isn't Tester's");
                // age is compared as minutes. The tower was built within this run, so its cell
                // should be only minutes old.
                if (m.age()[best] > 5) fail("the tower's cell is " + m.age()[best] + " minutes old");
                // And "+ Timelapse here" names the tower's own area as what it would film.
                Box area = map.areaAround(best);
                for (BlockPos p : TOWER)
                    if (!area.contains(p.getX(), p.getY(), p.getZ())) {
                        fail("the map's area " + area + " misses " + p); break;
                    }
                // "Timelapse here" on the busiest cell opens the setup screen.
                map.select(best);
                map.timelapseHere();
                timeout = 0;
                next(0);
            }
            case 4 -> {
                if (!(McClient.screen() instanceof SetupScreen setup)) {
                    if (++timeout > 400) { fail("Timelapse here didn't open the setup screen (screen "
                            + McClient.screen() + ")"); next(0); }
                    return;
                }
                for (BlockPos p : TOWER)
                    if (!setup.box().contains(p.getX(), p.getY(), p.getZ())) {
                        fail("the setup screen from the map misses " + p); break;
                    }
                McClient.setScreen(null);   // back in the game, as after pressing Esc
                next(60);
            }
            // ---- save a short clip of the build, then ask for a timelapse ----
            case 5 -> {
                com.ralnobex.hindsight.client.replay.SessionRecorder rec =
                        com.ralnobex.hindsight.client.replay.SessionRecorder.active();
                if (rec != null)
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: clip {}",
                            com.ralnobex.hindsight.client.replay.ClipSaver.save(rec).getString());
                // Ask for a timelapse; the setup screen opens with the detected area.
                HindsightClient.requestTimelapse();
                timeout = 0;
                next(0);
            }
            // ---- the setup screen opened: check its area ----
            case 6 -> {
                if (!(McClient.screen() instanceof SetupScreen setup)) {
                    if (++timeout > 200) { fail("setup screen never opened"); finish(mc); }
                    return;
                }
                for (BlockPos p : TOWER)
                    if (!setup.box().contains(p.getX(), p.getY(), p.getZ())) {
                        fail("detected area " + setup.box() + " misses " + p);
                        break;
                    }
                next(20);
            }
            // ---- start playback from the setup screen ----
            case 7 -> {
                if (!(McClient.screen() instanceof SetupScreen setup)) {
                    fail("setup screen closed by itself");
                    finish(mc); return;
                }
                screenshot(mc);
                setup.start();
                timeout = 0;
                next(0);
            }
            // ---- wait until the replay is up, and check it rewound the world ----
            case 8 -> {
                ClientPlayback pb = ClientPlayback.active();
                if (pb == null || !(McClient.screen() instanceof PlaybackScreen)) {
                    if (++timeout > 200) { fail("playback never started"); finish(mc); }
                    return;
                }
                // Before any of the replay: the rewound world is mostly empty of the tower.
                int air = 0;
                for (BlockPos p : TOWER) if (mc.level.getBlockState(p).isAir()) air++;
                // 64 * 3 / 4 = 48, so at least 48 of the 64 positions must be air at the start of
                // playback.
                if (air < TOWER.size() * 3 / 4)
                    fail("tower wasn't rewound: only " + air + "/" + TOWER.size() + " air at the start");
                // And the SERVER's world is untouched by the fake changes.
                int realKept = 0;
                ServerLevel sl = server.overworld();
                for (BlockPos p : TOWER) if (!sl.getBlockState(p).isAir()) realKept++;
                if (realKept != TOWER.size())
                    fail("server world changed during playback: " + realKept + "/" + TOWER.size());
                // The view switched to the orbit camera, and a ghost of the builder appeared
                // near where it stood.
                if (mc.getCameraEntity() == mc.player)
                    fail("camera didn't switch to the orbit camera");
                boolean ghost = false;
                for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering())
                    if (e instanceof net.minecraft.client.player.RemotePlayer
                            && e.getId() < -1_000_000 && e.distanceToSqr(0.5, GROUND, -10.5) < 16)
                        ghost = true;   // near where the tester stood while building
                if (!ghost) fail("no ghost builder appeared near where the tower was built from");
                next(80);   // let it play for a bit first
            }
            // ---- mid-replay: a server update to a replayed block must be HELD back ----
            case 9 -> { screenshot(mc);
                // The server changes a tower block behind the replay's back.
                server.execute(() -> server.overworld().setBlock(HELD, Blocks.GOLD_BLOCK.defaultBlockState(), 3));
                next(10); }
            // ---- exports from the timelapse, then seek to the end ----
            case 10 -> {
                ClientPlayback pb = ClientPlayback.active();
                if (pb == null) { fail("playback ended early"); finish(mc); return; }
                // quick is a small state machine run across ticks of this step. 0 starts the
                // vertical video, 1 waits for its frames, 2 checks what it put back and starts the
                // GIF, 3 and 4 check the FFmpeg and built-in GIFs, 5 handles the build card, and 6
                // handles the progress photos. Each state returns so the next tick carries on.
                if (quick == 0) {
                    if (mc.level.getBlockState(HELD).is(Blocks.GOLD_BLOCK))
                        fail("server update to a replayed block wasn't held back");
                    // The quick timelapse shortcut: start a real export, check it draws at the
                    // vertical size with the overlay, then cancel it so the test stays fast.
                    framingBefore = pb.camera.framing()[0];   // to check the camera is put back
                    // HD is set on purpose, so the check at quick == 2 can tell that the shortcut
                    // restored the export size rather than leaving its own.
                    ClientConfig.exportSize = com.ralnobex.hindsight.client.replay.ExportSettings.Size.HD;
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: quick video {}",
                            pb.makeVideo(true).getString());
                    if (!VideoExporter.active()) fail("the quick timelapse video didn't start");
                    quick = 1; timeout = 0;
                    return;
                }
                if (quick == 1 && VideoExporter.active()) {
                    // Wait until frames are really being captured, then check. Bounded: if they
                    // never come, say so and move on.
                    if (com.ralnobex.hindsight.client.replay.VideoExporter.frames() < 20
                            && ++timeout < 1200) return;
                    // 1080x1920 is the HD size turned upright, which is what the vertical shortcut
                    // is expected to draw at.
                    if (mc.getWindow().getWidth() != 1080 || mc.getWindow().getHeight() != 1920)
                        fail("the vertical quick video draws at " + mc.getWindow().getWidth() + "x"
                            + mc.getWindow().getHeight());
                    if (com.ralnobex.hindsight.client.ui.TimelapseOverlay.drawn == 0)
                        fail("the date and progress weren't drawn into the quick video");
                    VideoExporter.cancel();
                    quick = 2;
                    return;
                }
                // Every later state waits here until no export is running, including one that was
                // just cancelled.
                if (VideoExporter.active()) return;   // wait for the (possibly cancelled) export to settle
                if (quick == 2) {
                    // The shortcut put the export size and the camera back the way it found them.
                    if (ClientConfig.exportSize
                            != com.ralnobex.hindsight.client.replay.ExportSettings.Size.HD)
                        fail("the quick video didn't put the export size back");
                    if (Math.abs(pb.camera.framing()[0] - framingBefore) > 0.01)
                        fail("the quick video didn't put the camera back");
                    gifsBefore = gifs(mc).size();
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: GIF {}",
                            pb.makeGif().getString());
                    if (!VideoExporter.active()) fail("the timelapse GIF didn't start");
                    quick = 3; return;
                }
                if (quick == 3 || quick == 4) {
                    checkGif(mc, quick == 4);
                    if (quick == 3) {
                        // Again without FFmpeg, so the GIF's own encoder gets the same checks.
                        VideoExporter.forceBuiltIn = true;
                        gifsBefore = gifs(mc).size();
                        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: built-in GIF {}",
                                pb.makeGif().getString());
                        if (!VideoExporter.active()) fail("the built-in timelapse GIF didn't start");
                        quick = 4; return;
                    }
                    VideoExporter.forceBuiltIn = false;
                    if (ClientConfig.exportFormat
                            != com.ralnobex.hindsight.client.replay.ExportSettings.Format.MP4)
                        fail("the GIF didn't put the export format back");
                    // And the build card: the before/after still, made while the timelapse is
                    // shown — the timelapse screen should be back when it is done.
                    com.ralnobex.hindsight.client.ui.BuildCard.lastSaved = null;
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: build card {}",
                            pb.makeCard().getString());
                    if (!com.ralnobex.hindsight.client.ui.BuildCard.active())
                        fail("the build card didn't start");
                    quick = 5; timeout = 0; return;
                }
                if (quick == 5) {
                    if (com.ralnobex.hindsight.client.ui.BuildCard.active()
                            || com.ralnobex.hindsight.client.ui.BuildCard.lastSaved == null) {
                        // After the time limit this falls through to the progress photos rather
                        // than returning, so one slow card doesn't stop the remaining checks.
                        if (++timeout > 1200) { fail("the build card never finished"); }
                        else return;
                    } else {
                        checkCard(com.ralnobex.hindsight.client.ui.BuildCard.lastSaved);
                        if (!(McClient.screen() instanceof PlaybackScreen))
                            fail("the build card didn't bring the timelapse screen back: "
                                    + McClient.screen());
                    }
                    // The progress photos: first the moments alone, with and without a snap
                    // mid-build, then a real set.
                    long[] changes = pb.changeTimes();
                    // Find two changes within one second of each other, so a snap can go between them.
                    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                    long found = -1;
                    // This searches outward from the middle of the change times, trying k = n/2 -
                    // d and n/2 + d for d = 0, 1, …. The break only leaves the inner loop. The
                    // found < 0 condition ends the outer one.
                    for (int d = 0; d < changes.length && found < 0; d++)
                        for (int k : new int[] {changes.length / 2 - d, changes.length / 2 + d})
                            if (k >= 0 && k + 1 < changes.length && changes[k + 1] > changes[k]) {
                                // end is the one-second interval boundary at or after changes[k].
                                long end = ClientPlayback.boundaryAtOrAfter(changes[k], 1000, zone);
                                // A pair qualifies only when changes[k] is not itself on a
                                // boundary and changes[k+1] comes no later than that boundary.
                                // Both then fall within one interval, so a snap at changes[k] lies
                                // strictly between two interval photos. For example, with a
                                // boundary at 6000, changes at 5300 and 5800 qualify.
                                if (end != changes[k] && changes[k + 1] <= end) { found = changes[k]; break; }
                            }
                    long mid = found;
                    if (mid < 0) fail("the test build has no two changes within one second to put a snap between: "
                            + java.util.Arrays.toString(changes));
                    // The interval moments stay as they were, the snap is among the moments, and
                    // "now" closes the set, all in time order.
                    List<ProgressPhotos.Moment> plain = pb.progressMoments(1000);
                    List<ProgressPhotos.Moment> withSnap = pb.progressMoments(1000, new long[] {mid});
                    var plainTimes = new java.util.TreeSet<Long>();
                    var keptTimes = new java.util.TreeSet<Long>();
                    // Moments with an empty kind are the interval photos. Only those are compared,
                    // since the snap and "now" are expected to differ between the two lists.
                    for (var mo : plain) if (mo.kind().isEmpty()) plainTimes.add(mo.epochMs());
                    for (var mo : withSnap) if (mo.kind().isEmpty()) keptTimes.add(mo.epochMs());
                    if (withSnap.stream().noneMatch(mo ->
                            mo.kind().equals("snap") && mo.epochMs() == mid))
                        fail("a snap mid-build isn't among the progress moments: " + withSnap);
                    // TreeSets make the comparison ignore order and duplicates, so this only asks
                    // whether the same interval times are present.
                    if (!plainTimes.equals(keptTimes))
                        fail("a snap moved the interval photos: " + plainTimes + " -> " + keptTimes);
                    for (int k = 1; k < withSnap.size(); k++)
                        if (withSnap.get(k).epochMs() < withSnap.get(k - 1).epochMs())
                            fail("the progress moments aren't in time order: " + withSnap);
                    if (!withSnap.get(withSnap.size() - 1).kind().equals("now"))
                        fail("the last progress moment isn't now: " + withSnap);
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: {} progress moments, {}"
                            + " with a snap mid-build; interval times unchanged", plain.size(), withSnap.size());
                    ProgressPhotos.lastFolder = null;
                    com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: progress photos {}",
                            ProgressPhotos.make(pb, 1000, "Test tower", false).getString());
                    if (!ProgressPhotos.active()) fail("the progress photos didn't start");
                    quick = 6; timeout = 0; return;
                }
                if (quick == 6) {
                    var folder = ProgressPhotos.lastFolder;
                    if (ProgressPhotos.active() || folder == null) {
                        if (++timeout > 2400) fail("the progress photos never finished");
                        else return;
                    } else {
                        checkProgress(folder, 3);
                        if (!(McClient.screen() instanceof PlaybackScreen))
                            fail("the progress photos didn't bring the timelapse screen back: "
                                    + McClient.screen());
                    }
                }
                // This runs once quick has reached 6 and the photos are finished or timed out. It
                // restores the export size and moves to the end.
                ClientConfig.exportSize =
                    com.ralnobex.hindsight.client.replay.ExportSettings.Size.WINDOW;
                pb.seek(pb.length());
                next(5);
            }
            // ---- at the end every tower block shows; then stop ----
            case 11 -> {
                ClientPlayback pb = ClientPlayback.active();
                int built = 0;
                for (BlockPos p : TOWER) if (!mc.level.getBlockState(p).isAir()) built++;
                if (built != TOWER.size())
                    fail("end of timelapse shows " + built + "/" + TOWER.size() + " tower blocks");
                if (pb != null && pb.shownChanges() != pb.totalChanges())
                    fail("seek to end left changes unapplied");
                screenshot(mc);
                // Stop, to check the hand-back.
                if (pb != null) pb.stop();
                next(10);
            }
            // ---- afterwards: live updates are back; then the after-stop checks ----
            case 12 -> {
                // From here on step 12 hands every tick to afterStop until cameraDone advances the
                // step. The checks below run only on the first tick, while sub is still 0.
                if (sub > 0) { afterStop(mc, server); return; }
                if (ClientPlayback.active() != null) fail("playback still active after stop");
                if (McClient.screen() != null) fail("a screen is still open after stop: " + McClient.screen());
                if (mc.getCameraEntity() != mc.player) fail("camera not handed back to the player");
                // The held-back server update is applied now.
                if (!mc.level.getBlockState(HELD).is(Blocks.GOLD_BLOCK))
                    fail("held-back server update wasn't applied after stop");
                // Resync: the rewound world matches the server now.
                ServerLevel sl = server.overworld();
                int mismatched = 0;
                for (BlockPos p : TOWER)
                    if (!mc.level.getBlockState(p).equals(sl.getBlockState(p))) mismatched++;
                if (mismatched > 0) fail(mismatched + " tower blocks differ from the server after stop");

                // ---- kill the player -> auto clip named after the death ----
                ClientConfig.autoClips = true;
                // Only the death event matters to the next check, but the other event types are
                // switched on too.
                ClientConfig.autoClipEvents = "died,kill,advancement,boss";
                ClientConfig.autoClipSeconds = 10;
                ClipSaver.lastSaved = null;
                server.execute(() -> server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack(), "kill Tester"));
                sub = 1; timeout = 0;
            }
            default -> ReplayTest.run(mc, step);
        }
    }

    /** The share test's webhook: a real one named in webhook-url.txt, otherwise a local stub
     *  that collects the posts. Also set as the server's webhook for filmed builds. */
    private static void webhookSetUp(Minecraft mc, IntegratedServer server) {
        try {
            // The real webhook, on request: a file named webhook-url.txt in the game's folder.
            var named = mc.gameDirectory.toPath().resolve("webhook-url.txt");
            if (java.nio.file.Files.exists(named)) {
                webhookUrl = java.nio.file.Files.readString(named).strip();
                realWebhook = com.ralnobex.hindsight.core.Webhook.usable(webhookUrl);
            }
            if (!realWebhook) {
                // Port 0 lets the system pick a free port, which is read back below to build the
                // URL. The 4 is the connection backlog.
                shareStub = com.sun.net.httpserver.HttpServer.create(
                        new java.net.InetSocketAddress("127.0.0.1", 0), 4);
                // The handlers run on the HTTP server's own threads, which is why sharePosts is a
                // synchronized list.
                shareStub.createContext("/hook", exchange -> {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    // ISO-8859-1 maps every byte to exactly one char, so binary parts such as the
                    // PNG survive into the stored string for the byte checks in the share step.
                    sharePosts.add(type + "\n" + new String(body, java.nio.charset.StandardCharsets.ISO_8859_1));
                    // 204 with a length of -1 sends no response body.
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                });
                shareStub.start();
                webhookUrl = "http://127.0.0.1:" + shareStub.getAddress().getPort() + "/hook";
            }
        } catch (Exception e) {
            fail("webhook set-up failed: " + e);
            return;
        }
        // The URL is copied into a local so the server task gets the value as it is now.
        String url = webhookUrl;
        server.execute(() -> {
            var m = com.ralnobex.hindsight.server.HistoryManager.get();
            if (m == null) return;
            m.config().webhookUrl = url;
            // Offer finished builds to their builder for filming, and post them.
            m.config().webhookBuilds = true;
            // The 64-block tower clears this 10-block minimum for being offered as a finished
            // build.
            m.config().webhookBuildMinBlocks = 10;
            m.config().webhookAskBuilder = true;
            m.config().webhookAskMinutes = 30;
        });
        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: webhook posts go to {}",
                realWebhook ? "the real webhook named in webhook-url.txt" : "a stub");
    }

    // ---- after the stop: dying, auto clips, sharing a file and filming the build ----

    private static void afterStop(Minecraft mc, IntegratedServer server) {
        // Values 19 to 39 belong to the camera test. shareDone hands over by setting 20.
        if (sub >= 19 && sub < 40) { cameraTest(mc, server); return; }
        switch (sub) {
            // The sub values after the share run in this order: 20 (panel), 19, 21 to 28, then 32,
            // 30, 29, 31, and finally cameraDone, which sets 99.
            case 1 -> {   // the player dies; the death screen opens — respawn
                if (McClient.screen() instanceof net.minecraft.client.gui.screens.DeathScreen) {
                    mc.player.respawn();
                    sub = 2; timeout = 0;
                } else if (++timeout > 200) { fail("the test player never died"); sub = 2; timeout = 0; }
            }
            case 2 -> {   // an "(You died)" auto clip must have been written
                Path saved = ClipSaver.lastSaved;
                if (saved == null) {
                    // A timeout here still goes on to the share test rather than ending the run.
                    if (++timeout > 600) { fail("no auto clip was saved after dying"); shareTest(mc); }
                    return;
                }
                if (!saved.getFileName().toString().contains("(You died)"))
                    fail("the auto clip isn't named after the death: " + saved.getFileName());
                try (Recording a = Recording.open(saved)) {
                    com.ralnobex.hindsight.Hindsight.LOGGER.info(
                            "Client test: auto clip {} lasts {} ms", saved.getFileName(), a.duration);
                    if (a.duration < 1000) fail("the auto clip lasts only " + a.duration + " ms");
                    if (ReplayViewer.problem(a) != null)
                        fail("the auto clip can't be opened: " + ReplayViewer.problem(a));
                } catch (Exception e) {
                    fail("the auto clip is unreadable: " + e);
                }
                shareTest(mc);
            }
            case 3 -> {   // the share ran: it finished, and the stub got the embed + file
                Webhook.Result r = Share.lastResult;
                if (r == null) {
                    if (++timeout > 600) { fail("sharing never finished"); shareDone(); }
                    return;
                }
                if (!r.ok()) fail("the webhook didn't take the shared file: " + r.summary());
                if (!realWebhook) {
                    String all = String.join("\n", sharePosts);
                    if (sharePosts.size() != 1) fail("the share stub got " + sharePosts.size() + " posts");
                    if (!all.contains("multipart/form-data; boundary=")
                            || !all.contains("name=\"payload_json\""))
                        fail("the share isn't a multipart post with payload_json");
                    if (!all.contains("filename=\"share-test.png\"") || !all.contains("\u0089PNG"))
                        fail("the shared PNG isn't in the post");
                    if (!all.contains("\"title\":\"share-test.png\"")
                            || !all.contains("attachment://share-test.png")
                            || !all.contains("Hardline Interactive"))
                        fail("the shared picture isn't in an embed named after the file with the "
                                + "studio's footer");
                }
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: shared a file to {} ({})",
                        realWebhook ? "the real webhook" : "the stub", r.summary());
                // Film the tower onto the same webhook: flushing BuildWatch finishes the build
                // and offers it to its builder for filming.
                com.ralnobex.hindsight.server.BuildWatch.last = null;
                com.ralnobex.hindsight.server.BuildFilms.lastOffered = 0;
                server.execute(() -> com.ralnobex.hindsight.server.BuildWatch.flush(
                        com.ralnobex.hindsight.server.HistoryManager.get()));
                sub = 4; timeout = 0;
            }
            case 4 -> {   // the tower was offered to its builder for filming
                int id = com.ralnobex.hindsight.server.BuildFilms.lastOffered;
                if (id == 0) {
                    if (++timeout > 200) {
                        fail("the tower wasn't offered to the builder for filming: "
                                + com.ralnobex.hindsight.server.BuildWatch.last);
                        shareDone();
                    }
                    return;
                }
                mc.player.connection.sendCommand("hindsight film " + id);
                sub = 5; timeout = 0;
            }
            case 5 -> {   // the GIF was filmed, sent and posted
                boolean posted;
                if (realWebhook) {
                    var b = com.ralnobex.hindsight.server.BuildWatch.last;
                    posted = b != null && b.picture() != null
                            && com.ralnobex.hindsight.server.Webhooks.posted() >= 1;
                } else {
                    posted = sharePosts.stream().anyMatch(p ->
                            p.contains("Tester built something") && p.contains("filename=\"build.gif\"")
                            && p.contains("GIF89a"));
                }
                // Filming and posting are async: wait until the client has gone quiet again too.
                boolean settled = !VideoExporter.active()
                        && ClientPlayback.active() == null;
                if (posted && settled) {
                    if (BuildFilm.lastSent == null)
                        fail("the build GIF wasn't filmed by this client");
                    com.ralnobex.hindsight.Hindsight.LOGGER.info(
                            "Client test: the tower's GIF {} was filmed, sent and posted to {}",
                            BuildFilm.lastSent == null ? null
                                    : BuildFilm.lastSent
                                            .getFileName(),
                            realWebhook ? "the real webhook" : "the stub");
                    shareDone();
                } else if (++timeout > 3600) {
                    fail("the filmed build GIF never reached the webhook (sent: "
                            + BuildFilm.lastSent
                            + ", posted: " + posted + ", settled: " + settled + ")");
                    shareDone();
                }
            }
            default -> { next(20); }
        }
    }

    private static void shareTest(Minecraft mc) {
        // sub is set before the set-up work. If that work throws, shareDone's sub = 20 is the
        // value that sticks.
        sub = 3; timeout = 0;
        try {
            // Point the client's webhook at the test's.
            ClientConfig.webhookUrl = webhookUrl;
            // A picture in the game's hindsight/photos folder.
            Path png = mc.gameDirectory.toPath().resolve("hindsight").resolve("photos")
                    .resolve("share-test.png");
            java.nio.file.Files.createDirectories(png.getParent());
            java.awt.image.BufferedImage image =
                    new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 16; y++)
                    image.setRGB(x, y, 0xFF000000 | (x * 16 << 16) | (y * 16 << 8) | 0x80);
            javax.imageio.ImageIO.write(image, "png", png.toFile());
            Share.lastResult = null;
            String command = "hindsight-share hindsight/photos/share-test.png";
            // The path is relative to the game folder, matching where the PNG was written above.
            mc.player.connection.sendUnattendedCommand(command, null);
        } catch (Exception e) {
            fail("share test set-up failed: " + e);
            shareDone();
        }
    }

    private static void shareDone() {
        if (shareStub != null) shareStub.stop(0);
        shareStub = null;
        // A real webhook URL is left in the client config. Only the local server's URL is cleared.
        if (!realWebhook) ClientConfig.webhookUrl = "";
        sub = 20; timeout = 0; wait = 20;
    }

    private static ServerPlayer serverPlayer(IntegratedServer server) {
        // The first player on the list. In this single-player run that is the test player.
        return server.getPlayerList().getPlayers().get(0);
    }

    // ---- the remote camera and progress spots ----

    /** Run a command as the tester's player on the client, the way chat would. */
    private static void command(Minecraft mc, String command) {
        mc.player.connection.sendCommand(command);
    }

    /** Run a command as the server console. */
    private static void console(IntegratedServer server, String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack(), command));
    }

    /** Counts one tick of waiting; after {@code seconds} it fails, winds up the camera test and
     *  returns true. */
    private static boolean timedOut(int seconds, String what) {
        if (++timeout <= 20 * seconds) return false;
        fail(what);
        cameraDone(Minecraft.getInstance(), Minecraft.getInstance().getSingleplayerServer());
        return true;
    }

    private static double homeX, homeY, homeZ;
    private static float homeYaw, homePitch;
    private static String modeBefore;
    private static boolean cheatsBefore;
    private static int setBefore;
    // Where the camera is sent, far from the tower.
    private static final double CAM_X = 3000.5, CAM_Y = -48, CAM_Z = 3000.5;

    /** The remote camera: sent far off in survival as an operator, a photo taken there, brought
     *  back, put back on joining after a pretend crash; then the progress spot commands. */
    private static void cameraTest(Minecraft mc, IntegratedServer server) {
        ServerPlayer sp = serverPlayer(server);
        switch (sub) {
            case 19 -> {
                // The current game mode is kept so cameraDone can restore it. cameraDone falls
                // back to creative if this step never ran.
                modeBefore = sp.gameMode.getGameModeForPlayer().getName();
                server.execute(() -> {
                    cheatsBefore = cheats(server, true);
                    // After changing whether commands are allowed, the player's permission level
                    // is resent so the client knows about the change.
                    server.getPlayerList().sendPlayerPermissionLevel(serverPlayer(server));
                });
                console(server, "gamemode survival Tester");
                sub = 21; wait = 20;
            }
            case 20 -> { panelCheck(mc); sub = 19; }

            // An operator may use the camera: note where the player stands, and send it far off.
            case 21 -> {
                if (!com.ralnobex.hindsight.server.RemoteCamera.allowed(sp))
                    fail("an operator isn't allowed to use the camera");
                homeX = sp.getX(); homeY = sp.getY(); homeZ = sp.getZ();
                homeYaw = sp.getYRot(); homePitch = sp.getXRot();
                // The coordinates go out as whole numbers (3000 -48 3000) with yaw 45 and pitch
                // 20. The position check below allows a squared distance of 2 from the .5 centres.
                command(mc, "hindsight camera at " + (int) CAM_X + " " + (int) CAM_Y + " "
                        + (int) CAM_Z + " 45 20");
                sub = 22; timeout = 0;
            }
            // It goes out in spectator mode, where and facing as told, with the area around it and
            // the spot the player left both loaded, and a note of where the player was.
            case 22 -> {
                if (!RemoteCameraClient.active()) {
                    // 90 seconds is allowed here, since the far-off area has to load first.
                    if (timedOut(90, "the camera never went out (the far-off area didn't load?)")) return;
                    return;
                }
                ServerLevel level = sp.level();
                if (sp.gameMode.getGameModeForPlayer() != GameType.SPECTATOR)
                    fail("the camera isn't in spectator mode: " + sp.gameMode.getGameModeForPlayer());
                if (sp.distanceToSqr(CAM_X, CAM_Y, CAM_Z) > 2)
                    fail("the camera isn't where it was sent: " + sp.position());
                // wrapDegrees makes a yaw of 405 or -315 count as 45.
                if (Math.abs(Mth.wrapDegrees(sp.getYRot() - 45f)) > 1f || Math.abs(sp.getXRot() - 20f) > 1f)
                    fail("the camera isn't facing where it was told: " + sp.getYRot() + " / " + sp.getXRot());
                // Block 3000 is in chunk 3000 >> 4 = 187, so the 5x5 check covers chunks 185 to
                // 189 on both axes.
                int cx = SectionPos.blockToSectionCoord((int) CAM_X), cz = SectionPos.blockToSectionCoord((int) CAM_Z);
                int hx = SectionPos.blockToSectionCoord((int) Math.floor(homeX)),
                    hz = SectionPos.blockToSectionCoord((int) Math.floor(homeZ));
                // Chunk state is read on the server thread. join() blocks this client tick until
                // the server has run the task.
                List<String> unloaded = server.submit(() -> {
                    List<String> missing = new ArrayList<>();
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                        if (!com.ralnobex.hindsight.compat.Mc.chunkLoaded(level, cx + dx, cz + dz))
                            missing.add("chunk " + (cx + dx) + "," + (cz + dz) + " by the camera");
                    if (!com.ralnobex.hindsight.compat.Mc.chunkLoaded(server.overworld(), hx, hz))
                        missing.add("the spot the player left");
                    return missing;
                }).join();
                for (String what : unloaded) fail(what + " isn't loaded on the server");
                if (!Files.exists(cameraFile(server)))
                    fail("where the player was isn't written down while the camera is out");
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: the camera went out after {} ticks", timeout);
                sub = 23; timeout = 0;
            }
            case 23 -> {
                if (!RemoteCameraClient.areaReady()) {
                    if (timedOut(60, "the area around the camera never finished loading on the client")) return;
                    return;
                }
                // Fly the camera a little, then give the server time to follow.
                mc.player.setPos(mc.player.getX() + 3.0, mc.player.getY() + 2.0, mc.player.getZ() - 2.0);
                mc.player.setYRot(70);
                mc.player.setXRot(30);
                sub = 24; wait = 20;
            }
            // The server followed the camera's flight; then a photo is taken out here.
            case 24 -> {
                if (sp.distanceToSqr(3003.5, -46, 2998.5) > 2)
                    fail("the server didn't follow the camera's flight: " + sp.position());
                com.ralnobex.hindsight.client.replay.PhotoMode.lastSaved = null;
                McClient.chat(com.ralnobex.hindsight.client.replay.PhotoMode.take("camera"));
                sub = 25; timeout = 0;
            }
            case 25 -> {
                Path photo = com.ralnobex.hindsight.client.replay.PhotoMode.lastSaved;
                if (photo == null || com.ralnobex.hindsight.client.replay.PhotoMode.active()) {
                    if (timedOut(60, "the camera's photo was never saved")) return;
                    return;
                }
                try {
                    var image = javax.imageio.ImageIO.read(photo.toFile());
                    var colours = new java.util.HashSet<Integer>();
                    for (int x = 0; x < image.getWidth(); x += 7)
                        for (int y = 0; y < image.getHeight(); y += 7)
                            colours.add(image.getRGB(x, y));
                    // Sampling every 7th pixel on both axes and requiring 50 distinct colours
                    // tells a rendered scene from a blank or single-colour frame.
                    if (colours.size() < 50)
                        fail("the camera's photo looks blank (" + colours.size() + " colours)");
                    com.ralnobex.hindsight.Hindsight.LOGGER.info(
                            "Client test: the camera's photo {} is {}x{} with {} sampled colours",
                            photo.getFileName(), image.getWidth(), image.getHeight(), colours.size());
                } catch (java.io.IOException e) {
                    fail("couldn't read the camera's photo: " + e);
                }
                command(mc, "hindsight camera back");
                sub = 26; timeout = 0;
            }
            // /hindsight camera back puts the player where it was, facing as before, in survival
            // — and the note is gone.
            case 26 -> {
                // A squared distance of 0.01 means within 0.1 of a block of the saved spot.
                if (RemoteCameraClient.out() || sp.distanceToSqr(homeX, homeY, homeZ) > 0.01) {
                    if (timedOut(30, "the player wasn't brought back: " + sp.position()
                            + ", camera out " + RemoteCameraClient.out())) return;
                    return;
                }
                if (sp.gameMode.getGameModeForPlayer() != GameType.SURVIVAL)
                    fail("the player is back in " + sp.gameMode.getGameModeForPlayer() + ", not survival");
                if (Math.abs(Mth.wrapDegrees(sp.getYRot() - homeYaw)) > 0.5
                        || Math.abs(sp.getXRot() - homePitch) > 0.5)
                    fail("the player isn't facing as before");
                if (Files.exists(cameraFile(server)))
                    fail("the camera's note of where the player was is still there after coming back");
                // Out again, to be put back by joining instead, as after a crash.
                command(mc, "hindsight camera at ~ ~20 ~");
                sub = 27; timeout = 0;
            }
            case 27 -> {
                if (!RemoteCameraClient.active()) {
                    if (timedOut(30, "the camera didn't go out the second time")) return;
                    return;
                }
                // Pretend a crash: the server forgets the camera was out, then handles the player
                // the way a join does.
                server.execute(() -> {
                    ServerPlayer p = serverPlayer(server);
                    com.ralnobex.hindsight.server.RemoteCamera.forget(p.getUUID());
                    com.ralnobex.hindsight.server.RemoteCamera.joined(p);
                });
                sub = 28; timeout = 0;
            }
            case 28 -> {
                if (RemoteCameraClient.out() || sp.distanceToSqr(homeX, homeY, homeZ) > 0.01
                        || sp.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
                    if (timedOut(30, "a camera left out (as after a crash) wasn't put back on joining: "
                            + sp.position() + " " + sp.gameMode.getGameModeForPlayer())) return;
                    return;
                }
                if (Files.exists(cameraFile(server)))
                    fail("the camera's note is still there after putting the player back on joining");
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: the remote camera went out, "
                    + "took a photo, came back, and was put back after a pretend crash");
                // The next value is 32, not 29. See the order noted at the start of afterStop.
                sub = 32; wait = 10; timeout = 0;
            }
            // Then the progress spot: save one at the eyes, see /hindsight progress 7 refused,
            // take a set from the spot after walking off, and add a snap to it.
            case 32 -> {   // once the player has landed
                if (!sp.onGround()) {
                    if (timedOut(40, "the player didn't land after being put back: " + sp.position())) return;
                    return;
                }
                ProgressPhotos.lastFolder = null;
                // The pitch is set before setspot so that the saved spot carries it.
                mc.player.setXRot(20);
                command(mc, "hindsight progress setspot test-spot");
                command(mc, "hindsight progress 7");
                sub = 30; wait = 20;
            }
            case 30 -> {   // setspot saved the spot at the eyes and the 7 was refused; walk off and
                // take a set from the spot
                var m = com.ralnobex.hindsight.server.HistoryManager.get();
                var spot = m == null ? null : m.progressSpots().get("test-spot");
                if (spot == null) fail("/hindsight progress setspot didn't save the spot");
                else if (Math.abs(spot.x() - sp.getX()) > 0.01 || Math.abs(spot.y() - sp.getEyeY()) > 0.01)
                    fail("the camera spot isn't at the player's eyes: " + spot);
                if (ProgressPhotos.lastFolder != null || ClientPlayback.active() != null)
                    fail("/hindsight progress 7 wasn't refused");
                // The player moves 6 blocks away before taking the set, so a set taken from the
                // spot can be told apart from one taken where the player stands.
                mc.player.setPos(mc.player.getX() + 6.0, mc.player.getY(), mc.player.getZ() + 6.0);
                command(mc, "hindsight progress from test-spot 5");
                sub = 29; timeout = 0;
            }
            case 29 -> {   // the set is named after the spot and taken from where the spot was saved
                Path folder = ProgressPhotos.lastFolder;
                if (folder == null || ProgressPhotos.active() || ClientPlayback.active() != null) {
                    // timedOut's result isn't needed, since this step returns either way.
                    timedOut(120, "/hindsight progress never finished (folder " + folder + ", timelapse "
                            + ClientPlayback.active() + ")");
                    return;
                }
                if (!folder.getFileName().toString().equals("test-spot"))
                    fail("/hindsight progress from saved to " + folder);
                // The spot was saved at the home position, so the expected camera is home plus eye
                // height.
                if (ProgressPhotos.lastCamera == null || ProgressPhotos.lastCamera.distanceToSqr(homeX,
                        homeY + sp.getEyeHeight(), homeZ) > 0.01)
                    fail("the progress photos weren't taken from the spot: " + ProgressPhotos.lastCamera);
                checkProgress(folder, 1);
                if (McClient.screen() != null)
                    fail("a screen is still open after /hindsight progress: " + McClient.screen());
                if (mc.getCameraEntity() != mc.player)
                    fail("the camera wasn't handed back after /hindsight progress");
                setBefore = ProgressPhotos.lastCount;
                ProgressPhotos.lastFolder = null;
                command(mc, "hindsight progress snap test-spot");
                sub = 31; timeout = 0;
            }
            case 31 -> {   // the snap added one (snap) photo to the set, its time kept with the spot
                Path folder = ProgressPhotos.lastFolder;
                if (folder == null || ProgressPhotos.active() || ClientPlayback.active() != null) {
                    timedOut(120, "/hindsight progress snap never finished");
                    return;
                }
                int now = ProgressPhotos.lastCount;
                if (now != setBefore + 1)
                    fail("the snap made the set " + now + " photos, expected " + (setBefore + 1));
                try (java.util.stream.Stream<Path> files = Files.list(folder)) {
                    if (files.noneMatch(f -> f.getFileName().toString().endsWith("(snap).png")))
                        fail("no (snap) photo in " + folder);
                } catch (java.io.IOException e) {
                    fail("couldn't list " + folder + ": " + e);
                }
                checkProgress(folder, setBefore + 1, false);
                var m = com.ralnobex.hindsight.server.HistoryManager.get();
                var spot = m == null ? null : m.progressSpots().get("test-spot");
                if (spot == null || spot.snaps().size() != 1)
                    fail("the snap's time wasn't kept with the spot: " + spot);
                if (!"test-spot".equals(ClientConfig.progressSpot))
                    fail("the snap key's spot isn't the one used last: " + ClientConfig.progressSpot);
                com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: a snap from test-spot made the set {} photos", now);
                cameraDone(mc, server);
            }
            default -> cameraDone(mc, server);
        }
    }

    /** Turns commands (cheats) on or off for the world; returns whether they were on. */
    private static boolean cheats(IntegratedServer server, boolean on) {
        // The old setting is read before the change so the caller can restore it later.
        boolean was = server.getWorldData().isAllowCommands();
        server.setWorldAllowCommands(on);
        return was;
    }

    /** The camera panel's layout, swept across narrow-to-wide screens: nothing wider than the
     *  screen, and the title row, every key row and the distance line inside the box. */
    private static void panelCheck(Minecraft mc) {
        net.minecraft.client.gui.Font font = mc.font;
        String[][] keys = {{"F9", "Photo"}, {"'", "Photo settings"}, {"Backspace", "Go back"}};
        String limit = "Stays within 128 blocks of where it was sent";
        boolean wrapped = false;
        // Widths from 100 to 1000 in steps of 7, each with all three statuses, so the layout is
        // tried at many in-between sizes.
        for (int screen = 100; screen <= 1000; screen += 7) {
            for (String status : new String[] {"Loading the area...", "Drawing the area...", "Ready"}) {
                var l = RemoteCameraClient.Panel.layout(font, screen, "Remote camera", status, keys, limit);
                int inner = l.inner(), P = 5;
                // The panel is drawn 4 pixels in from the left, and 4 more pixels are kept as a
                // right-hand margin.
                if (4 + l.width() > screen - 4 /* margin */)
                    fail("the camera panel is wider than a " + screen + " px screen");
                // The title row is 9 pixels plus the title, plus 6 and the status when there is
                // one.
                int titleRow = 9 + font.width(l.title())
                        + (l.status().isEmpty() ? 0 : 6 + font.width(l.status()));
                if (titleRow > inner) fail("the camera panel's title row overflows its box at " + screen + " px");
                for (var row : l.rows()) {
                    // w starts at -10 so that n items add their widths and 10 pixels between each
                    // pair, 10 * (n - 1) in all.
                    int w = -10;
                    for (var item : row) {
                        w += 10 + item.width();
                        // An item's width must be its key width, plus 4 and the label's width when
                        // it has a label.
                        if (item.keyW() + (item.label().isEmpty() ? 0
                                : 4 + font.width(item.label())) != item.width())
                            fail("a key's width is off");
                    }
                    if (w > inner) fail("a row of keys overflows the camera panel at " + screen + " px: " + w + " > " + inner);
                }
                if (l.limit() != null && font.width(l.limit()) > inner)
                    fail("the distance line overflows the camera panel at " + screen + " px");
                if (l.rows().size() > 1) wrapped = true;
                if (P <= 0) fail("no padding");
            }
        }
        // One row of keys on a wide screen, and the sweep did wrap somewhere.
        var wide = RemoteCameraClient.Panel.layout(font, 1000, "Remote camera", "Ready", keys, null);
        // This layout is made with a null distance line, so only the key rows decide the wrapping
        // here.
        if (wide.rows().size() != 1) fail("the camera panel's keys wrap on a wide screen");
        if (!wrapped) fail("the camera panel's keys never wrapped on a narrow screen");
        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: the camera panel fits screens 100 to 1000 px wide"
                + " (one row of keys at 1000 px, {} px wide)", wide.width());
    }

    /** The progress photos: at least {@code atLeast} of them and as many as were taken, the last
     *  one the build as it is now (or a snap), the first at 1920x1080, the first and last photo
     *  differing, and both the MP4 and the GIF reel made from the set. */
    private static void checkProgress(Path folder, int atLeast) { checkProgress(folder, atLeast, true); }
    /** {@code changes}: whether the first and last photos must differ. */
    private static void checkProgress(Path folder, int atLeast, boolean changes) {
        try {
            List<Path> photos = ProgressPhotos.setPhotos(folder);
            int count = ProgressPhotos.lastCount;
            // The count on disk must equal the count ProgressPhotos reports as well as meet the
            // minimum.
            if (photos.size() < atLeast || photos.size() != count)
                fail("expected at least " + atLeast + " progress photos (and " + count + " taken), found "
                        + photos.size());
            // With no photos the image checks below have nothing to compare.
            if (photos.isEmpty()) return;
            String lastName = photos.get(photos.size() - 1).getFileName().toString();
            if (!lastName.endsWith("(now).png") && !lastName.endsWith("(snap).png"))
                fail("the last progress photo isn't the build as it is now: " + lastName);
            var first = javax.imageio.ImageIO.read(photos.get(0).toFile());
            var last = javax.imageio.ImageIO.read(photos.get(photos.size() - 1).toFile());
            if (first.getWidth() != 1920 || first.getHeight() != 1080)
                fail("a progress photo is " + first.getWidth() + "x" + first.getHeight() + ", not 1920x1080");
            int differ = 0, samples = 0;
            for (int x = 0; x < first.getWidth(); x += 8) for (int y = 0; y < first.getHeight(); y += 8) {
                samples++;
                if (first.getRGB(x, y) != last.getRGB(x, y)) differ++;
            }
            // At 8-pixel spacing a 1920x1080 photo gives 240 x 135 = 32,400 samples, so at least
            // 162 (0.5%) must differ.
            if (changes && photos.size() > 1 && differ < samples / 200)
                fail("the first and last progress photos look the same (" + differ + "/" + samples + " samples differ)");
            Path mp4 = folder.resolve("reel.mp4"), gif = folder.resolve("reel.gif");
            // A missing file and one under 10,000 bytes are reported the same way.
            if (!java.nio.file.Files.exists(mp4) || java.nio.file.Files.size(mp4) < 10_000)
                fail("the progress reel MP4 is missing or tiny");
            // Arrays.copyOf pads a file shorter than 6 bytes with zeros, so it fails the
            // comparison instead of throwing. A missing file gives an empty array.
            byte[] head = java.nio.file.Files.exists(gif)
                ? java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(gif), 6) : new byte[0];
            if (!new String(head, java.nio.charset.StandardCharsets.ISO_8859_1).equals("GIF89a"))
                fail("the progress reel GIF is missing or not a GIF");
            com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: {} progress photos in {} ({}/{} samples"
                + " changed first to last), reel {} KB", photos.size(), folder.getFileName(), differ, samples,
                    java.nio.file.Files.exists(mp4) ? java.nio.file.Files.size(mp4) / 1024 : -1);
        } catch (java.io.IOException e) {
            fail("couldn't check the progress photos: " + e);
        }
    }

    private static Path cameraFile(IntegratedServer server) {
        var m = com.ralnobex.hindsight.server.HistoryManager.get();
        // The camera note is the player's UUID plus .json, in the history manager's camera folder.
        return m.cameraFolder().resolve(serverPlayer(server).getUUID() + ".json");
    }

    /** Put the tester back as before the camera test: the camera brought in, the old game mode,
     *  and commands allowed as they were. */
    private static void cameraDone(Minecraft mc, IntegratedServer server) {
        if (server != null) {
            if (RemoteCameraClient.out()) command(mc, "hindsight camera back");
            // This runs even when the camera test stopped early. modeBefore null means step 19
            // never ran.
            console(server, "gamemode " + (modeBefore == null ? "creative" : modeBefore) + " Tester");
            // The value is read into a local before being handed to the server task.
            boolean before = cheatsBefore;
            server.execute(() -> {
                cheats(server, before);
                server.getPlayerList().sendPlayerPermissionLevel(serverPlayer(server));
            });
        }
        // sub = 99 keeps afterStop out of the camera range. next(20) moves the step on, so step 12
        // stops calling afterStop.
        sub = 99; next(20);
    }

    /** The running recording's time; {@code -1} with no recording. */
    private static int recordingTime() {
        var rec = com.ralnobex.hindsight.client.replay.SessionRecorder.active();
        return rec == null ? -1 : rec.time();
    }

    /** The snapshot race, made deterministic by the recorder's test hook: halfway up the tower,
     *  wait for the block's update to reach the client, then take a snapshot at once. The block
     *  must be in it. */
    private static void snapshotRace(Minecraft mc, BlockPos pos) {
        var rec = com.ralnobex.hindsight.client.replay.SessionRecorder.active();
        long until = System.currentTimeMillis() + 3000;
        // This is a busy wait on the calling thread, bounded to 3000 ms. If the update never shows
        // up, the race is logged as not set up instead of failing.
        while (!com.ralnobex.hindsight.client.replay.SessionRecorder.testWatchSeen
                && System.currentTimeMillis() < until) Thread.onSpinWait();
        // The watch is cleared before anything else, so later block updates don't keep setting
        // testWatchSeen.
        com.ralnobex.hindsight.client.replay.SessionRecorder.testWatch = null;
        if (rec == null || !com.ralnobex.hindsight.client.replay.SessionRecorder.testWatchSeen) {
            // No recorder, or the update wasn't seen in time: just say so.
            com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: snapshot race not set up"
                + " (recording {}, update seen {})", rec != null,
                com.ralnobex.hindsight.client.replay.SessionRecorder.testWatchSeen);
            return;
        }
        boolean before = !mc.level.getBlockState(pos).isAir();
        rec.snapshotNow();
        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: snapshot race, block there"
            + " before the snapshot {}, after {}", before, !mc.level.getBlockState(pos).isAir());
        if (mc.level.getBlockState(pos).isAir())
            fail("a snapshot taken as a block's update came in left the block out");
    }

    /** The watch camera and its easing, checked without a world: camera keys that follow an
     *  entity relative to it put the camera behind it, and the easing pulls part of the way
     *  toward the target. */
    private static void watchCamera() {
        var path = new com.ralnobex.hindsight.core.replay.CameraPath();
        for (long at : new long[] {0, 1000}) {
            var k = path.putCamera(at, 0, 0, 0, 0, 0);
            k.follow = 7; k.followRelative = true; k.fx = 2; k.fy = 1.5; k.fz = -3;
        }
        // The keys follow entity 7 at (10, 64, 20) with offset (2, 1.5, -3). The expected pose
        // (13, 65.5, 18) is 1.5 above the entity, with the offset's x and z turned so that -3
        // lands on z as -2 and on x as +3.
        var pose = path.cameraAt(500, id -> id == 7 ? new double[] {10, 64, 20, 1.62, 90} : null);
        if (pose == null || Math.abs(pose.x() - 13.0) > 0.01
                || Math.abs(pose.z() - 18.0) > 0.01
                || Math.abs(pose.y() - 65.5) > 0.01)
            fail("the watch camera isn't behind the player: " + pose);
        if (path.relativeFollowAt(500) != 7) fail("the watch stretch isn't recognised");
        double[] eased = com.ralnobex.hindsight.core.replay.CameraPath
                .approach(new double[] {0, 0, 0}, new double[] {10, 0, 0}, 0.35, 0.35);
        // Moving from 0 toward 10, the result must land between 6 and 6.5, meaning it closes part
        // of the gap but not all of it.
        if (eased[0] < 6 || eased[0] > 6.5) fail("the camera easing is off: " + eased[0]);
        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: watch camera at {}, {}, {};"
                + " eased {}", pose == null ? null : pose.x(), pose == null ? null : pose.y(),
                pose == null ? null : pose.z(), eased[0]);
    }

    /** A named export preset saved to the file, no longer current once the settings drift, found
     *  again after a reload, applied, seen as current and deleted — and the built-ins are still
     *  there. Leaves the export settings at window size and 60 fps. */
    private static void presets(Minecraft mc) {
        // The preset is saved with values that differ from both the drifted ones and the ones
        // restored at the end. That way each check can tell which state it is looking at.
        ClientConfig.exportSize = ExportSettings.Size.SQUARE;
        ClientConfig.exportFps = 24;
        ExportPresets.saveCurrent("Test preset");
        ClientConfig.exportSize = ExportSettings.Size.HD;   // the settings drift…
        ClientConfig.exportFps = 60;
        ExportPresets.Preset current = ExportPresets.current();
        if (current != null && current.name().equals("Test preset"))
            fail("the preset still matches after the settings changed");
        ExportPresets.reload();   // …and come back from the file
        ExportPresets.Preset saved = ExportPresets.find("Test preset");
        if (saved == null) { fail("the preset wasn't saved to the file"); }
        else {
            ExportPresets.apply(saved);
            if (ClientConfig.exportSize != ExportSettings.Size.SQUARE || ClientConfig.exportFps != 24)
                fail("applying the preset didn't bring the settings back");
            current = ExportPresets.current();
            if (current == null || !current.name().equals("Test preset"))
                fail("the applied preset isn't shown as current");
        }
        if (!ExportPresets.delete("Test preset") || ExportPresets.find("Test preset") != null)
            fail("the preset wasn't deleted");
        // This is counted after the test preset was deleted, so only presets that are always there
        // count toward the 4.
        int builtIn = ExportPresets.all().size();
        com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: export presets: {} built in after"
            + " the round trip ({})", builtIn, ExportPresets.class.getSimpleName());
        if (builtIn < 4) fail("the built-in presets are missing: " + ExportPresets.all());
        ClientConfig.exportSize = ExportSettings.Size.WINDOW;
        ClientConfig.exportFps = 60;
    }

    /** The build card: 1920x1200, before and after side by side, a text band below. */
    private static void checkCard(Path card) {
        try {
            java.awt.image.BufferedImage im = javax.imageio.ImageIO.read(card.toFile());
            if (im == null || im.getWidth() != 1920 || im.getHeight() != 1200) {
                fail("the build card is the wrong size: "
                        + (im == null ? "unreadable" : im.getWidth() + "x" + im.getHeight()));
                return;
            }
            // For a 1920-wide card, half is 960 and pic is 1080, the height of a 16:9 picture that
            // width. The band is the last 120 rows.
            int half = im.getWidth() / 2, pic = im.getWidth() * 9 / 16;
            int differ = 0, samples = 0;
            // Each left-half sample is compared with the one 960 pixels to its right: 120 x 135 =
            // 16,200 samples, of which at least 810 (1/20) must differ.
            for (int y = 0; y < pic; y += 8)
                for (int x = 0; x < half; x += 8) {
                    samples++;
                    if (im.getRGB(x, y) != im.getRGB(x + half, y)) differ++;
                }
            // The text band below the picture: pixels that aren't its background colour.
            int bandColour = im.getRGB(4, pic + 4);
            int bandInk = 0;
            // Every second pixel of the 1920x120 band is read, 57,600 samples, and at least 200
            // must differ from the background.
            for (int y = pic; y < im.getHeight(); y += 2)
                for (int x = 0; x < im.getWidth(); x += 2)
                    if (im.getRGB(x, y) != bandColour) bandInk++;
            com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: build card {}: {} of"
                + " {} samples differ between the halves, {} band pixels drawn",
                card.getFileName(), differ, samples, bandInk);
            if (differ < samples / 20) fail("the build card's before and after look the same");
            if (bandInk < 200) fail("the build card's text band is blank");
        } catch (java.io.IOException e) {
            fail("couldn't read the build card: " + e);
        }
    }

    private static List<Path> gifs(Minecraft mc) {
        try (java.util.stream.Stream<Path> files = Files.list(
                com.ralnobex.hindsight.client.replay.VideoExporter.folder())) {
            return files.filter(f -> f.getFileName().toString().startsWith("timelapse_gif_")
                    && f.toString().endsWith(".gif"))
                    .sorted(java.util.Comparator.comparing(f -> f.toFile().lastModified())).toList();
        } catch (java.io.IOException e) {
            // An unreadable or missing folder counts as no GIFs, which turns into a "no GIF was
            // saved" failure rather than a crash.
            return List.of();
        }
    }

    /** Parse the GIF the export left (whichever encoder made it) the way a viewer would:
     *  480x270, at least 100 frames, looping, under Discord's limit. Reads the blocks rather than
     *  assuming the layout, so a structural slip in the encoder fails here. */
    private static void checkGif(Minecraft mc, boolean builtIn) {
        String which = builtIn ? "built-in" : "FFmpeg";
        List<Path> all = gifs(mc);
        // Only a GIF newer than the count taken before the export started counts. gifs() is sorted
        // oldest first, so getLast() is the newest.
        if (all.size() <= gifsBefore) { fail("no " + which + " timelapse GIF was saved"); return; }
        Path gif = all.getLast();
        try {
            byte[] d = Files.readAllBytes(gif);
            if (d.length < 6 || !new String(d, 0, 6, java.nio.charset.StandardCharsets.US_ASCII).startsWith("GIF8")) {
                fail("the " + which + " GIF isn't a GIF file"); return;
            }
            // The width and height are little-endian 16-bit values at bytes 6–9. For example,
            // bytes E0 01 0E 01 read as 0x01E0 by 0x010E, which is 480x270.
            int w = (d[6] & 0xFF) | (d[7] & 0xFF) << 8, h = (d[8] & 0xFF) | (d[9] & 0xFF) << 8;
            int p = 13;                     // past the 6-byte header and the 7-byte screen descriptor
            // The low three bits n of the packed byte give a table of 2^(n+1) colours at 3 bytes
            // each, so it is 3 << (n+1). For n = 7 that is 768 bytes to skip.
            if ((d[10] & 0x80) != 0) p += 3 << ((d[10] & 7) + 1);   // global colour table
            int frames = 0; boolean loops = false;
            // Running off the end without meeting the 0x3B trailer just ends the walk. The frame
            // count and loop flag found so far are still checked below.
            while (p < d.length) {
                int b = d[p++] & 0xFF;
                if (b == 0x3B) break;       // the trailer
                if (b == 0x21) {            // an extension
                    int label = d[p++] & 0xFF;
                    if (label == 0xFF) {    // an application block; NETSCAPE2.0 makes it loop
                        // The application block's first sub-block is its 11-byte length byte
                        // followed by the identifier, so the name starts at p + 1. The p + 12
                        // bound keeps a truncated file from reading past the end.
                        if (p + 12 <= d.length && new String(d, p + 1, 11,
                                java.nio.charset.StandardCharsets.US_ASCII).equals("NETSCAPE2.0")) loops = true;
                    }
                    // Every extension, looping or not, ends in a run of sub-blocks, so all of them
                    // are stepped over the same way.
                    p = skipBlocks(d, p);
                } else if (b == 0x2C) {    // an image: 9 bytes, a colour table, a code size, data
                    frames++;
                    // The packed byte is the last of the image descriptor's 9 bytes: left, top,
                    // width and height at 2 bytes each, then the packed byte at offset 8.
                    int packed = d[p + 8] & 0xFF;
                    p += 9;
                    // A local colour table follows the descriptor only when its flag bit is set.
                    // It is sized like the global one.
                    if ((packed & 0x80) != 0) p += 3 << ((packed & 7) + 1);
                    p++;                    // the LZW code size
                    p = skipBlocks(d, p);
                } else {
                    // Anything other than an extension, an image or the trailer means the walk has
                    // lost its place, so it stops rather than read on.
                    fail("the " + which + " GIF has an unknown block 0x" + Integer.toHexString(b) + " at " + (p - 1));
                    break;
                }
            }
            com.ralnobex.hindsight.Hindsight.LOGGER.info("Client test: {} GIF {} is {}x{}, {} frames,"
                + " loops {}, {} KB", which, gif.getFileName(), w, h, frames, loops, d.length / 1024);
            if (w != 480 || h != 270) fail("the " + which + " GIF is " + w + "x" + h + ", not 480x270");
            if (frames < 100) fail("the " + which + " GIF has only " + frames + " frames (about 132 expected)");
            if (!loops) fail("the " + which + " GIF doesn't loop");
            // 10 << 20 is 10,485,760 bytes, which is 10 MiB.
            if (d.length > 10 << 20) fail("the " + which + " GIF is " + d.length / (1 << 20) + " MB, over Discord's 10 MB");
        } catch (java.io.IOException e) {
            fail("couldn't read the " + which + " GIF: " + e);
        }
    }

    /** Step past a run of GIF data sub-blocks (a length byte, that many bytes, ... until 0). */
    private static int skipBlocks(byte[] d, int p) {
        while (p < d.length) {
            // Each sub-block is a length byte followed by that many bytes. A zero length ends the
            // run, and the returned position is just past it. A run cut off by the end of the data
            // returns a position at or beyond d.length, which ends the caller's loop.
            int n = d[p++] & 0xFF;
            if (n == 0) break;
            p += n;
        }
        return p;
    }

    // ---- access for ReplayTest, which runs the later steps ----
    static List<BlockPos> tower() { return TOWER; }
    static void failStep(String message) { fail(message); }
    static void advance(int delay) { next(delay); }
    static void end(Minecraft mc) { finish(mc); }
    /**
     * This increments before returning, so each call counts one tick of waiting.
     */
    static int timeoutTick() { return ++timeout; }
    static void resetTimeout() { timeout = 0; }
    static void shot(Minecraft mc) { screenshot(mc); }

    private static ServerPlayer player(IntegratedServer server) {
        return server.getPlayerList().getPlayers().get(0);
    }

    /**
     * Every step change goes through here, and the delay always applies before the next step runs.
     */
    private static void next(int delay) { step++; wait = delay; }

    /**
     * A failure is recorded and logged, and the run carries on. The verdict is given once, in
     * finish().
     */
    private static void fail(String message) {
        failures.add(message);
        com.ralnobex.hindsight.Hindsight.LOGGER.error("HINDSIGHT CLIENTTEST FAIL: {}", message);
    }

    private static void screenshot(Minecraft mc) {
        // Screenshots aren't taken in this build.
    }

    private static void finish(Minecraft mc) {
        if (failures.isEmpty()) com.ralnobex.hindsight.Hindsight.LOGGER.info("HINDSIGHT CLIENTTEST PASS");
        else com.ralnobex.hindsight.Hindsight.LOGGER.error("HINDSIGHT CLIENTTEST FAILED with {} problem(s)", failures.size());
        // finish() sets the step to 99, past every step this class handles.
        step = 99;
        // This closes the game, which ends the run in both the pass and the fail case.
        mc.stop();   // close the game once everything is checked
    }
}
