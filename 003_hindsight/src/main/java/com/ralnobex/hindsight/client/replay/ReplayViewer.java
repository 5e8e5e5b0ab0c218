package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Recording;
import com.ralnobex.hindsight.core.replay.VoiceTrack;
import com.ralnobex.hindsight.mixin.client.MinecraftAccessor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_2535;
import net.minecraft.class_2539;
import net.minecraft.class_2547;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2678;
import net.minecraft.class_2724;
import net.minecraft.class_2761;
import net.minecraft.class_2987;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_424;
import net.minecraft.class_4273;
import net.minecraft.class_4282;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_635;
import net.minecraft.class_746;
import net.minecraft.class_8037;
import net.minecraft.class_9099;
import net.minecraft.class_9127;

/**
 * Opens a recording and plays it back through a loopback connection, handing each recorded packet to the
 * connection's listener as if it had arrived from a server.
 *
 * Seeking forwards catches up, jumping via a snapshot when one is far enough ahead; seeking backwards
 * restarts the connection and fast-forwards to the target, again via a snapshot where one is known.
 */
public final class ReplayViewer {

    /** Time budget per tick for delivering records. */
    private static final long CATCH_UP_NANOS = 35_000_000L;

    /** Selectable playback speeds. */
    public static final double[] SPEEDS = {0.10, 0.25, 0.5, 1.0, 2, 4, 8, 16};

    private static ReplayViewer current;

    public final Path file;
    public final Recording recording;
    /** The camera paths of this recording. */
    public final CameraPath.Timelines timelines;
    /** Bookmarks in the recording. */
    public final List<Markers.Marker> markers;

    /** Identity of the replay camera. */
    final UUID cameraId = ReplayPackets.newCameraId();

    private final Recording archive;
    private final class_437 parent;

    private static final String PROBLEM = "made with a much older ReplayMod";

    private Recording.Packet next;
    private class_2535 connection;

    /** Playback position in the recording, milliseconds. */
    private int clock;
    /** While set, advance as fast as possible until here. */
    private int seekTarget = -1;
    private boolean restarting;
    private boolean paused;
    private int speedIndex = 3; // 1x
    private boolean dirty;
    /** Set once a snapshot has been applied since the connection started. */
    boolean cameraPlaced;

    /** The entity id of the recorded player. */
    private int recordedPlayerId = Integer.MIN_VALUE;

    /** Packet types that failed, so each is logged only once. */
    private final Set<Class<?>> failed = new HashSet<>();

    /** The user's fly speed before scaling for the playback speed. */
    private float flyBase = 0.05f;
    /**
     * -1 until a fly speed has been set.
     */
    private float flySet = -1f;

    /** The wall-clock instant playback of the camera path began, or -1 when not previewing. */
    private long previewStart = -1, previewOffset, previewLast;
    /** The time of the latest record delivered to the world. */
    private int worldTime;

    /** Camera adjustments made while editing. */
    public float editFov = Float.NaN;
    public float editRoll;
    public int editFollow = -1;
    public boolean editFollowRelative;
    private double[] smoothPos;
    private long smoothVideo = Long.MIN_VALUE;

    /** A snapshot at a known record index and time; packets are null while it is still only in the file. */
    record Snap(int index, int time, List<byte[]> packets) {}

    /** Snapshots located in the file. */
    private final List<Snap> fileSnaps = new CopyOnWriteArrayList<>();
    /** Snapshots we took ourselves, bounded so a long video cannot exhaust the memory. */
    private final List<Snap> memorySnaps = new ArrayList<>();
    private static final int MEMORY_SNAP_EVERY = 60_000;
    private static final int MAX_MEMORY_SNAPS = 24;
    /** Records delivered to the current connection; snapshot indices refer to this count. */
    private int consumed;
    /** The snapshot the current fast forward is heading for. */
    private Snap jump;
    private boolean joined;
    private boolean startApplied;
    /** A position to open at, applied once the world has joined. */
    private int openAt = -1;
    /** Follow the recorded player until the user takes the camera themselves. */
    private boolean watchRecorder;
    /**
     * Integer.MIN_VALUE lets the first snapshot check pass.
     */
    private int lastMemorySnap = Integer.MIN_VALUE;

    /** Scene packets from the play phase, kept for building in-memory snapshots. */
    private byte[] sceneLogin, sceneRespawn, sceneRadius, sceneTime;
    private int sceneX, sceneZ;

    /** Spatial voice chat, present when the recording captured it. */
    private VoicePlayer voices;

    private boolean ticking;
    /** Jumps that used a snapshot. */
    private int snapshotJumps;

    private ReplayViewer(Recording archive, class_437 parent) {
        this.archive = archive; this.file = archive.path; this.recording = archive; this.parent = parent;
        CameraPath.Timelines tl;
        try { tl = archive.timelines(); }
        catch (Exception e) {
            Hindsight.LOGGER.warn("Replay: couldn't read the camera paths in {}", file.getFileName(), e);
            tl = new CameraPath.Timelines();
        }
        List<Markers.Marker> mk;
        try { mk = archive.markers(); }
        catch (Exception e) { mk = new ArrayList<>(); }
        // The markers are copied so edits go to this viewer's list.
        timelines = tl; markers = new ArrayList<>(mk);
        // voice chat, if the recording has it
        try {
            var pieces = VoiceTrack.read(archive.entry("voice.bin"));
            if (!pieces.isEmpty()) voices = new VoicePlayer(pieces);
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Replay: couldn't read the voice chat in {}", file.getFileName(), e);
        }
    }

    public static ReplayViewer current() { return current; }
    public static boolean active() { return current != null; }

    /** Whether a connection is this playback's. */
    public static boolean isReplayConnection(class_2535 c) {
        ReplayViewer v = current;
        return v != null && v.connection == c;
    }

    /** Refuses what this build was not written for rather than replaying it wrong. */
    public static String problem(Recording r) {
        // Recordings that don't start at login are refused, as are those from another protocol.
        if (!r.startsAtLogin) return PROBLEM;
        return r.protocol != class_155.method_31372()
                ? "recorded on Minecraft " + r.minecraft : null;
    }

    public static void open(Path file, class_437 parent) throws IOException {
        open(file, parent, -1, false);
    }

    /** Opens playback at a position, optionally following the recorded player. */
    public static void open(Path file, class_437 parent, int at, boolean watchRecorder)
            throws IOException {
        if (current != null) current.close(false);
        Recording archive = Recording.open(file);
        String problem = problem(archive);
        if (problem != null) {
            archive.close();
            throw new IOException("This replay can't be opened here: " + problem + ".");
        }
        ReplayViewer v = new ReplayViewer(archive, parent);
        v.openAt = at;
        v.watchRecorder = watchRecorder;
        // current is set before connecting so isReplayConnection recognizes the connection as soon
        // as it is handed over.
        current = v;
        Hindsight.LOGGER.info("Watching replay {}", file.getFileName());
        try {
            v.connect();
        } catch (IOException | RuntimeException e) {
            // On failure nothing stays current, the reader and archive are closed and runtime
            // errors become IOExceptions.
            current = null;
            try { if (v.reader != null) v.reader.close(); } catch (IOException ignore) {}
            archive.close();
            throw e instanceof IOException io ? io
                    : new IOException("This replay can't be opened: " + e.getMessage(), e);
        }
        // The scan starts only once the connection is up.
        v.scanSnapshots();
        ReplayHud.showHints();
    }

    private Recording.Packets reader;

    /** Sets up a loopback connection in the login phase and reads the recording from the start. */
    private void connect() throws IOException {
        class_310 mc = class_310.method_1551();
        reader = archive.records();
        next = reader.next();
        consumed = 0;
        joined = false;
        clock = 0; worldTime = 0; cameraPlaced = false;

        connection = new class_2535(class_2598.field_11942);
        // nothing we write reaches a socket, but a channel is required for the client's own sends
        new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                ReferenceCountUtil.release(msg); promise.setSuccess();
            }
        }, connection);

        class_437 back = parent != null ? parent : new class_442();
        var login = new class_635(connection, mc, null, back, false, null,
                status -> {}, null);
        connection.method_56330(class_9099.field_48248, login);
        connection.method_56329(class_9099.field_48247);
        ((MinecraftAccessor) mc).hindsight$setPendingConnection(connection);
        McClient.setScreen(new class_424(class_2561.method_43471("hindsight.replay.loading")));
    }

    // ---- playback ----

    /** Advances the open replay, if any. */
    public static void tickAll() {
        ReplayViewer v = current;
        if (v != null) v.tick();
    }

    private void tick() {
        // A tick started during another tick or while the connection is rebuilt does nothing, so
        // records are never delivered twice or to a half-built connection.
        if (restarting || ticking) return;
        ticking = true;
        try { tickInner(); } finally { ticking = false; }
    }

    private void tickInner() {
        class_310 mc = class_310.method_1551();
        if (!connection.method_10758()) {
            if (!restarting) {
                close(false);
                // back to the replay list, unless some other screen is already up
                var s = McClient.screen();
                if (s instanceof class_500
                        || s instanceof class_442 || s == null)
                    McClient.setScreen(new ReplayListScreen(new class_442()));
            }
            return;
        }
        // keep a loading screen up until the world exists
        if (mc.field_1687 == null && McClient.screen() == null)
            McClient.setScreen(new class_424(class_2561.method_43471("hindsight.replay.loading")));
        boolean loading = mc.field_1687 == null || mc.field_1724 == null;

        boolean exporting = VideoExporter.drivesReplay();
        // the clock is driven by the exporter, a camera path preview or the playback speed
        if (!loading && seekTarget < 0) {
            if (exporting) clock = VideoExporter.replayTimeForTick(clock);
            else if (previewStart >= 0) clock = previewReplayTime(clock);
            else if (!paused) clock += (int) Math.round(50.0 * speed() / tickSpeed());
        }
        int target = seekTarget >= 0 ? seekTarget : clock;

        // deliver records up to the target, within a time budget per tick
        long start = System.nanoTime();
        while (next != null) {
            // a jump in progress: fast forward without delivering anything until the snapshot is in the scene
            if (jump != null && joined && !loading) {
                // Records before the snapshot are read and counted but never delivered. For a file
                // snapshot the loop stops with next on the snapshot record itself, which
                // applySnapshot then reads.
                if (consumed < jump.index()) { advance(); continue; }
                applySnapshot(jump);
                worldTime = jump.time();
                jump = null;
                continue;
            }
            // while loading, records are delivered regardless of the target
            if (!loading && next.time() > target) break;
            // and the clock follows what has been delivered
            if (loading) clock = Math.max(clock, next.time());
            if (next.phase() == Hsr.SNAPSHOT) {
                // the bytes are read only when a jump reaches past this, so a seek does not load the file
                noteFileSnap(consumed, next.time());
            } else {
                deliver(next);
            }
            worldTime = Math.max(worldTime, next.time());
            advance();
            // A delivered record can create the world or player, so loading is re-read after each
            // one.
            loading = mc.field_1687 == null || mc.field_1724 == null;
            // Without an export, delivery stops after 35 ms per tick and resumes next tick. An
            // export has no budget so every frame sees the full state.
            if (!exporting && System.nanoTime() - start > CATCH_UP_NANOS) break;
        }
        // A seek is done once the next record lies past the target or the file has ended.
        if (seekTarget >= 0 && (next == null || next.time() > seekTarget)) {
            clock = Math.min(seekTarget, duration());
            seekTarget = -1;
        }
        // Reaching the end stops any preview and pauses at the last moment.
        if (next == null && clock >= duration() && !exporting) { clock = duration(); if (previewStart >= 0) previewStart = -1; paused = true; }

        if (mc.field_1687 != null)
            mc.field_1687.method_54719().method_54675(paused && seekTarget < 0 && previewStart < 0 && !exporting);

        tickCamera(mc);
        // during an export the voices play at normal speed
        if (voices != null && !loading) voices.tick(clock, paused || seekTarget >= 0, exporting ? 1 : speed());
        // The opening position is applied once, after the join, and only ever by seeking forward.
        if (!startApplied && !loading && joined && seekTarget < 0) {
            startApplied = true;
            int at = openAt >= 0 ? Math.min(this.openAt, duration()) : recording.start;
            if (at > 0 && clock < at) seek(at);
        }
        // Stays set until the recorded player's entity exists in the world.
        if (watchRecorder && startApplied && !loading && seekTarget < 0 && mc.field_1687 != null) {
            class_1297 self = mc.field_1687.method_8469(recordedPlayerId);
            if (self != null) { mc.method_1504(self); watchRecorder = false; }
        }

        // Memory snapshots are taken only during steady playback, never while seeking, jumping or
        // exporting.
        if (!loading && seekTarget < 0 && jump == null && joined && !exporting) takeMemorySnapshot(mc);
    }

    /** The next record, stepping the count that snapshot indices refer to. */
    private void advance() {
        // consumed counts every record, snapshot records included, in the same order the
        // background scan numbers them. A read error ends playback as if the file ended.
        consumed++;
        try { next = reader.next(); } catch (IOException e) { Hindsight.LOGGER.warn("Replay: read error", e); next = null; }
    }

    /** Finds where each snapshot begins in the file, without reading their contents yet. */
    private void scanSnapshots() {
        // Only HINDSIGHT recordings are scanned. A separate Recording keeps the playback reader's
        // position untouched, and the scan stops once this viewer is no longer current.
        if (recording.kind != Recording.Kind.HINDSIGHT) return;
        Thread t = new Thread(() -> {
            try (Recording r = Recording.open(file); Recording.Packets all = r.records()) {
                int index = 0;
                for (Recording.Packet p; (p = all.next()) != null && current == this;) {
                    if (p.phase() == Hsr.SNAPSHOT) noteFileSnap(index, p.time());
                    index++;
                }
            } catch (Exception e) {
                Hindsight.LOGGER.debug("Replay: snapshot scan stopped", e);
            }
        }, "Hindsight replay scan");
        t.setDaemon(true); t.start();
    }

    private void noteFileSnap(int index, int time) {
        // Both the scan thread and playback note the same records, so a snapshot is kept once per
        // index.
        for (Snap s : fileSnaps) if (s.index() == index) return;
        fileSnaps.add(new Snap(index, time, null));
    }

    /** The latest snapshot after {@code after} and at or before {@code at}. */
    private Snap bestSnap(int after, int at) {
        // The latest time wins; on equal times the earlier find is kept, so a file snapshot beats
        // a memory one.
        Snap best = null;
        for (List<Snap> list : List.of(fileSnaps, memorySnaps))
            for (Snap s : list)
                if (s.time() > after && s.time() <= at && (best == null || s.time() > best.time())) best = s;
        return best;
    }

    /** Delivers a snapshot's packets to the connection. */
    private void applySnapshot(Snap s) {
        List<byte[]> packets = s.packets();
        if (packets == null) {
            // a file snapshot is the current record, so it is already read
            try { packets = Hsr.unpackSnapshot(next.data()); }
            catch (IOException e) { Hindsight.LOGGER.warn("Replay: unreadable snapshot", e); packets = List.of(); }
            advance();
        }
        for (byte[] p : packets) deliver(new Recording.Packet(2, s.time(), p));
        snapshotJumps++; cameraPlaced = true;
        clock = Math.max(clock, s.time());
    }

    private long snapBytes() {
        long total = 0;
        for (Snap s : memorySnaps) if (s.packets() != null) for (byte[] p : s.packets()) total += p.length;
        return total;
    }

    /** Keeps a snapshot so the timeline can be crossed instantly. Only where the file has none near. */
    private void takeMemorySnapshot(class_310 mc) {
        // The long cast matters: lastMemorySnap starts at Integer.MIN_VALUE, and clock minus that
        // would overflow an int to a negative gap. A snapshot needs 60 s since the last attempt, a
        // clock past 30 s and a login already seen.
        if ((long) clock - lastMemorySnap < MEMORY_SNAP_EVERY || clock < 30_000 || sceneLogin == null) return;
        // The attempt is stamped before the proximity checks, so a skipped attempt still waits
        // another full interval.
        lastMemorySnap = clock;
        // No memory snapshot within 45 s of a file snapshot (3/4 of 60 000) or within 30 s of
        // another memory snapshot.
        for (Snap s : fileSnaps) if (Math.abs(s.time() - clock) < MEMORY_SNAP_EVERY * 3 / 4) return;
        for (Snap s : memorySnaps) if (Math.abs(s.time() - clock) < MEMORY_SNAP_EVERY / 2) return;
        var play = ((ConnectionAccess) connection).hindsight$inbound();
        if (play == null || mc.field_1724 == null) return;
        try {
            List<byte[]> packets = Snapshot.build(play,
                    new Snapshot.Scene(sceneLogin, sceneRespawn, sceneRadius, sceneTime, sceneX, sceneZ),
                    -1, mc.field_1724.method_5628(), cameraId);
            // The index is the count of records delivered so far; a later jump skips exactly that
            // many records and resumes after them.
            memorySnaps.add(new Snap(consumed, clock, packets));
            long budget = Runtime.getRuntime().maxMemory() / 10;
            // Thinning keeps the newer half and drops every other snapshot from the older half,
            // walking backwards so removals don't shift indices still to visit. With 25 snapshots,
            // i starts at 11 and removes 11, 9, 7, 5, 3 and 1, leaving 19. Memory pressure alone
            // never thins below two.
            while (memorySnaps.size() > MAX_MEMORY_SNAPS
                    || (memorySnaps.size() > 2 && snapBytes() > budget)) {
                // Sorting is needed because after a backwards restart new snapshots can be earlier
                // than ones already kept.
                memorySnaps.sort((a, b) -> Integer.compare(a.time(), b.time()));
                for (int i = memorySnaps.size() / 2 - 1; i >= 0; i -= 2) memorySnaps.remove(i);
            }
        } catch (RuntimeException e) {
            Hindsight.LOGGER.debug("Replay: couldn't take a snapshot", e);
        }
    }

    /** The playback world at this instant as packets, or null when it can't be built. */
    public List<byte[]> snapshotHere() {
        class_310 mc = class_310.method_1551();
        class_9127<?> play = ((ConnectionAccess) connection).hindsight$inbound();
        if (play == null || mc.field_1724 == null || sceneLogin == null) return null;
        return Snapshot.build(play, new Snapshot.Scene(sceneLogin, sceneRespawn, sceneRadius, sceneTime, sceneX, sceneZ),
                -1, mc.field_1724.method_5628(), cameraId);
    }

    public int recordsRead() { return consumed; }

    public boolean hasVoices() { return voices != null; }

    /** File snapshots located, snapshots taken in memory, and jumps that used a snapshot. */
    public int[] snapshotCounts() {
        return new int[] {fileSnaps.size(), memorySnaps.size(), snapshotJumps};
    }

    /** Decodes a packet and hands it to the loopback connection's listener, as if it arrived. */
    private void deliver(Recording.Packet rec) {
        class_9127<?> info = ((ConnectionAccess) connection).hindsight$inbound();
        class_2547 listener = connection.method_10744();
        if (info == null || listener == null) return;
        ByteBuf buf = Unpooled.wrappedBuffer(rec.data());
        class_2596<?> packet;
        try {
            packet = info.comp_2236().decode(buf);
        } catch (Exception e) {
            // Integer.class stands in for every decode failure, so only the first of them is
            // logged, whatever its type.
            if (failed.add(Integer.class)) // decode failures are logged once
                Hindsight.LOGGER.warn("Replay: skipping a packet that doesn't decode ({} phase)",
                        info.comp_2234(), e);
            return;
        } finally { buf.release(); }
        if (packet instanceof class_8037) return;
        // The scene is noted from the raw bytes before filtering, so it is kept even when the
        // filter drops or replaces the packet.
        if (info.comp_2234() == class_2539.field_20591) noteScene(packet, rec.data());
        packet = ReplayPackets.filter(packet, info.comp_2234(), this);
        if (packet == null) return;
        try {
            if (listener.method_52413(packet)) handle(packet, listener);
        } catch (class_2987 ignored) {
            // expected, not an error
        } catch (Exception e) {
            // a packet that fails is skipped, and its type logged once
            if (failed.add(packet.getClass()))
                Hindsight.LOGGER.warn("Replay: {} failed, skipping these", packet.getClass().getSimpleName(), e);
        }
    }

    /** Keeps the scene packets so an in-memory snapshot can be built. */
    private void noteScene(class_2596<?> packet, byte[] raw) {
        // A new login starts a new scene, so an earlier respawn no longer applies; joined gates
        // jumps and memory snapshots.
        if (packet instanceof class_2678) { sceneLogin = raw; sceneRespawn = null; joined = true; }
        else if (packet instanceof class_2724) sceneRespawn = raw;
        else if (packet instanceof class_4273) sceneRadius = raw;
        else if (packet instanceof class_2761) sceneTime = raw;
        else if (packet instanceof class_4282 pos) { sceneX = pos.method_20322(); sceneZ = pos.method_20323(); }
    }

    /** Raw dispatch, since the listener's type isn't known here. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handle(class_2596 packet, class_2547 listener) {
        packet.method_11054(listener);
    }

    /** Remembers the recorded player's entity id. */
    void onJoin(int playerId) { this.recordedPlayerId = playerId; }

    private void tickCamera(class_310 mc) {
        class_746 p = mc.field_1724;
        if (p == null) return;
        // scale the fly speed against the tick speed, keeping whatever the user set
        float factor = (float) (paused ? 1.0 : tickSpeed());
        float now = p.method_31549().method_7252();
        // If the fly speed differs from what was last set, the user changed it: undo the old
        // scaling to get the new base, with a floor of 0.005. Base 0.05 at 4x is set to 0.0125; a
        // user value of 0.02 set at 4x gives a base of 0.08.
        if (flySet >= 0 && Math.abs(now - flySet) > 1e-6) flyBase = Math.max(0.005f, now * factorUsed);
        flySet = Math.min(1.0f, flyBase / factor);
        // factorUsed must be updated only after the check above has read the previous factor.
        factorUsed = factor;
        p.method_31549().method_7248(flySet);
        // stop spectating an entity that is gone, or when the sneak key is pressed
        class_1297 cam = mc.method_1560();
        if (cam != null && cam != p && (cam.method_31481() || mc.field_1690.field_1832.method_1434()))
            mc.method_1504(p);
    }

    // the factor the current fly speed was scaled by
    private float factorUsed = 1;
    /** Where the camera goes once a seek back has finished moving through the world: where it was, or a picked key. */
    CameraPath.Pose restoreCamera;

    // ---- drive the render from the camera path (playback, preview and export) ----

    /**
     * Per-frame driver. While a camera path is previewed or the video is exported, this puts the camera
     * on the path and feeds the camera effects for the moment the frame will be drawn.
     */
    public static void beforeFrame(float partialTick) {
        ReplayViewer v = current;
        if (v == null) return;
        if (CameraEffects.panorama) return;
        long video;
        if (VideoExporter.drivesReplay()) {
            video = VideoExporter.videoTime();
        } else if (v.previewStart < 0) {
            // not previewing: show the edit values
            CameraEffects.fov = v.editFov; CameraEffects.roll = v.editRoll;
            Visuals.keyframedTime = -1;
            return;
        } else video = v.previewVideoTime();
        CameraPath path = v.path();
        CameraPath.Pose pose = path.cameraAt(video, id -> v.entityPosition(id, partialTick));
        // a followed entity is faced from a smoothed camera position
        int watched = pose != null ? path.relativeFollowAt(video) : -1;
        if (watched >= 0) pose = v.smoothFollow(pose, watched, video, partialTick);
        double[] shake = pose != null && pose.spectate() < 0 ? path.shakeAt(video) : null;
        if (shake != null) pose = new CameraPath.Pose(pose.x() + shake[0], pose.y() + shake[1], pose.z() + shake[2],
                (float) (pose.yaw() + shake[3]), (float) (pose.pitch() + shake[4]), pose.roll(),
                -1);
        if (pose != null) v.placeCamera(pose);
        CameraEffects.fov = path.fovAt(video);
        CameraEffects.roll = pose != null ? pose.roll() : 0f;
        Visuals.keyframedTime = path.dayTimeAt(video);
    }

    /** Where an entity is this frame: interpolated position, eye height and yaw. */
    double[] entityPosition(int id, float partialTick) {
        class_310 mc = class_310.method_1551();
        class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
        if (e == null) return null;
        return new double[] {
                e.field_6014 + (e.method_23317() - e.field_6014) * partialTick,
                e.field_6036 + (e.method_23318() - e.field_6036) * partialTick,
                e.field_5969 + (e.method_23321() - e.field_5969) * partialTick,
                e.method_5751(), e.field_5982 + class_3532.method_15393(e.method_36454() - e.field_5982) * partialTick};
    }

    /**
     * Follows an entity from a camera whose position eases towards the path, turning to face the entity's
     * head.
     */
    private CameraPath.Pose smoothFollow(CameraPath.Pose pose, int entity, long video, float partialTick) {
        double[] target = {pose.x(), pose.y(), pose.z()};
        // Smoothing restarts at the path position when video time went backwards or jumped by more
        // than 1.5 s.
        if (smoothPos == null || video < smoothVideo || video - smoothVideo > 1500) smoothPos = target;
        else smoothPos = CameraPath.approach(smoothPos, target, (video - smoothVideo) / 1000.0, 0.35);
        smoothVideo = video;

        double[] e = entityPosition(entity, partialTick);
        float yaw = pose.yaw(), pitch = pose.pitch();
        if (e != null) {
            double dx = e[0] - smoothPos[0];
            double dy = (e[1] + e[3]) - (smoothPos[1] + 1.62);
            double dz = e[2] - smoothPos[2];
            // Yaw 0 faces +z and grows towards -x, hence atan2(-dx, dz); pitch is positive looking
            // down.
            yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        }
        return new CameraPath.Pose(smoothPos[0], smoothPos[1], smoothPos[2], yaw, pitch, pose.roll(), -1);
    }

    /** Moves the camera to a recorded entity or to free space. */
    public void placeCamera(CameraPath.Pose pose) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p == null) return;
        if (pose.spectate() >= 0 && mc.field_1687 != null) {
            class_1297 target = mc.field_1687.method_8469(pose.spectate());
            if (target != null) {
                if (mc.method_1560() != target) mc.method_1504(target);
                return;
            }
        }
        if (mc.method_1560() != p) mc.method_1504(p);
        p.method_5814(pose.x(), pose.y(), pose.z());
        // The previous-tick coordinates are set to the same spot so the frame's interpolation does
        // not draw the camera sliding from its old place.
        p.field_6014 = p.field_6038 = pose.x();
        p.field_6036 = p.field_5971 = pose.y();
        p.field_5969 = p.field_5989 = pose.z();
        p.method_36456(pose.yaw()); p.method_36457(pose.pitch());
        p.field_5982 = pose.yaw(); p.field_6004 = pose.pitch();
        p.method_5847(pose.yaw()); p.field_6259 = pose.yaw();
        p.method_18800(0, 0, 0);
    }

    public CameraPath path() { return timelines.current(); }
    /**
     * While seeking this reports the destination, not the position reached.
     */
    public int clock() { return seekTarget >= 0 ? seekTarget : clock; }
    /**
     * Never below 1, even for an empty recording.
     */
    public int duration() { return Math.max(recording.duration, 1); }
    public boolean paused() { return paused; }
    public boolean seeking() { return seekTarget >= 0 || restarting; }
    public boolean loading() { class_310 mc = class_310.method_1551(); return mc.field_1687 == null || mc.field_1724 == null; }

    public void togglePause() {
        // Toggling at the end starts again from the beginning.
        if (clock >= duration() && paused) { seek(0); paused = false; return; }
        paused = !paused; previewStart = -1;
    }
    public void setPaused(boolean paused) { this.paused = paused; }
    public double speed() { return SPEEDS[speedIndex]; }
    /** The playback rate as Minecraft is told about time: normal while exporting, capped at 4x otherwise. */
    public double tickSpeed() {
        if (VideoExporter.drivesReplay()) return 1;
        // The tick rate is capped at 4x; faster speeds widen each tick's clock step.
        return Math.min(speed(), 4.0);
    }
    public void faster() { speedIndex = Math.min(SPEEDS.length - 1, speedIndex + 1); }
    public void slower() { speedIndex = Math.max(0, speedIndex - 1); }

    /**
     * What one tick lasts at the current playback speed, or -1 when the replay is paused, loading or
     * previewing, or there is no replay.
     */
    public static float tickMillis() {
        ReplayViewer v = current;
        if (v == null || v.paused || v.loading() || v.previewStart >= 0) return -1f;
        // At 2x a tick lasts 25 ms; at 8x the cap gives 12.5 ms.
        return (float) (50.0 / v.tickSpeed());
    }

    /** Skips a number of milliseconds, forward or back. Backwards rebuilds the connection and fast-forwards. */
    public void skip(int ms) { seek(clock() + ms); }

    /** Jumps anywhere. Forwards is a catch-up; backwards rebuilds the whole connection and fast-forwards. */
    public void seek(int target) {
        target = Math.max(0, Math.min(target, duration()));
        // everything up to the world's time is already delivered, so only a later target can be caught up to
        int at = Math.max(clock, worldTime);
        if (target >= at && !restarting) {
            // jump via a snapshot only when skipping a good way ahead
            if (jump != null && jump.time() > target) jump = null;
            // A snapshot is used only when the target is more than 30 s ahead, and only one at
            // least 15 s past the current position. At 100 000 with a target of 200 000 it must
            // lie in (115 000, 200 000].
            Snap via = target - at > 30_000 ? bestSnap(at + 15_000, target) : null;
            // A snapshot at or behind the reader cannot be jumped to without a restart.
            if (via != null && via.index() > consumed) jump = via;
            seekTarget = target;
            return;
        }
        restart(target);
    }

    /** Seeks and ticks until the seek is done. */
    public void seekNow(int target) {
        seek(target);
        // Capped at 100 000 ticks; ticking also continues while loading and records remain.
        for (int i = 0; i < 100_000 && (seekTarget >= 0 || (loading() && next != null)); i++) tick();
    }

    private void restart(int target) {
        // Set first so tick does not treat the deliberately closed old connection as the end of
        // playback.
        restarting = true;
        try {
            class_310 mc = class_310.method_1551();
            class_1297 cam = mc.field_1724;
            // The camera is read before the disconnect removes the player.
            double x = cam == null ? 0 : cam.method_23317(), y = cam == null ? 0 : cam.method_23318(), z = cam == null ? 0 : cam.method_23321();
            float yaw = cam == null ? 0 : cam.method_36454(), pitch = cam == null ? 0 : cam.method_36455();

            connection.method_10747(class_2561.method_43471("hindsight.replay.seeking"));
            mc.method_18096(new class_424(class_2561.method_43471("hindsight.replay.seeking")), true);
            reader.close();
            connect();
            // After connect resets consumed to 0, any snapshot at or before the target is
            // reachable, memory snapshots included, since indices count from the file's start.
            jump = bestSnap(Integer.MIN_VALUE, target);

            seekTarget = target;
            // put the camera back where we were once the world is rebuilt around us
            restoreCamera = new CameraPath.Pose(x, y, z, yaw, pitch, 0f, -1);
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Replay: couldn't restart", e);
            // A failed restart closes playback and returns to the list.
            close(true);
        } finally {
            restarting = false;
        }
    }

    /** Puts the camera back after a restart, once the world is whole again. */
    public static void afterTick() {
        ReplayViewer v = current;
        // The camera waits until the world is loaded and no seek is running.
        if (v == null || v.restoreCamera == null || v.loading() || v.seekTarget >= 0) return;
        CameraPath.Pose c = v.restoreCamera; v.restoreCamera = null;
        v.placeCamera(c);
    }

    // ---- camera path playback preview ----

    public boolean previewing() { return previewStart >= 0; }

    /** Plays the camera path from a video time, bringing the replay to where the path says. */
    public void startPreview(long fromVideo) {
        CameraPath path = path();
        // A path with no camera or time keyframes cannot be previewed.
        if (path.camera.isEmpty() && path.time.isEmpty()) return;
        previewOffset = fromVideo;
        previewLast = fromVideo;
        previewStart = nowMillis();
        paused = false;
        int replay = path.replayAt(fromVideo);
        if (replay >= 0) seek(replay);
    }

    public void stopPreview() { previewStart = -1; paused = true; }

    /** The camera path time, in video milliseconds, at the current wall clock instant. */
    private long previewVideoTime() {
        long now = nowMillis();
        // While seeking or loading, previewStart slides so the video time holds still. With
        // previewLast - previewOffset at 3000, previewStart becomes now - 3000 and t stays at
        // previewLast.
        if (seekTarget >= 0 || loading()) previewStart = now - (previewLast - previewOffset);
        long t = previewOffset + (now - previewStart);
        previewLast = t;
        // Running past the path's end stops the preview and pauses.
        if (t > path().length()) { previewStart = -1; paused = true; }
        return Math.min(t, path().length());
    }

    /** The exporter's clock, in milliseconds. */
    private static long nowMillis() { return VideoExporter.clockMillis(); }

    /** The replay moment that matches "now" on the video clock. */
    private int previewReplayTime(int now) {
        int replay = path().replayAt(previewVideoTime());
        // With no keyframe to follow, the replay advances 50 ms per tick.
        if (replay < 0) return now + 50; // no keyframe to follow: advance one tick
        // the path wants more than a second earlier: seek back to it
        if (replay < now - 1000) seek(replay);
        return Math.max(replay, now);
    }

    // ---- markers ----

    public void addMarker(String name) {
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        markers.add(new Markers.Marker(clock(), name,
                cam == null ? 0 : cam.method_23317(), cam == null ? 0 : cam.method_23318(), cam == null ? 0 : cam.method_23321(),
                cam == null ? 0 : cam.method_36454(), cam == null ? 0 : cam.method_36455(), 0));
        markers.sort((a, b) -> Integer.compare(a.time(), b.time()));
        dirty = true;
    }

    /**
     * Marks dirty only when the marker was present.
     */
    public void removeMarker(Markers.Marker m) { dirty |= markers.remove(m); }
    public void markDirty() { dirty = true; }

    /** Where the camera is now, as a keyframe pose. */
    public CameraPath.Pose cameraPose() {
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        if (cam == null) return new CameraPath.Pose(0, 0, 0, 0, 0, editRoll, -1);
        int spectate = cam != mc.field_1724 ? cam.method_5628() : -1;
        return new CameraPath.Pose(cam.method_23317(), cam.method_23318(), cam.method_23321(),
                cam.method_36454(), cam.method_36455(), editRoll, spectate);
    }

    /** Aim the camera at one of the players in the replay. */
    public void spectate(class_1297 e) { class_310.method_1551().method_1504(e); }

    public class_437 parent() { return parent; }
    public String recordedBy() {
        return recording.recordedBy != null ? recording.recordedBy
                : file.getFileName().toString().replaceAll("\\.(hsr|mcpr|zip)$", "");
    }

    /** The entity id of the player who was being recorded. */
    public int recordedPlayerId() { return recordedPlayerId; }

    public void close(boolean toList) {
        // Clearing current first stops tickAll and ends the background scan.
        if (current == this) current = null;
        Visuals.reset(); CameraEffects.reset();
        if (voices != null) voices.close();
        class_310 mc = class_310.method_1551();
        try { if (connection != null && connection.method_10758())
                connection.method_10747(class_2561.method_43471("hindsight.replay.closed")); }
        catch (Exception ignore) {}
        try { if (reader != null) reader.close(); archive.close(); } catch (IOException ignore) {}
        if (mc.field_1687 != null) mc.method_18096(new ReplayListScreen(new class_442()), false);
        else if (toList) McClient.setScreen(new ReplayListScreen(new class_442()));
        // Keyframes and markers are written only if something was edited.
        save();
    }

    private void save() {
        if (!dirty) return;
        dirty = false;
        try { Recording.saveEdits(file, recording.kind, timelines, markers); }
        catch (IOException e) { Hindsight.LOGGER.warn("Replay: couldn't save keyframes and markers to {}", file.getFileName(), e); }
    }
}
