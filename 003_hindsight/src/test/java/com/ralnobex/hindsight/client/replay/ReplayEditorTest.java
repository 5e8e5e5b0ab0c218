/*
 * Drives a running game client through the replay editor and checks the camera path it builds,
 * then checks CameraPath's interpolation directly. The game-driven tests share two helpers: watch
 * records a short session, leaves, opens the replay and opens the editor paused, and click presses
 * a button by its label. Each test then sends text commands through Game.run and reads the path
 * held by ReplayViewer.current(). Order matters: a seek back rebuilds the world and closes the
 * editor, so the timelapse key must reopen it before any further clicks. The last two tests build
 * paths by hand with the path helper and need no game.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.CameraPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_364;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayEditorTest {

    /**
     * Records a short session with Alex near by, leaves to the title screen, watches the replay
     * from the list and opens the editor with the open key; the replay is paused there.
     */
    static ReplayEditorScreen watch(Game game) throws Exception {
        game.run("join Alex", "as Alex tp 3 -60 3");
        // Records are stamped with the wall clock; Tester's steps put some seconds apart.
        Thread.sleep(2000);
        game.run("tp 1 -60 1");
        Thread.sleep(2000);
        game.run("tp 2 -60 1", "leave");
        // Leaving packs the recording in the background. This loop polls up to 100 times at 50 ms,
        // five seconds in all, for a .hsr file before the list is opened, and carries on without
        // error if none appears.
        Path replays = game.dir.resolve("hindsight/replays");
        for (int i = 0; i < 100 && !hsr(replays); i++) Thread.sleep(50);
        game.run("click Replays", "click 20", "click Watch", "tick 20");
        game.run("key key.tghindsight.timelapse", "tick", "click Pause");
        // assertInstanceOf checks that field_1755 holds the editor and also returns it cast, so
        // callers get the screen itself.
        return assertInstanceOf(ReplayEditorScreen.class, game.client().field_1755);
    }

    /**
     * True when the folder holds any file ending in .hsr. The Files.list stream is closed by
     * try-with-resources, so the directory handle is not left open.
     */
    private static boolean hsr(Path dir) throws Exception {
        try (var files = Files.list(dir)) {
            return files.anyMatch(f -> f.toString().endsWith(".hsr"));
        }
    }

    /** Clicks the n-th (from 0) widget labelled exactly so, by its place on the screen. */
    static void click(Game game, String label, int nth) throws Exception {
        for (class_364 child : game.client().field_1755.method_25396()) {
            // Short-circuiting means nth is decremented only for widgets whose label matches, so
            // nth counts matching widgets alone. For example, "<" with nth 1 picks the second "<"
            // button in child order.
            if (child instanceof class_339 w && w.method_25369().getString().equals(label) && nth-- == 0) {
                // Clicks two pixels in from the point that method_46426 and method_46427 give, so
                // the press lands inside the widget rather than on its edge.
                game.run("click " + (w.method_46426() + 2) + " " + (w.method_46427() + 2));
                return;
            }
        }
        // Reached when fewer than nth + 1 matching widgets exist, so a missing button fails the
        // test instead of being skipped.
        throw new AssertionError("no " + label);
    }

    @Test
    void keyframesAreAddedStretchedDeletedAndPreviewedAlongThePath(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            watch(game);
            // The viewer and its path are fetched once and used after the editor closes and
            // reopens, so the later assertions rely on the same CameraPath object staying in use.
            ReplayViewer viewer = ReplayViewer.current();
            CameraPath path = viewer.path();
            // Stretching with no keyframe yet is refused.
            assertTrue(game.run("click Slower", "screen").contains("Select a keyframe after the first"));
            // Keys are added at three moments one second of playback apart (Play, 20 ticks,
            // Pause). Between them the camera flies 6 along x, then 6 along z.
            game.run("fly 0 10 0 0 0", "click Add key", "fly 6 0 0", "click Play", "tick 20", "click Pause", "tick", "click Add key",
                    "fly 0 0 6", "click Play", "tick 20", "click Pause", "tick", "click Add key");
            assertEquals(3, path.camera.size());
            // Video times of 0, 1000 and 2000 ms show that each key lands one second of playback
            // after the one before it.
            assertEquals(List.of(0L, 1000L, 2000L), path.camera.stream().map(k -> k.video).toList());
            double x = path.camera.get(1).x;
            assertEquals(path.camera.get(0).x + 6, x, 1e-9, "each key is where the camera flew");
            // The last key is selected: slower widens the gap before it, and the rest moves along.
            assertTrue(game.run("click Slower", "screen").contains("This stretch now plays at 0.80x."));
            // Worked: at 0.80x the 1000 ms gap from 1000 to 2000 becomes 1250 ms, so the last key
            // moves from 2000 to 2250, and its paired time key moves with it.
            assertEquals(2250, path.camera.get(2).video);
            assertEquals(2250, path.time.get(2).video);
            // Back to the start (the world is rebuilt, which closes the editor) and the editor again:
            // nothing is selected, so deleting does nothing.
            game.run("click -5s", "tick 20", "key key.tghindsight.timelapse", "tick");
            assertTrue(game.run("click x", "screen").contains("Camera path: 3 keyframes"));
            // Stepping back from no selection wraps to the middle key, which goes; its time key
            // with it.
            click(game, "<", 1);
            // The middle key's replay moment is read from path.time before that key is deleted,
            // and it must match the clock the step back sought to.
            assertEquals(path.time.get(1).replay, viewer.clock(), "the replay went to the key's moment");
            game.run("click x");
            // Deleting the middle key leaves the first key and the stretched last key, still at 0
            // and 2250 ms; the later key is not pulled back.
            assertEquals(List.of(0L, 2250L), path.camera.stream().map(k -> k.video).toList());
            assertEquals(2, path.time.size());
            // The interpolation button moves from Catmull-Rom to LINEAR, and + sets the FOV of the
            // selected key, which is now the one at index 1, to 75.
            game.run("click Catmull-Rom", "click +");
            assertEquals(CameraPath.Interp.LINEAR, path.interp);
            assertEquals(75f, path.camera.get(1).fov, "the selected key takes the FOV");
            game.run("click Preview");
            assertNull(game.client().field_1755, "the editor makes way for the preview");
            // The camera passes along the line between the two keys.
            List<Double> along = new ArrayList<>();
            // Samples the player's x offset from the first key on each tick, for at most 50 ticks
            // or until the preview ends. The two keys are 6 apart in x, so a value strictly
            // between 0.5 and 5.5 shows the camera passed between them rather than jumping.
            for (int i = 0; i < 50 && viewer.previewing(); i++) {
                game.run("tick");
                along.add(game.client().field_1724.method_23317() - path.camera.get(0).x);
            }
            assertTrue(along.stream().anyMatch(a -> a > 0.5 && a < 5.5), along.toString());
            // The last frame drawn before the preview's end is within a tick of the last key.
            assertEquals(path.camera.get(1).z, game.client().field_1724.method_23321(), 0.3, "the preview ends at the last key");
            assertEquals(75.0, game.client().field_1773.method_3196(null, 0, true), 1e-6, "at the last key's FOV");
        }
    }

    @Test
    void pickingAnEarlierKeySeeksBackAndPutsTheCameraOnIt(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            watch(game);
            CameraPath path = ReplayViewer.current().path();
            // Two keys one second apart; after the second, the clock is past the first key, so
            // selecting the first with < must seek backward.
            game.run("fly 0 2 -6 0 0", "click Add key", "click Play", "tick 20", "click Pause", "tick", "fly 3 -2 6", "click Add key");
            // The first key is earlier than now: the world is rebuilt, which closes the editor.
            click(game, "<", 1);
            // Twenty ticks let the rebuilt world load before the camera position is read.
            game.run("tick 20");
            CameraPath.CamKey first = path.camera.getFirst();
            assertEquals(path.time.getFirst().replay, ReplayViewer.current().clock());
            // All three coordinates are compared as one list, so a failure shows the whole
            // position.
            assertEquals(List.of(first.x, first.y, first.z), List.of(game.client().field_1724.method_23317(),
                    game.client().field_1724.method_23318(), game.client().field_1724.method_23321()));
        }
    }

    @Test
    void aPathIsRecordedByFlyingUntilTheEditorOpensAgain(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            watch(game);
            CameraPath path = ReplayViewer.current().path();
            // before and started bracket the start of recording, and last and stopped bracket its
            // stop. The path length in ms must therefore lie between the shortest possible span,
            // last - started, and the longest, stopped - before.
            long before = System.currentTimeMillis();
            game.run("fly 0 10 0 0 0", "click Play", "tick", "click Record path");
            long started = System.currentTimeMillis();
            assertNull(game.client().field_1755, "the editor makes way for the flight");
            double x0 = path.camera.getFirst().x;
            // Two moves of 4 in x with ticks between them, so some key should sit exactly at x0 +
            // 8.
            game.run("fly 4 0 0", "tick 10", "fly 4 0 0", "tick 10");
            // Stopping while the replay seeks back and rebuilds its world is a press the loading
            // screen takes: the recording goes on.
            game.run("key key.tghindsight.replay.back", "key key.tghindsight.timelapse", "tick");
            assertTrue(PathRecorder.recording());
            long last = System.currentTimeMillis();
            // This second timelapse press comes after the rebuild has had 20 ticks. It is the
            // press that ends the recording and reopens the editor.
            game.run("tick 20", "fly 4 0 0", "key key.tghindsight.timelapse", "tick");
            long stopped = System.currentTimeMillis();
            assertInstanceOf(ReplayEditorScreen.class, game.client().field_1755);
            // The count shows over the hotbar.
            assertTrue(game.client().field_1773.lastFrame.texts().stream().anyMatch(t -> t.text().matches(
                    "Camera path recorded: \\d+ keyframes added\\.")));
            assertTrue(path.camera.size() >= 4, path.camera.size() + " keys");
            // The flight, key by key, ending where the camera stopped.
            assertTrue(path.camera.stream().anyMatch(k -> k.x == x0 + 8));
            assertEquals(game.client().field_1724.method_23317(), path.camera.getLast().x, 1e-9);
            // Key times are the wall clock's since the start, each with the replay's moment.
            assertEquals(0, path.camera.getFirst().video);
            assertTrue(path.length() >= last - started && path.length() <= stopped - before, path.length() + " ms");
            // Every camera key is paired with one time key that holds the replay moment.
            assertEquals(path.camera.size(), path.time.size());
        }
    }

    @Test
    void theCameraFollowsOrbitsShakesAndGoesFromMarkerToMarker(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            watch(game);
            ReplayViewer viewer = ReplayViewer.current();
            CameraPath path = viewer.path();
            game.run("click Camera: free");
            // The camera button's label changes from free to a Follow: mode, matched here by the
            // start of its widget text.
            assertTrue(game.run("screen").contains("[widget] class_4185 \"Follow: "));
            game.run("click Follow:");
            assertTrue(viewer.editFollowRelative, "then watching the same player");
            // Orbit builds keys around the viewed point from the position reached after flying -8
            // in x; Shake sets the path's shake, checked below as 0.5.
            game.run("fly -8 0 0", "click Orbit", "click Shake");
            // A closed circle of keys around the point in view, starting where the camera is.
            assertEquals(13, path.camera.size());
            assertEquals(game.client().field_1724.method_23317(), path.camera.getFirst().x, 1e-9);
            // The first and last keys share z, which closes the circle: 13 keys make 12 steps
            // round it.
            assertEquals(path.camera.getFirst().z, path.camera.getLast().z, 1e-9);
            assertEquals(0.5, path.shake);
            // The marker is taken at the current clock. After seeking 5 s back and reopening the
            // editor, Marker > must jump forward to it.
            int marked = viewer.clock();
            game.run("click Add marker", "click -5s", "tick 20", "key key.tghindsight.timelapse", "tick");
            // The expected label is built as "0:0" plus whole seconds, so it holds only while the
            // marker is under ten seconds in. For example, a clock of 3400 gives "Marker at 0:03".
            assertTrue(game.run("click Marker >", "screen").contains("Marker at 0:0" + marked / 1000));
            assertEquals(marked, viewer.clock());
        }
    }

    /**
     * Builds a path from alternating video-time and x values; for example, 0, 0, 1000, 10 gives
     * keys at 0 ms with x 0 and at 1000 ms with x 10. The other putCamera arguments are fixed at
     * 64 and zeros, so only x varies.
     */
    private static CameraPath path(CameraPath.Interp interp, double... videoAndX) {
        CameraPath p = new CameraPath();
        p.interp = interp;
        for (int i = 0; i < videoAndX.length; i += 2) p.putCamera((long) videoAndX[i], videoAndX[i + 1], 64, 0, 0, 0);
        return p;
    }

    @Test
    void keyframesInterpolateByTheirKindThroughEveryKey() {
        CameraPath linear = path(CameraPath.Interp.LINEAR, 0, 0, 1000, 10);
        linear.camera.get(0).yaw = 170;
        linear.camera.get(1).yaw = -170;
        CameraPath.Pose mid = linear.cameraAt(500);
        // Linear at the halfway point: 500 of 1000 ms between x 0 and 10 gives 5.
        assertEquals(5, mid.x(), 1e-9);
        // Going from 170 to -170 the short way crosses 180 (170 to 190), whereas a plain average
        // of the two numbers would give 0.
        assertEquals(180, mid.yaw(), 1e-3, "the yaw turns the short way round");
        // Catmull-Rom passes through the middle key and bows out beyond the straight line.
        CameraPath catmull = path(CameraPath.Interp.CATMULL_ROM, 0, 0, 1000, 10, 2000, 0);
        assertEquals(10, catmull.cameraAt(1000).x(), 1e-9);
        // With keys at x 0, 10, 0 the curve overshoots, so at 500 ms it lies above the chord value
        // of 5.
        assertTrue(catmull.cameraAt(500).x() > 5);
        // The natural cubic spline through the same keys: 5 + 11.25 / 6 at 500.
        assertEquals(6.875, path(CameraPath.Interp.CUBIC, 0, 0, 1000, 10, 2000, 0).cameraAt(500).x(), 1e-9);
        // A key with its own interpolation makes its segment straight in a curved path.
        CameraPath fixed = path(CameraPath.Interp.CATMULL_ROM, 0, 0, 1000, 10, 2000, 0, 3000, 10);
        fixed.camera.get(1).fixed = CameraPath.Interp.LINEAR;
        // Key 1 is fixed to LINEAR, so its 1000 to 2000 segment, from x 10 to 0, gives exactly 5
        // at the midpoint even though the path is curved.
        assertEquals(5, fixed.cameraAt(1500).x(), 1e-9);
        // Between two spectating keys the camera stays with the first entity until the second.
        fixed.camera.get(2).spectate = 7;
        fixed.camera.get(3).spectate = 8;
        // At 2999, one ms before key 3, the pose still carries spectate 7 and key 2's x of 0
        // rather than moving toward key 3's 10; at 3000 it switches to 8.
        assertEquals(7, fixed.cameraAt(2999).spectate());
        assertEquals(0, fixed.cameraAt(2999).x(), 1e-9);
        assertEquals(8, fixed.cameraAt(3000).spectate());
    }

    @Test
    void videoTimeMapsToReplayTimeFieldOfViewAndTimeOfDay() {
        CameraPath p = path(CameraPath.Interp.LINEAR, 0, 0, 1000, 0, 2000, 0);
        p.putTime(0, 100);
        p.putTime(1000, 300);
        // Time keys map 0 to 100 and 1000 to 300; video 250 is a quarter of the way along, giving
        // 100 + 0.25 × 200 = 150. Outside the keys the result is clamped to the first or last
        // value.
        assertEquals(150, p.replayAt(250));
        assertEquals(100, p.replayAt(-50));
        assertEquals(300, p.replayAt(5000));
        // The field of view eases between the keys that set one; a key without one is passed over.
        p.camera.get(0).fov = 70;
        p.camera.get(2).fov = 90;
        // Key 1 sets no FOV, so the easing runs from 0 to 2000 ms. At 500, t = 0.25 and 3t² − 2t³
        // = 0.15625, hence 70 + 20 × 0.15625. Past the last key the FOV holds at 90.
        assertEquals(70 + 20 * 0.15625, p.fovAt(500), 1e-4);
        assertEquals(90, p.fovAt(2500));
        // The day runs on forward past midnight.
        p.camera.get(0).dayTime = 23000;
        p.camera.get(1).dayTime = 500;
        // Day 23000 at 0 ms and 500 at 1000 ms run forward 1500 ticks through 24000. Three
        // quarters along gives 23000 + 1125 = 24125, which wraps to 125. A path with no keys gives
        // -1.
        assertEquals(125, p.dayTimeAt(750));
        assertEquals(-1, new CameraPath().dayTimeAt(0));
        // Shaking moves the camera a little and smoothly; off, it does not move at all.
        assertNull(p.shakeAt(100));
        p.shake = 1;
        // Two samples 16 ms apart check that the offset stays small (at most 0.04) and changes
        // little between frames. With shake at 0, shakeAt returns null.
        double[] a = p.shakeAt(1000), b = p.shakeAt(1016);
        assertTrue(Math.abs(a[0]) <= 0.04 && Math.abs(a[0] - b[0]) < 0.005);
    }
}
