/*
 * Records the packets a client connection receives, plus packets it builds for the local player,
 * into a per-session folder, then packs that folder into an .hsr archive. onProtocol creates a
 * recorder when a connection enters the login phase. For later phases it stores the protocol info
 * on the recorder attached to the connection, and packet uses that info to encode each received
 * packet into stream.bin with a timeline time. tick drives pause accounting, periodic world
 * snapshots and the synthetic player packets, and calls finish once the connection's method_10758
 * returns false. finish or shutdown closes the writers and writes replay.json; pack then builds
 * the archive, and recoverLeftovers packs folders that were never finished. packet and snapshot
 * both hold out's monitor, so a snapshot is never written between the pieces of one split bundle.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.core.replay.Dimensions;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.VoiceTrack;
import com.ralnobex.hindsight.mixin.client.BlockableEventLoopAccessor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_2539;
import net.minecraft.class_2547;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8039;
import net.minecraft.class_9127;

/**
 * Captures the packets of one play session into a fresh folder under
 * <code>hindsight/replays/recording/</code> in the game folder, then packs the folder
 * into an .hsr file once the world is closed or the game exits. Folders that were
 * never packed can be rescued later by {@link #recoverLeftovers()}.
 */
public final class SessionRecorder {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Set by onProtocol and cleared by finish and shutdown; starting a new recording finishes the
     * previous one first, so there is one active recorder at a time.
     */
    private static volatile SessionRecorder active;
    /** Threads packing a finished session or writing a clip; shutdown() waits for them. */
    static final java.util.Set<Thread> savers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final net.minecraft.class_2535 connection;
    private final Path dir;
    private final Hsr.Writer out;
    private final Hsr.Meta meta = new Hsr.Meta();
    private final long start = System.currentTimeMillis();
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private final List<Markers.Marker> markers = new ArrayList<>();
    /**
     * Classes whose failure was already logged; add returns true only the first time, so each
     * failing packet class or feature warns once per session.
     */
    private final java.util.Set<Class<?>> failed = ConcurrentHashMap.newKeySet();
    /**
     * Milliseconds spent paused so far, and the moment the current pause began, or -1 when not
     * paused; both feed time().
     */
    private volatile long pausedTotal;
    private volatile long pausedSince = -1L;
    private volatile class_9127<?> config;
    private volatile class_9127<?> play;
    private volatile boolean finished;
    /**
     * Set to 1 after the 4 GiB chat warning so it is shown once.
     */
    private volatile int bytesWarned;

    /**
     * Player object that spawn packets were last written for; any different class_746 instance
     * triggers a new spawn in tickSelf.
     */
    private class_746 spawnedFor;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private byte lastHead;
    private int ticksSinceSync;
    private Object lastSwing;
    private boolean dead;
    private boolean announced;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    /**
     * Snapshot interval in timeline milliseconds, 300 000 being five minutes; tickSelf may stretch
     * it through slowGap.
     */
    public static int snapshotEveryMs = 300_000;
    /**
     * Raw encoded bytes of the latest packets of these types, kept by noteScene and handed to
     * Snapshot.Scene; centerX and centerZ come from class_4282.
     */
    private volatile byte[] lastLogin;
    private volatile byte[] lastRespawn;
    private volatile byte[] lastRadius;
    private volatile byte[] lastTime;
    private volatile int centerX, centerZ;
    /**
     * Timeline time of the last snapshot, and the extra delay added after a slow one.
     */
    private int lastSnapshotAt;
    private int slowGap;
    private VoiceTrack.Writer voice;
    private final Highlights highlights = new Highlights(this);

    public static volatile net.minecraft.class_2338 testWatch;
    public static volatile boolean testWatchSeen;
    /**
     * True from a packet's write until handled() is called; snapshot waits briefly for it to
     * clear.
     */
    private volatile boolean inFlight;

    /**
     * Creates the folder and the stream.bin writer and fills the metadata; an IOException from
     * either step is thrown on to onProtocol, which logs it.
     */
    private SessionRecorder(net.minecraft.class_2535 connection, Path dir) throws IOException {
        this.connection = connection;
        this.dir = dir;
        Files.createDirectories(dir);
        this.out = new Hsr.Writer(dir.resolve("stream.bin"));
        class_310 mc = class_310.method_1551();
        meta.date = start;
        meta.minecraft = "1.21.1";
        meta.protocol = class_155.method_31372();
        meta.loader = "fabric";
        meta.generator = "Hindsight 1.0.0 by Example Studio";
        meta.recordedBy = mc.method_1548().method_1676();
        meta.recordedById = String.valueOf(mc.method_1548().method_44717());
        meta.singleplayer = connection.method_10756();
        // The world and server fields come from the first case that applies: the integrated
        // server's world name for singleplayer, then fields of the current class_642 entry, then
        // host:port of a socket address.
        if (meta.singleplayer && mc.method_1576() != null) {
            meta.world = mc.method_1576().method_27728().method_150();
        } else if (mc.method_1558() != null) {
            class_642 server = mc.method_1558();
            meta.server = server.field_3761;
            meta.world = server.field_3752;
        } else if (connection.method_10755() instanceof java.net.InetSocketAddress a) {
            meta.server = a.getHostString() + ":" + a.getPort();
        }
        // replay.json is written right away because pack and recoverLeftovers skip any folder
        // lacking stream.bin or replay.json.
        saveMeta();
    }

    /**
     * Resolves hindsight/replays under class_310's field_1697; recordings are written to its
     * recording subfolder and packed archives sit beside that subfolder.
     */
    public static java.nio.file.Path folder() {
        return class_310.method_1551().field_1697.toPath().resolve("hindsight").resolve("replays");
    }

    public static SessionRecorder active() {
        return active;
    }

    public static void onProtocol(net.minecraft.class_2535 connection, class_9127<?> info, class_2547 listener) {
        ConnectionAccess access = (ConnectionAccess) connection;
        // Connections that ReplayViewer reports as replay connections are never recorded.
        if (com.ralnobex.hindsight.client.replay.ReplayViewer.isReplayConnection(connection)) {
            return;
        }
        if (info.comp_2234() == class_2539.field_20593) {
            HindsightClient.ensureStarted();
            boolean singleplayer = connection.method_10756();
            // The ternary picks which config flag applies: singleplayer connections need
            // recordSingleplayer, all others need recordMultiplayer.
            if (singleplayer ? !ClientConfig.recordSingleplayer : !ClientConfig.recordMultiplayer) {
                return;
            }
            try {
                // The previous recorder is finished first so that its packing starts before the
                // new folder is opened.
                SessionRecorder previous = active;
                if (previous != null) {
                    previous.finish();
                }
                java.nio.file.Path dir = folder().resolve("recording").resolve(
                        java.time.LocalDateTime.now().format(NAME));
                // If the timestamped folder or an archive with that name already exists, the
                // suffixes " 2", " 3" and so on are tried until both names are free; the timestamp
                // is read again on each try, so it can move on by a second.
                for (int n = 2; java.nio.file.Files.exists(dir)
                        || java.nio.file.Files.exists(folder().resolve(dir.getFileName() + ".hsr")); n++) {
                    dir = folder().resolve("recording").resolve(
                            java.time.LocalDateTime.now().format(NAME) + " " + n);
                }
                SessionRecorder rec = new SessionRecorder(connection, dir);
                access.hindsight$setRecorder(rec);
                active = rec;
                Hindsight.LOGGER.info("Recording this session to {}", rec.dir.getFileName());
            } catch (java.io.IOException e) {
                Hindsight.LOGGER.warn("Could not start recording the session", e);
            }
            return;
        }
        // Later phases only record the protocol info used to encode that phase's packets; a
        // connection without a recorder is left alone.
        SessionRecorder rec = access.hindsight$recorder();
        if (rec == null) {
            return;
        }
        if (info.comp_2234() == class_2539.field_45671) {
            rec.config = info;
        } else if (info.comp_2234() == class_2539.field_20591) {
            rec.play = info;
            // Dimensions are saved once the play phase starts, taken from the class_634 listener's
            // method_29091.
            if (listener instanceof net.minecraft.class_634 game) {
                rec.saveDimensions(game.method_29091());
            }
        }
    }

    /**
     * The listener's phase chooses which stored protocol info encodes the packet, and a packet in
     * a phase without stored info is dropped.
     */
    public void packet(net.minecraft.class_2596<?> packet, class_2547 listener) {
        if (finished || listener == null) {
            return;
        }
        class_2539 phase = listener.method_52280();
        class_9127<?> info = phase == class_2539.field_20591 ? play
                : phase == class_2539.field_45671 ? config
                : phase == class_2539.field_20593 ? ((ConnectionAccess) connection).hindsight$inbound() : null;
        if (info == null) {
            return;
        }
        // In the login phase only the login success packet is kept.
        if (phase == class_2539.field_20593 && !isLoginSuccess(packet)) {
            return;
        }
        class_8039 bundler = info.comp_2237();
        synchronized (out) {
            // A class_8038 is split by the phase's bundler, and each part is written and inspected
            // on its own; holding out's monitor keeps the parts together in the stream.
            if (bundler != null && packet instanceof net.minecraft.class_8038) {
                bundler.method_48327(packet, p -> {
                    write(info, p);
                    noticed(phase, p);
                });
            } else {
                write(info, packet);
                noticed(phase, packet);
            }
            // Set after writing so that snapshot can wait for the client to process this packet
            // before it captures the world.
            inFlight = true;
        }
    }

    /** Saves a snapshot of the visible world right now. */
    public void snapshotNow() {
        snapshot(class_310.method_1551());
    }

    /**
     * Bookkeeping after a packet is written: the testWatch flag, the UUIDs of spawned players, and
     * highlight detection for play-phase packets.
     */
    private void noticed(class_2539 phase, net.minecraft.class_2596<?> packet) {
        net.minecraft.class_2338 watch = testWatch;
        // testWatchSeen is set by a class_2626 at the watched position or by any class_2637, and
        // only while testWatch is non-null.
        if (watch != null
                && ((packet instanceof net.minecraft.class_2626 b && b.method_11309().equals(watch))
                || packet instanceof net.minecraft.class_2637)) {
            testWatchSeen = true;
        }
        if (packet instanceof net.minecraft.class_2604 add
                && add.method_11169() == playerType()) {
            players.add(add.method_11164().toString());
        }
        if (phase == class_2539.field_20591) {
            // Highlight errors are caught so that detection never stops recording; only the first
            // one is logged.
            try {
                highlights.packet(packet);
            } catch (RuntimeException e) {
                if (failed.add(Highlights.class)) {
                    Hindsight.LOGGER.warn("Replay: highlight detection failed", e);
                }
            }
        }
    }

    private static boolean isLoginSuccess(net.minecraft.class_2596<?> packet) {
        return packet instanceof net.minecraft.class_2901;
    }

    static net.minecraft.class_1299<?> playerType() {
        return net.minecraft.class_1299.field_6097;
    }

    /**
     * Encodes the packet with the phase's codec into a heap buffer and appends it at the current
     * time(); any phase other than the two checked is stored as LOGIN.
     */
    private void write(class_9127<?> info, net.minecraft.class_2596<?> packet) {
        if (info == null || finished) {
            return;
        }
        int phase = info.comp_2234() == class_2539.field_20591 ? Hsr.PLAY
                : info.comp_2234() == class_2539.field_45671 ? Hsr.CONFIGURATION : Hsr.LOGIN;
        ByteBuf buf = Unpooled.buffer(256);
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_9127 state = info;
            state.comp_2236().encode(buf, packet);
            // The byte range starts at arrayOffset plus readerIndex because the heap buffer's
            // backing array can be larger than the encoded data.
            out.write(phase, time(), buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes());
            // Only play-phase packets update the scene bytes used by snapshots.
            if (phase == Hsr.PLAY) {
                noteScene(packet, buf);
            }
        } catch (Exception e) {
            // A packet this protocol will not re-encode is skipped rather than
            // breaking replays entirely.
            if (failed.add(packet.getClass())) {
                Hindsight.LOGGER.warn("Replay: can't store {}, skipping these", packet.getClass().getSimpleName(), e);
            }
        } finally {
            // Released in finally so the buffer is freed even when encoding throws.
            buf.release();
        }
    }

    private void noteScene(net.minecraft.class_2596<?> packet, ByteBuf buf) {
        // Storing a class_2678 clears lastRespawn, so a class_2724 recorded before it is never
        // paired with it in a later snapshot.
        if (packet instanceof net.minecraft.class_2678) {
            lastLogin = bytes(buf);
            lastRespawn = null;
        } else if (packet instanceof net.minecraft.class_2724) {
            lastRespawn = bytes(buf);
        } else if (packet instanceof net.minecraft.class_4273) {
            lastRadius = bytes(buf);
        } else if (packet instanceof net.minecraft.class_2761) {
            lastTime = bytes(buf);
        } else if (packet instanceof net.minecraft.class_4282 c) {
            centerX = c.method_20322();
            centerZ = c.method_20323();
        }
    }

    /**
     * Copies the readable bytes without moving readerIndex; the buffer still belongs to write,
     * which releases it.
     */
    private static byte[] bytes(ByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        return data;
    }

    public void handled() {
        // Cleared once the client has handled the last recorded packet; snapshot polls this flag.
        inFlight = false;
    }

    /** Writes a snapshot of the visible world into the stream. */
    private void snapshot(class_310 mc) {
        // No snapshot is taken before a class_2678 has been stored and play info is known, or
        // while ClientPlayback is active.
        if (lastLogin == null || play == null || ClientPlayback.active() != null) {
            return;
        }
        long started = System.nanoTime();
        // Holding out's monitor keeps packet() from writing while the client catches up, so the
        // snapshot sits at the stream position it describes.
        synchronized (out) {
            // Wait briefly for the last recorded packet to be handled by the client.
            for (int i = 0; i < 100 && inFlight; i++) {
                Thread.onSpinWait();
            }
            for (int i = 0; i < 50 && inFlight; i++) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            ((BlockableEventLoopAccessor) mc).hindsight$runAllTasks();
            if (finished || mc.field_1724 == null) {
                return;
            }
            try {
                // The scene bytes, the play info and the player's method_5628 id go to
                // Snapshot.build; the resulting packets are packed and written as one SNAPSHOT
                // record.
                List<byte[]> packets = Snapshot.build(play,
                        new Snapshot.Scene(lastLogin, lastRespawn, lastRadius, lastTime, centerX, centerZ),
                        mc.field_1724.method_5628(), -1, null);
                byte[] data = Hsr.packSnapshot(packets);
                out.write(Hsr.SNAPSHOT, time(), data, 0, data.length);
                Hindsight.LOGGER.debug("Replay snapshot: {} packets, {} KB, {} ms",
                        packets.size(), data.length / 1024, (System.nanoTime() - started) / 1_000_000L);
            } catch (Exception e) {
                if (failed.add(Snapshot.class)) {
                    Hindsight.LOGGER.warn("Replay: couldn't take a snapshot", e);
                }
            }
        }
    }

    /** Playback time of now; frozen while the singleplayer game is paused. */
    public int time() {
        // Example: with pausedTotal at 5 000 and now 65 000 ms after start, the result is 60 000;
        // while paused, now is pinned to pausedSince, so the value stays fixed. Negative results
        // clamp to 0, and the int cast limits the timeline to about 24.8 days.
        long now = System.currentTimeMillis();
        long since = pausedSince;
        if (since >= 0) {
            now = since;
        }
        return (int) Math.max(0, now - start - pausedTotal);
    }

    /** Saves the dimension registry of this session. */
    private void saveDimensions(net.minecraft.class_5455 access) {
        // Failures are only logged; pack then leaves dimensions.bin out because it includes only
        // files that exist.
        try {
            java.nio.file.Files.write(dir.resolve("dimensions.bin"), Dimensions.encode(access));
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Replay: couldn't save the dimension list", e);
        }
    }

    public static void tick() {
        SessionRecorder rec = active;
        if (rec == null) {
            return;
        }
        // Finishes the active recorder once its connection's method_10758 returns false; otherwise
        // the recorder advances by one tick.
        if (!rec.connection.method_10758()) {
            rec.finish();
            return;
        }
        rec.tickSelf(class_310.method_1551());
    }

    private void tickSelf(class_310 mc) {
        // Only singleplayer pauses stop the timeline; the length of a pause is added to
        // pausedTotal when play resumes.
        boolean paused = meta.singleplayer && mc.method_1493();
        if (paused && pausedSince < 0) {
            pausedSince = System.currentTimeMillis();
        }
        if (!paused && pausedSince >= 0) {
            pausedTotal += System.currentTimeMillis() - pausedSince;
            pausedSince = -1;
        }
        // The 4L keeps the product in long; the same product computed in int would overflow.
        if (bytesWarned == 0 && out.bytes() > 4L * 1024 * 1024 * 1024) {
            bytesWarned = 1;
            com.ralnobex.hindsight.client.McClient.chat(
                    net.minecraft.class_2561.method_43471("hindsight.replay.large")
                            .method_27692(net.minecraft.class_124.field_1080));
        }
        class_746 p = mc.field_1724;
        net.minecraft.class_634 game = mc.method_1562();
        // Synthetic player packets are written only while the client's current connection is this
        // one and play info is known.
        if (p == null || game == null || game.method_48296() != connection || play == null) {
            return;
        }
        // Snapshots start only after the player has been spawned; the interval is the larger of
        // snapshotEveryMs and slowGap.
        if (spawnedFor != null && time() - lastSnapshotAt >= Math.max(snapshotEveryMs, slowGap)) {
            lastSnapshotAt = time();
            long started = System.nanoTime();
            snapshot(mc);
            long ms = (System.nanoTime() - started) / 1_000_000L;
            // A snapshot over 150 ms doubles the effective interval, capped at the larger of
            // snapshotEveryMs and 20 minutes, while a faster one resets slowGap to 0. With 300
            // 000, a 200 ms snapshot gives min(600 000, 1 200 000) = 600 000, the next slow one 1
            // 200 000, and it stays there.
            slowGap = ms > 150
                    ? Math.min(Math.max(snapshotEveryMs, slowGap) * 2, Math.max(snapshotEveryMs, 20 * 60_000))
                    : 0;
            if (ms > 150) {
                Hindsight.LOGGER.info("Replay: the world snapshot took {} ms; the next one in {} s",
                        ms, Math.max(snapshotEveryMs, slowGap) / 1000);
            }
        }
        // A different player object means the recorded entity must be spawned again; the tick ends
        // after spawning, so the next tick compares against fresh values.
        if (p != spawnedFor) {
            // Wait until the player list knows this player before spawning it.
            if (game.method_2871(p.method_5667()) == null) {
                return;
            }
            spawnedFor = p;
            dead = false;
            spawn(p);
            if (!announced) {
                announced = true;
                com.ralnobex.hindsight.client.McClient.chat(
                        net.minecraft.class_2561.method_43471("hindsight.replay.recording")
                                .method_27692(net.minecraft.class_124.field_1080));
            }
            return;
        }
        // On death a class_2716 holding the player's id is written once; dead blocks repeats and
        // is reset only by the next spawn.
        if (p.method_29504()) {
            if (!dead) {
                write(play, new net.minecraft.class_2716(new int[]{p.method_5628()}));
            }
            dead = true;
            return;
        }
        ticksSinceSync++;
        boolean moved = p.method_23317() != lastX || p.method_23318() != lastY
                || p.method_23321() != lastZ || p.method_36454() != lastYaw
                || p.method_36455() != lastPitch;
        // Position and rotation are written when any of them changed, and otherwise every 100
        // ticks anyway.
        if (moved || ticksSinceSync >= 100) {
            ticksSinceSync = 0;
            lastX = p.method_23317();
            lastY = p.method_23318();
            lastZ = p.method_23321();
            lastYaw = p.method_36454();
            lastPitch = p.method_36455();
            write(play, new net.minecraft.class_2777(p));
        }
        // Head yaw is scaled from 360 to 256 steps, so 90 becomes 64; the byte cast wraps 180
        // (128) to -128, and a packet is written only when this byte changes.
        byte head = (byte) class_3532.method_15375(p.method_5791() * 256f / 360f);
        if (head != lastHead) {
            lastHead = head;
            write(play, new net.minecraft.class_2726(p, head));
        }
        // A class_2616 is written on the tick a swing first appears with field_6279 at 0, using 0
        // for class_1268.field_5808 and 3 otherwise; lastSwing stays set while field_6252 is true,
        // so one swing yields one packet.
        Object swing = p.field_6252 && p.field_6279 == 0 ? p.field_6266 : null;
        if (swing != null && lastSwing == null) {
            write(play, new net.minecraft.class_2616(p, swing == class_1268.field_5808 ? 0 : 3));
        }
        lastSwing = p.field_6252 ? Boolean.TRUE : null;
        sendEquipment(p, false);
    }

    /**
     * Writes a class_2604 for the player and, when method_46357 returns entries, a class_2739 with
     * them; it then resets every last-sent value, so tickSelf compares against what was just
     * written.
     */
    private void spawn(class_746 p) {
        players.add(p.method_5667().toString());
        write(play, new net.minecraft.class_2604(p.method_5628(), p.method_5667(),
                p.method_23317(), p.method_23318(), p.method_23321(), p.method_36455(), p.method_36454(),
                playerType(), 0, p.method_18798(), p.method_5791()));
        List<net.minecraft.class_2945.class_7834<?>> data = p.method_5841().method_46357();
        if (data != null && !data.isEmpty()) {
            write(play, new net.minecraft.class_2739(p.method_5628(), data));
        }
        lastX = p.method_23317();
        lastY = p.method_23318();
        lastZ = p.method_23321();
        lastYaw = p.method_36454();
        lastPitch = p.method_36455();
        lastHead = (byte) class_3532.method_15375(p.method_5791() * 256f / 360f);
        ticksSinceSync = 0;
        // Clearing the map and sending in all mode rewrites every non-empty slot for the new
        // entity.
        equipment.clear();
        sendEquipment(p, true);
    }

    /**
     * Compares each slot with the stored stack using class_1799.method_7973 and sends one
     * class_2744 for all changed slots. In all mode, empty slots are stored but not sent. In
     * normal mode, a slot that was never seen and is empty is stored silently, while a slot that
     * becomes empty is sent.
     */
    private void sendEquipment(class_746 p, boolean all) {
        List<com.mojang.datafixers.util.Pair<net.minecraft.class_1304, class_1799>> changed = new ArrayList<>();
        for (net.minecraft.class_1304 slot : net.minecraft.class_1304.values()) {
            class_1799 now = p.method_6118(slot);
            class_1799 before = equipment.get(slot);
            if (before != null && class_1799.method_7973(before, now)) {
                continue;
            }
            // A slot not seen before that is empty needs no packet.
            if (before == null && now.method_7960() && !all) {
                equipment.put(slot, class_1799.field_8037);
                continue;
            }
            equipment.put(slot, now.method_7972());
            if (!all || !now.method_7960()) {
                changed.add(com.mojang.datafixers.util.Pair.of(slot, now.method_7972()));
            }
        }
        if (!changed.isEmpty()) {
            write(play, new net.minecraft.class_2744(p.method_5628(), changed));
        }
    }

    /** Writes one voice chat piece into this recording. */
    public synchronized void voice(VoiceTrack.Piece piece) {
        if (finished) {
            return;
        }
        try {
            if (voice == null) {
                voice = new VoiceTrack.Writer(dir.resolve("voice.bin"));
            }
            voice.write(piece);
        } catch (java.io.IOException e) {
            if (failed.add(VoiceTrack.class)) {
                Hindsight.LOGGER.warn("Replay: couldn't record voice chat", e);
            }
        }
    }

    public void addMarker(String name) {
        addMarkerAt(time(), name);
    }

    /** Adds a marker at a given timeline position. */
    public void addMarkerAt(int time, String name) {
        // Stores the camera entity's position and rotation, or the player's if there is no camera
        // entity, or zeros if there is neither; saveMeta then rewrites markers.json at once.
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        synchronized (markers) {
            markers.add(new Markers.Marker(time, name,
                    cam == null ? 0 : cam.method_23317(),
                    cam == null ? 0 : cam.method_23318(),
                    cam == null ? 0 : cam.method_23321(),
                    cam == null ? 0 : cam.method_36454(),
                    cam == null ? 0 : cam.method_36455(), 0));
        }
        saveMeta();
    }

    public List<Markers.Marker> markersNow() {
        // Returns a copy taken under the markers lock, so callers can iterate over it while new
        // markers are added.
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /**
     * Flushes the stream and voice writers, then rewrites replay.json with the duration reached so
     * far.
     */
    public synchronized void flush() throws java.io.IOException {
        out.flush();
        if (voice != null) {
            voice.flush();
        }
        saveMeta();
    }

    private void saveMeta() {
        // Failures here are only logged.
        try {
            meta.duration = out.lastTime();
            // The duration comes from the writer's last record time, and the player list is copied
            // from the concurrent set.
            meta.players = new ArrayList<>(new java.util.LinkedHashSet<>(players));
            java.nio.file.Path tmp = dir.resolve("replay.json.tmp");
            Files.writeString(tmp, meta.toJson());
            // The old replay.json stays in place until the new content has been fully written to
            // the .tmp file.
            Files.move(tmp, dir.resolve("replay.json"), StandardCopyOption.REPLACE_EXISTING);
            synchronized (markers) {
                // markers.json is written only once at least one marker exists.
                if (!markers.isEmpty()) {
                    Files.write(dir.resolve("markers.json"), Hsr.writeMarkers(markers));
                }
            }
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Replay: couldn't save progress", e);
        }
    }

    /** Stops recording, packs the folder into an .hsr archive and deletes it without blocking the game. */
    public synchronized void finish() {
        if (finished) {
            return;
        }
        // Setting finished first makes packet, write and voice drop anything that arrives
        // afterwards.
        finished = true;
        if (active == this) {
            active = null;
        }
        ((ConnectionAccess) connection).hindsight$setRecorder(null);
        try {
            out.close();
            if (voice != null) {
                voice.close();
            }
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Replay: couldn't close the recording", e);
        }
        // The final saveMeta records the closed writer's duration before pack reads replay.json.
        saveMeta();
        // Packing runs on a non-daemon thread registered in savers, so shutdown can join it and
        // the JVM will not exit while it runs.
        Thread t = new Thread(() -> pack(dir), "Hindsight replay saver");
        t.setDaemon(false);
        savers.add(t);
        t.start();
    }

    /** Packs a finished recording folder into {@code <name>.hsr} in the replays folder and deletes the folder. */
    static void pack(java.nio.file.Path dir) {
        try {
            java.nio.file.Path stream = dir.resolve("stream.bin");
            java.nio.file.Path metaFile = dir.resolve("replay.json");
            if (!Files.exists(stream) || !Files.exists(metaFile)) {
                return;
            }
            Hsr.Meta meta = Hsr.Meta.fromJson(Files.readString(metaFile));
            int last = 0;
            try (Hsr.Reader r = new Hsr.Reader(Files.newInputStream(stream))) {
                Hsr.Rec rec;
                // The whole stream is read to take the time of its last record as the duration.
                while ((rec = r.next()) != null) {
                    last = rec.time();
                }
            }
            // A last time of 0, from no records or only records at time 0, deletes the folder
            // instead of packing it.
            if (last == 0) {
                // Nothing was recorded.
                Hindsight.LOGGER.info("Replay {} was empty, removed", dir.getFileName());
                deleteTree(dir);
                return;
            }
            meta.duration = last;
            Map<String, byte[]> extras = new HashMap<>();
            for (String name : new String[]{"markers.json", "dimensions.bin", "voice.bin"}) {
                java.nio.file.Path f = dir.resolve(name);
                if (Files.exists(f)) {
                    extras.put(name, Files.readAllBytes(f));
                }
            }
            // The archive goes two levels up, from replays/recording/<name> to replays/<name>.hsr.
            java.nio.file.Path target = dir.getParent().getParent().resolve(dir.getFileName() + ".hsr");
            Hsr.write(target, meta, stream, extras);
            // Give a running clip save up to 15 s before the folder is deleted.
            for (int i = 0; i < 150 && ClipSaver.saving(); i++) {
                Thread.sleep(100);
            }
            deleteTree(dir);
            Hindsight.LOGGER.info("Saved replay {} ({} s)", target.getFileName(), last / 1000);
        } catch (Exception e) {
            // On failure the folder is kept, so a later recoverLeftovers run tries it again.
            Hindsight.LOGGER.warn("Couldn't save replay {}", dir.getFileName(), e);
        }
    }

    /** Packs recording folders that were left unfinished, except the one in use. */
    public static void recoverLeftovers() {
        java.nio.file.Path recordingDir = folder().resolve("recording");
        if (!java.nio.file.Files.isDirectory(recordingDir)) {
            return;
        }
        try (java.util.stream.Stream<java.nio.file.Path> dirs = java.nio.file.Files.list(recordingDir)) {
            for (java.nio.file.Path dir : dirs.toList()) {
                SessionRecorder rec = active;
                // Skips the active recorder's folder and any non-directory entry; Java evaluates
                // the && pair before ||. Each remaining folder is packed on the calling thread.
                if (rec != null && rec.dir.equals(dir) || !java.nio.file.Files.isDirectory(dir)) {
                    continue;
                }
                Hindsight.LOGGER.info("Rescuing unfinished replay {}", dir.getFileName());
                pack(dir);
            }
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't check for unfinished replays", e);
        }
    }

    public static void shutdown() {
        // The game exits once the hooks return, so savers still packing are waited for first.
        for (Thread t : savers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The active recorder is closed and packed on this thread, so shutdown returns only after
        // its archive is written or the failure is logged.
        SessionRecorder rec = active;
        if (rec == null) {
            return;
        }
        rec.finished = true;
        active = null;
        try {
            rec.out.close();
            if (rec.voice != null) {
                rec.voice.close();
            }
        } catch (IOException ignored) {
        }
        rec.saveMeta();
        pack(rec.dir);
    }

    /**
     * Reverse path order puts every entry before its parent directory, so each directory is empty
     * by the time it is deleted.
     */
    private static void deleteTree(java.nio.file.Path dir) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir)) {
            for (java.nio.file.Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    public java.nio.file.Path dir() {
        return dir;
    }

    public long bytes() {
        return out.bytes();
    }
}
