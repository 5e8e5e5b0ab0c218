package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.VideoExporter;
import com.ralnobex.hindsight.client.replay.Visuals;
import com.ralnobex.hindsight.client.ui.BuildCard;
import com.ralnobex.hindsight.client.ui.PlaybackScreen;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.PlaybackData;
import com.ralnobex.hindsight.core.Positions;
import com.ralnobex.hindsight.core.Replay;
import com.ralnobex.hindsight.net.Payloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2669;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_638;

/// One timelapse being played back on the client: receives the transferred data, shows the
/// recorded block states in the world, and drives the camera, ghost builders and controls.
public final class ClientPlayback {

    /// Flags for replayed block writes: notify listeners without updating neighbour shapes.
    private static final int SET_FLAGS = 18;

    /// Upper bound on changes accepted when decoding a received timelapse.
    private static final int MAX_CHANGES = 5_000_000;

    /// Timelapse length presets cycled with the in-screen button.
    public static final int[] LENGTHS = {15, 30, 60, 120, 300, 600};

    /// A transfer being reassembled from its parts.
    private static final class Loading {
        /**
         * Fields hold the start message, the parts by index, how many distinct parts have arrived,
         * and milestones and control that came before the data was complete.
         */
        final Payloads.SStart start;
        final byte[][] parts;
        int received;
        List<Payloads.MilestoneInfo> milestones = List.of();
        Payloads.SControl control;

        Loading(Payloads.SStart start) {
            this.start = start;
            // A start announcing zero parts still gets one slot, so a single part with index 0
            // completes it; a zero-length array would reject every part and the transfer would
            // never finish.
            this.parts = new byte[Math.max(1, start.parts())][];
        }
    }

    private static Loading loading;
    private static ClientPlayback active;

    // ---- network handlers ------------------------------------------------------------------

    /// A timelapse starts arriving. A new start supersedes any in-flight transfer or active replay.
    public static void onStart(Payloads.SStart start) {
        if (!start.host() && !ClientConfig.acceptShared) {
            HindsightClient.send(new Payloads.CLeave(start.session())); // don't even download it
            return;
        }
        // A running replay restores its real blocks before the new transfer starts.
        if (active != null) active.finish(null);
        loading = new Loading(start);
        if (!start.host()) message(class_2561.method_43469("hindsight.msg.joining", start.hostName()));
    }

    public static void onData(Payloads.SData update) {
        Loading pending = loading;
        if (pending == null || pending.start.session() != update.session()) return;
        if (update.part() < 0 || update.part() >= pending.parts.length) return; // malformed
        // Only the first arrival of each index is counted. A repeated part replaces the stored
        // bytes without advancing the count, so completion needs every slot filled.
        if (pending.parts[update.part()] == null) pending.received++;
        pending.parts[update.part()] = update.data();
        if (pending.received < pending.parts.length) return;

        // Cleared before decoding so a failed decode leaves no stale transfer, and later parts for
        // this session are dropped.
        loading = null;
        try {
            PlaybackData data = PlaybackData.decode(PlaybackData.join(pending.parts), MAX_CHANGES);
            ClientPlayback p = new ClientPlayback(pending.start, data);
            p.milestones = pending.milestones;
            // Set before begin(), because begin() clears it again when there is no world or
            // player.
            active = p;
            p.begin();
            // Applied after begin() so the stored control overrides the defaults begin() set up.
            if (pending.control != null) p.applyControl(pending.control); // control received while loading
        } catch (Exception e) {
            // Unreadable data: report it and leave the session.
            Hindsight.LOGGER.error("Could not read timelapse data", e);
            message(class_2561.method_43471("hindsight.msg.bad_data"));
            HindsightClient.send(new Payloads.CLeave(pending.start.session()));
        }
    }

    public static void onControl(Payloads.SControl control) {
        if (active != null && active.session == control.session()) active.applyControl(control);
        else if (loading != null && loading.start.session() == control.session())
            loading.control = control; // latest state wins once parsed
    }

    public static void onMilestones(Payloads.SMilestones update) {
        if (active != null && active.session == update.session()) {
            active.milestones = update.milestones();
            active.placeMilestones();
        } else if (loading != null && loading.start.session() == update.session()) {
            loading.milestones = update.milestones();
        }
    }

    public static void onEnd(Payloads.SEnd end) {
        if (loading != null && loading.start.session() == end.session()) loading = null;
        // When the host stopped its own session the end is silent; everyone else is told the
        // reason.
        if (active != null && active.session == end.session())
            active.finish(end.reason().equals("hindsight.end.host_stopped") && active.host
                ? null : class_2561.method_43471(end.reason()));
    }

    // ---- server updates and chunk loads -----------------------------------------------------

    /// A live server update for a position the active replay owns: the real state is held and
    /// restored when playback ends. Returns true when the update was absorbed.
    public static boolean holdServerUpdate(class_2338 pos, class_2680 state) {
        ClientPlayback p = active;
        // Updates for another world pass through untouched.
        if (p == null || class_310.method_1551().field_1687 != p.level) return false;
        if (!p.positions.contains(pos.method_10063())) return false;
        // The newest server state replaces the snapshot, so finish() restores what the server last
        // sent rather than what was there at the start.
        p.real.put(pos.method_10063(), state);
        return true;
    }

    /// A chunk loaded under an active replay: record its real states and re-apply what the
    /// replay currently shows there.
    public static void onChunkLoad(class_2818 chunk) {
        ClientPlayback p = active;
        if (p == null || chunk.method_12200() != p.level) return;
        List<Long> inChunk = p.byChunk.get(Mc.chunkKey(chunk.method_12004()));
        if (inChunk == null) return;
        for (long pos : inChunk) {
            class_2338 bp = class_2338.method_10092(pos);
            // A freshly loaded chunk carries server blocks, so its real state is recorded again
            // and the replayed state is written back over it.
            p.real.put(pos, chunk.method_8320(bp));
            Integer shown = p.view.get(pos);
            if (shown != null)
                chunk.method_12200().method_8652(bp, class_2248.method_9531(shown), SET_FLAGS);
        }
    }

    /// Advance the active replay one tick.
    public static void tickAll() {
        if (active != null) active.tick();
    }

    /// Called on disconnect: drop any transfer and tear down the active replay without
    /// restoring blocks.
    public static void disconnect() {
        // Without a world there is nothing to restore blocks into, so only client-side state is
        // unwound here.
        loading = null;
        if (active != null) Visuals.reset();
        if (active != null) {
            active.camera.stop();
            VideoExporter.stopForPlayback(active.hudWasHidden);
            McClient.setHudHidden(active.hudWasHidden);
            active = null;
        }
    }

    public static ClientPlayback active() { return active; }

    public static boolean busy() { return active != null || loading != null; }

    private static void message(class_2561 c) {
        McClient.chat(c);
    }

    // ---- instance ---------------------------------------------------------------------------

    public final int session;
    public final boolean host;
    public final boolean shared;
    public final String hostName;
    public final Box box;
    public final List<String> actors;
    public final boolean truncated;

    private final PlaybackData data;

    /// Change list and timeline of the current view.
    private final Replay replay;

    /// Every position the session ever changes, pre-grouped by chunk for streaming re-asserts.
    private final Set<Long> positions;
    private final Map<Long, List<Long>> byChunk = new HashMap<>();

    // Real states held back during playback, and the states currently shown.
    private final Map<Long, class_2680> real = new HashMap<>();
    private final Map<Long, Integer> view = new HashMap<>();
    public final CameraController camera;
    private final List<UUID> actorIds;
    private GhostBuilders ghosts;
    private class_638 level;
    private double clock;
    private boolean playing = true;
    /// Timeline seconds consumed per real second, set from [#lengthSeconds] by the timeline.
    private double rate;
    private int lengthSeconds = ClientConfig.lengthSeconds;
    /// Actor shown in the filtered view, or -1 for everyone.
    private int filter = -1;
    private List<Payloads.MilestoneInfo> milestones = List.of();
    /// Timeline seconds of each milestone (positionally aligned with [#milestones]), resolved
    /// from game time by a binary search; NaN when the marked moment lies outside the view.
    private double[] milestoneClock = new double[0];
    /// Milestone banner text, and how many ticks it has left.
    private String banner;
    private int bannerTicks;
    /// Position the player is pinned to during playback.
    private double pinX, pinY, pinZ;
    private class_1657 pinned;
    private boolean hudWasHidden;

    private ClientPlayback(Payloads.SStart start, PlaybackData data) {
        this.session = start.session();
        this.host = start.host();
        this.shared = start.shared();
        this.hostName = start.hostName();
        this.box = start.box();
        this.actors = start.actors();
        this.actorIds = start.actorIds();
        this.truncated = start.truncated();
        this.data = data;
        this.replay = data.replay();
        this.positions = replay.positions();
        for (long pos : positions) {
            // Arithmetic shift floors toward negative infinity: x = 37 gives chunk 2, and x = -1
            // gives chunk -1, not 0.
            long chunk = Mc.chunkKey(Positions.x(pos) >> 4, Positions.z(pos) >> 4);
            byChunk.computeIfAbsent(chunk, k -> new ArrayList<>()).add(pos);
        }
        this.camera = new CameraController(box);
    }

    /// Called once the last part arrives: snapshot the real states, show the recorded start
    /// states, pin the player and open the playback screen.
    private void begin() {
        class_310 mc = class_310.method_1551();
        this.level = mc.field_1687;
        // No world or player: give up and drop the playback rather than keep a half-started one.
        if (level == null || mc.field_1724 == null) { active = null; return; }
        // The snapshot must come before showStart(), which overwrites these positions.
        for (long pos : positions) real.put(pos, level.method_8320(class_2338.method_10092(pos)));
        showStart();
        if (!data.poses().isEmpty())
            ghosts = new GhostBuilders(level, actors, actorIds, data.poses());
        // The rate depends on the current view's timeline, so it is recomputed whenever the view
        // or the length changes.
        this.rate = replay.timeline().rateFor(lengthSeconds);
        placeMilestones();
        pinned = mc.field_1724;
        pinX = pinned.method_23317(); pinY = pinned.method_23318(); pinZ = pinned.method_23321();
        hudWasHidden = McClient.hudHidden();
        McClient.setHudHidden(true);
        camera.start();
        McClient.setScreen(new PlaybackScreen(this));
        if (truncated)
            message(class_2561.method_43469("hindsight.msg.truncated", String.format("%,d", data.size())));
        sendControl();
    }

    /// Write the recorded start state of every position in the current view, then settle any
    /// moving piston left without its block entity.
    private void showStart() {
        // Reset so settleMovingPistons() only checks the positions this pass wrote.
        touched.clear();
        for (var e : replay.startStates().entrySet()) {
            show(e.getKey(), e.getValue());
            touched.add(e.getKey());
        }
        settleMovingPistons();
    }

    /// Positions the last [#showStart] or [#apply] wrote.
    private final List<Long> touched = new ArrayList<>();

    private void settleMovingPistons() {
        for (long pos : touched) {
            class_2338 bp = class_2338.method_10092(pos);
            // Only moving pistons that lack their block entity are settled; a complete one is left
            // to animate.
            if (!level.method_8320(bp).method_27852(class_2246.field_10008)
                    || level.method_8321(bp) instanceof class_2669) continue;
            // A moving piston block without its block entity: replace it with the settled state
            // from the view, or air when there is none.
            int settled = replay.settledState(pos,
                s -> class_2248.method_9531(s).method_27852(class_2246.field_10008));
            // A negative result means the view has no settled state for this position.
            class_2680 state = settled < 0 ? class_2246.field_10124.method_9564() : class_2248.method_9531(settled);
            // The view records the replacement so show() and finish() compare against what is
            // really in the world.
            view.put(pos, class_2248.method_9507(state));
            level.method_8652(bp, state, SET_FLAGS);
        }
    }

    /**
     * Writes a recorded state to the world and the view.
     */
    private void show(long pos, int state) {
        // The view is updated even when the write is skipped, so it always matches the world.
        Integer current = view.put(pos, state);
        // Skipping unchanged states avoids redundant block writes and client updates.
        if (current != null && current == state) return; // already shown
        level.method_8652(class_2338.method_10092(pos), class_2248.method_9531(state), SET_FLAGS);
    }

    /// Apply a run of changes: only the final state per position is written.
    private void apply(List<Replay.Set> sets) {
        if (sets.isEmpty()) return;
        Map<Long, Integer> last = new HashMap<>();
        // Sets arrive in order, so a later set for the same position overwrites an earlier one.
        for (Replay.Set s : sets) last.put(s.pos(), s.state());
        touched.clear();
        for (var e : last.entrySet()) {
            show(e.getKey(), e.getValue());
            touched.add(e.getKey());
        }
    }

    private void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != level || mc.field_1724 == null) {
            if (mc.method_1562() != null) HindsightClient.send(new Payloads.CLeave(session));
            disconnect();
            return;
        }
        double before = clock;
        if (playing) {
            // At 20 ticks per second each tick adds rate / 20; with rate 2 the clock gains 0.1 per
            // tick, clamped to the timeline length.
            clock = Math.min(length(), clock + rate / 20.0);
            if (clock >= length()) playing = false; // hold on the finished build
        }
        int appliedBefore = replay.applied();
        apply(replay.seekTime(clock));
        // Piston animations only for small steps; a big jump shows the settled result.
        int appliedAfter = replay.applied();
        // Animating a large jump would replay hundreds of pistons in one frame, so past 256
        // changes only the settled result is shown.
        if (appliedAfter > appliedBefore && appliedAfter - appliedBefore <= 256)
            for (int i = appliedBefore; i < appliedAfter; i++)
                PistonAnimator.applied(level, replay, i);
        settleMovingPistons();
        if (ghosts != null) {
            ghosts.update(replay.gameTimeAtClock(clock), filter);
            // Placement animations for small steps only.
            int appliedNow = replay.applied();
            // Placement animations have a tighter cap of 64 changes per tick than piston
            // animations.
            if (appliedNow > appliedBefore && appliedNow - appliedBefore <= 64)
                for (int i = appliedBefore; i < appliedNow; i++)
                    ghosts.placed(replay.actorOfActive(i), replay.newStateOfActive(i));
        }
        // Effects fire only while playing and only for small advances, so scrubbing stays silent.
        if (playing && ClientConfig.placeEffects
            && appliedAfter > appliedBefore && appliedAfter - appliedBefore <= 2000)
            placeEffects(appliedBefore, appliedAfter);
        if (playing) checkMilestones(before, clock);
        if (bannerTicks > 0) bannerTicks--;
        camera.tick(ghosts == null ? null : ghosts.focus(filter));
        // Keep the player frozen at the pinned spot: velocity zeroed and position snapped back.
        mc.field_1724.method_18800(0, 0, 0);
        // method_5649 returns squared distance (placeEffects takes its square root), so 16 means
        // more than 4 blocks away.
        if (mc.field_1724 != pinned || mc.field_1724.method_5649(pinX, pinY, pinZ) > 16) {
            // The player entity changed or was moved far away: re-pin to where it is now.
            pinned = mc.field_1724;
            pinX = pinned.method_23317(); pinY = pinned.method_23318(); pinZ = pinned.method_23321();
        }
        mc.field_1724.method_5814(pinX, pinY, pinZ);
        mc.field_1724.field_6017 = 0.0F;
        // The playback screen is reopened if closed, except while a video export or the build card
        // has the screen.
        if (McClient.screen() == null && !VideoExporter.active() && !BuildCard.active())
            McClient.setScreen(new PlaybackScreen(this));
    }

    /// Particles and sounds for a sampled subset of the changes in [from, to): a particle burst
    /// at each block and at most three place/break sounds per tick, louder with distance.
    private void placeEffects(int from, int to) {
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560();
        // Spreads about twelve samples over the range: 120 changes give step 10, and fewer than 24
        // give step 1.
        int step = Math.max(1, (to - from) / 12);   // sample dense advances so particles stay sparse
        int sounds = 0;
        for (int i = from; i < to; i += step) {
            class_2338 pos = class_2338.method_10092(replay.posOfActive(i));
            class_2680 now = class_2248.method_9531(replay.newStateOfActive(i));
            class_2680 old = class_2248.method_9531(replay.oldStateOfActive(i));
            boolean broke = now.method_26215();
            class_2680 shown = broke ? old : now;
            // Air and moving pistons have no useful particles or sounds.
            if (shown.method_26215() || shown.method_27852(class_2246.field_10008)) continue;

            if (broke) level.method_31595(pos, old); // breaking particles from the broken state
            else
                for (int n = 0; n < 6; n++)
                    level.method_8406(new class_2388(class_2398.field_11217, now),
                        pos.method_10263() + Math.random(), pos.method_10264() + Math.random(),
                        pos.method_10260() + Math.random(), 0, 0.05, 0);

            if (sounds < 3) { // cap sounds per tick
                sounds++;
                class_2498 type = shown.method_26231();
                double dist = cam == null ? 16 : Math.sqrt(cam.method_5649(pos.method_10263() + 0.5,
                    pos.method_10264() + 0.5, pos.method_10260() + 0.5));
                // Volume never drops below 1: up to 12 blocks it stays at 1, 36 blocks gives 3,
                // and no camera counts as 16 blocks (about 1.33).
                float volume = (float) Math.max(1.0, dist / 12.0);   // at least 1, larger with distance
                level.method_45446(pos, broke ? type.method_10595() : type.method_10598(),
                    class_3419.field_15245, volume, type.method_10599() * 0.8f, false);
            }
        }
    }

    /// Restore every real block, remove the ghosts, restore camera and HUD, close the playback
    /// screen, and optionally say why.
    public void finish(class_2561 reason) {
        // Only the active playback finishes, and it does so only once; later calls do nothing.
        if (active != this) return;
        active = null;
        Visuals.reset();
        class_310 mc = class_310.method_1551();
        // Blocks are restored only while the client is still in the replay's world.
        if (mc.field_1687 == level && level != null) {
            if (ghosts != null) ghosts.removeAll();
            for (var e : real.entrySet()) {
                Integer shown = view.get(e.getKey());
                // Positions already showing their real state are not written again.
                if (shown == null || shown != class_2248.method_9507(e.getValue()))
                    level.method_8652(class_2338.method_10092(e.getKey()), e.getValue(), SET_FLAGS);
            }
        }
        camera.stop();
        VideoExporter.stopForPlayback(hudWasHidden);
        McClient.setHudHidden(hudWasHidden);
        if (McClient.screen() instanceof PlaybackScreen) McClient.setScreen(null);
        if (reason != null) message(reason);
    }

    /// Leave the session and finish the playback locally.
    public void stop() {
        HindsightClient.send(new Payloads.CLeave(session));
        finish(null);
    }

    // ---- controls ---------------------------------------------------------------------------

    public boolean canControl() { return host; }

    public double clock() { return clock; }

    public double length() { return replay.timeline().length(); }

    public boolean playing() { return playing; }

    public int lengthSeconds() { return lengthSeconds; }

    public int filter() { return filter; }

    public void togglePlay() {
        if (!canControl()) return;
        // Pressing play on a finished timeline starts it over from the beginning.
        if (!playing && clock >= length()) clock = 0;
        playing = !playing;
        sendControl();
    }

    public void restart() {
        if (!canControl()) return;
        clock = 0;
        playing = true;
        sendControl();
    }

    /// Absolute seek to a timeline position (the bar's click-to-scrub). Host only.
    public void seek(double newClock) {
        if (!canControl()) return;
        clock = Math.max(0, Math.min(length(), newClock));
        playing = false;   // a scrub pauses, like dragging any timeline
        sendControl();
    }

    /// Cycle to the next length preset (wraps), adopt it as the default, and broadcast it to a
    /// shared session. Changing length is just a new clock rate, so playback never restarts.
    public void cycleLength() {
        if (!canControl()) return;
        int i = 0;
        while (i < LENGTHS.length && LENGTHS[i] <= lengthSeconds) i++;
        lengthSeconds = LENGTHS[i % LENGTHS.length];
        ClientConfig.lengthSeconds = lengthSeconds;
        ClientConfig.save();
        rate = replay.timeline().rateFor(lengthSeconds);
        sendControl();
    }

    /// Set the target length directly. Non-positive values are ignored.
    public void setLength(int seconds) {
        if (!canControl() || seconds <= 0) return;
        lengthSeconds = seconds;
        rate = replay.timeline().rateFor(lengthSeconds);
        sendControl();
    }

    /// Step the filter through the actors (and back to everybody), restarting the clock, and
    /// broadcast it so every watcher filters identically.
    public void cycleFilter() {
        if (!canControl()) return;
        // Runs -1, 0, …, size - 1, then back to -1; with no actors it stays at -1.
        setFilter(filter + 1 >= actors.size() ? -1 : filter + 1);
        sendControl();
    }

    private void setFilter(int f) {
        // Setting the same filter again is a no-op and does not restart the clock.
        if (f == filter) return;
        filter = f;
        replay.setFilter(actor -> f < 0 || actor == f);
        showStart();
        clock = 0;
        rate = replay.timeline().rateFor(lengthSeconds);
        placeMilestones();
    }

    private void applyControl(Payloads.SControl control) {
        // Filters out of range for this playback's actor list fall back to showing everybody.
        setFilter(control.filter() >= actors.size() ? -1 : control.filter());
        playing = control.playing();
        // The host's rate is taken as sent. The local lengthSeconds keeps its value, so rate and
        // length can disagree on watchers.
        rate = control.rate();
        // Set after setFilter(), which zeroes the clock when the filter changes.
        clock = Math.max(0, Math.min(length(), control.clock()));
    }

    private void sendControl() {
        // Only the host of a shared session broadcasts; solo playback never sends controls.
        if (host && shared)
            HindsightClient.send(new Payloads.CControl(session, playing, clock, rate, filter));
    }

    /// Record this timelapse from the start at its current length and camera. Errors come back
    /// as player messages.
    public class_2561 exportVideo() {
        if (!canControl()) return class_2561.method_43471("hindsight.export.host_only");
        if (active != this) return class_2561.method_43471("hindsight.export.no_timelapse");
        // Real-time duration of the whole timeline: length 300 at rate 10 gives 30 s plus 2 s
        // margin, or 32000 ms. The floor on rate avoids dividing by zero.
        long ms = Math.round(length() / Math.max(rate, 1e-9) * 1000) + 2000; // whole timeline + margin
        return VideoExporter.exportRealtime(ms, "timelapse", () -> {          // begin: restart and go
            clock = 0; playing = true; sendControl();
        });
    }

    /// Video of this timelapse as a 30-second orbit, optionally framed for a vertical crop;
    /// length and camera settings are restored when the export ends.
    public class_2561 makeVideo(boolean vertical) {
        if (!canControl()) return class_2561.method_43471("hindsight.export.host_only");
        if (active != this) return class_2561.method_43471("hindsight.export.no_timelapse");
        if (VideoExporter.active()) return class_2561.method_43471("hindsight.export.busy");
        // Snapshot everything the export touches; restoration checks that this playback is
        // still active.
        int lengthBefore = lengthSeconds;
        CameraController.Mode modeBefore = camera.mode();
        int speedBefore = camera.speedIndex();
        double[] framingBefore = camera.framing();
        setLength(30);
        camera.setMode(CameraController.Mode.ORBIT);
        camera.setSpeed(1);
        // Vertical video: widen the framing so the build fits the portrait crop.
        if (vertical) camera.setFraming(framingBefore[0] * 1.7, framingBefore[1] * 1.4);
        // setLength(30) has already recomputed rate, so this duration uses the new rate.
        long ms = Math.round(length() / Math.max(rate, 1e-9) * 1000) + 2000;
        return VideoExporter.exportPreset(vertical, ms, vertical ? "timelapse_vertical" : "timelapse",
            () -> { clock = 0; playing = true; sendControl(); },
            () -> {
                // If another playback replaced this one during the export, its settings are left
                // alone.
                if (active != this) return;
                setLength(lengthBefore);
                camera.setMode(modeBefore);
                camera.setSpeed(speedBefore);
                camera.setFraming(framingBefore[0], framingBefore[1]);
            });
    }

    /// Short GIF of this timelapse as a 10-second orbit; length and camera settings are restored
    /// when the export ends.
    public class_2561 makeGif() {
        if (!canControl()) return class_2561.method_43471("hindsight.export.host_only");
        if (active != this) return class_2561.method_43471("hindsight.export.no_timelapse");
        if (VideoExporter.active()) return class_2561.method_43471("hindsight.export.busy");
        int lengthBefore = lengthSeconds;
        CameraController.Mode modeBefore = camera.mode();
        int speedBefore = camera.speedIndex();
        setLength(10);
        camera.setMode(CameraController.Mode.ORBIT);
        camera.setSpeed(1);
        // The GIF gets a 1 s margin instead of the 2 s used for videos.
        long ms = Math.round(length() / Math.max(rate, 1e-9) * 1000) + 1000;
        return VideoExporter.exportPreset(VideoExporter.Preset.GIF, ms, "timelapse_gif",
            () -> { clock = 0; playing = true; sendControl(); },
            () -> {
                if (active != this) return;
                setLength(lengthBefore);
                camera.setMode(modeBefore);
                camera.setSpeed(speedBefore);
            });
    }

    /// The shareable build card for this timelapse.
    public class_2561 makeCard() {
        if (active != this) return class_2561.method_43471("hindsight.export.no_timelapse");
        return BuildCard.make(this);
    }

    /// Wall-clock time range the timelapse was recorded over: first and last change epochs.
    /// Empty recordings come back as `{0, 0}`.
    public long[] epochRange() {
        long[] e = data.epochMs();
        return e.length == 0 ? new long[] {0, 0} : new long[] {e[0], e[e.length - 1]};
    }

    /// Ask the server to mark the current point of the timeline. Host only.
    public void addMilestone(String name) {
        if (!host || name.isBlank()) return;
        // The milestone is marked at the game time of the change at the current clock, not at the
        // current server time.
        HindsightClient.send(new Payloads.CMilestone(session, name.strip(), gameTimeAt(clock)));
    }

    /// Recorded changes applied so far at the current clock (reflects the filter).
    public int shownChanges() { return replay.applied(); }

    /// Recorded changes in the current view in total (reflects the filter).
    public int totalChanges() { return replay.activeCount(); }

    /// Wall-clock epoch (ms) of the change at the current clock.
    public long epochMsNow() {
        // Index of the last applied change, or the first one when nothing has been applied yet.
        int i = Math.max(0, replay.applied() - 1);
        return replay.activeCount() == 0 ? 0 : data.epochMs()[replay.activeIndex(i)];
    }

    private long gameTimeAt(double t) {
        if (replay.activeCount() == 0) return 0;
        // The index is clamped into the active range, so times before the first change or past the
        // end still map to a real change.
        int i = Math.max(0, Math.min(replay.activeCount() - 1, replay.timeline().appliedAt(t) - 1));
        return replay.gameTimeOfActive(i);
    }

    /// Player name the filtered view shows, or null when the timelapse shows everybody.
    public String filterName() {
        if (filter < 0) return null;
        String n = actors.get(filter);
        // An empty actor name is shown with the translated "other" label.
        return n.isEmpty() ? class_2561.method_43471("hindsight.actor.other").getString() : n;
    }

    public List<Payloads.MilestoneInfo> milestones() { return milestones; }

    /// Timeline seconds of milestone {@code i}, or NaN when it has no position in the view.
    public double milestoneClock(int i) { return i < milestoneClock.length ? milestoneClock[i] : Double.NaN; }

    /// Resolve each milestone's game time to a timeline position (binary search over the
    /// chronological active order).
    private void placeMilestones() {
        milestoneClock = new double[milestones.size()];
        int n = replay.activeCount();
        for (int m = 0; m < milestones.size(); m++) {
            long gt = milestones.get(m).gameTime();
            // Milestones before the first or after the last change in the view get NaN and are
            // never crossed.
            if (n == 0 || gt < replay.gameTimeOfActive(0) || gt > replay.gameTimeOfActive(n - 1)) {
                milestoneClock[m] = Double.NaN;
                continue;
            }
            int lo = 0, hi = n - 1;
            while (lo < hi) { // lowest active index with game time >= gt
                // The unsigned shift keeps the midpoint from overflowing on large indices.
                int mid = (lo + hi) >>> 1;
                if (replay.gameTimeOfActive(mid) < gt) lo = mid + 1; else hi = mid;
            }
            milestoneClock[m] = replay.timeline().timeOf(lo);
        }
    }

    /// Start a banner for every milestone the clock just crossed.
    private void checkMilestones(double from, double to) {
        for (int m = 0; m < milestoneClock.length; m++) {
            double t = milestoneClock[m];
            // Uses a half-open (from, to] window, so each milestone fires once as it is crossed,
            // and one at exactly 0 never fires on a start from 0. If several are crossed in one
            // tick, the last one shown wins.
            if (!Double.isNaN(t) && t > from && t <= to) {
                banner = milestones.get(m).name();
                bannerTicks = 70;   // 3.5 s
            }
        }
    }

    /// Banner text for the HUD (null when none is up).
    public String banner() { return bannerTicks > 0 ? banner : null; }

    public int bannerTicks() { return bannerTicks; }
}
