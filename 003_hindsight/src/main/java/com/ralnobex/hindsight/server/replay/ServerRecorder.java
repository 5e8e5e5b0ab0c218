package com.ralnobex.hindsight.server.replay;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.replay.Dimensions;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.server.HistoryManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_2535;
import net.minecraft.class_2539;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2616;
import net.minecraft.class_2716;
import net.minecraft.class_2726;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2777;
import net.minecraft.class_2901;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5455;
import net.minecraft.class_8038;
import net.minecraft.class_8039;
import net.minecraft.class_9127;
import net.minecraft.server.MinecraftServer;

/**
 * Records everything one player's client is sent while they're logged into this server,
 * from the login-success packet on, so it replays without the server running. The player's
 * own avatar isn't in that stream, so it is written here too: spawned, moved, turned,
 * swinging and equipped from the server-side player each tick.
 */
public final class ServerRecorder {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** Every recorder running in this server process; each is ticked by {@link #tickAll}. */
    private static final Set<ServerRecorder> active = ConcurrentHashMap.newKeySet();

    /* The recording workspace — a folder holding stream.bin and replay.json, packed into
       one .hsr in the player's folder when the recording finishes. */
    private final Path dir;
    private final Hsr.Writer out;
    private final Hsr.Meta meta = new Hsr.Meta();
    private final class_5455 registries;
    private final long start = System.currentTimeMillis();
    private final String stamp = LocalDateTime.now().format(NAME);
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private final Set<Class<?>> failed = ConcurrentHashMap.newKeySet();

    /* Who and when. The player is known only once the login-success packet has passed
       through here. */
    private volatile boolean finished;
    private volatile String playerName;
    private volatile UUID playerId;

    /* The connection's play protocol, known once it has entered the play state. */
    private volatile class_9127<?> play;

    /* The player instance the avatar was last spawned for; a new instance (e.g. after a
       re-login) spawns it again. */
    private class_3222 spawnedFor;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private byte lastHead;
    private int ticksSinceSync;
    private Object lastSwing;
    private boolean dead;
    /** What the avatar is last known to be wearing and holding, per slot, so only actual
        changes are sent (one equipment packet then replays only a slot that changed). */
    private final Map<class_1304, class_1799> equipment = new EnumMap<> (class_1304.class);

    /* Synchronizes every write to the stream: netty threads, the I/O pool and the tick
       thread all feed it, and the reader needs whole frames in time order. */

    public static void onProtocol(class_2535 connection, class_9127<?> info) {
        if (info.comp_2234() == class_2539.field_20591) {
            /* Play state reached: remember its protocol for the avatar packets. */
            ServerRecorder r = ((RecordedConnection) connection).hindsight$serverRecorder();
            // The protocol is kept only when this connection is being recorded.
            if (r != null) r.play = info;
            return;
        }
        /* This is the LOGIN listener being set up — i.e. the player has requested to join.
           Config sits between login and play, so deciding here covers the whole window before
           the first in-game packet. Local connections are never recorded. */
        if (info.comp_2234() != class_2539.field_20593 || connection.method_10756()) return;
        HistoryManager m = HistoryManager.get();
        /* Singleplayer has no true server, so it's excluded. */
        if (m == null || !m.config().recordSessions || m.server().method_3724()) return;
        RecordedConnection rc = (RecordedConnection) connection;
        // A connection gets at most one recorder.
        if (rc.hindsight$serverRecorder() != null) return; // already started for this connection
        try {
            Path dir = m.recordingsFolder().resolve("recording")
                    .resolve(LocalDateTime.now().format(NAME) + "-" + Integer.toHexString(System.identityHashCode(connection)));
            ServerRecorder r = new ServerRecorder(dir, m);
            /* Set before any in-game packet can reach this connection, so none is missed. */
            rc.hindsight$setServerRecorder(r);
            active.add(r);
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't start recording a player's session", e);
        }
    }

    private ServerRecorder(Path dir, HistoryManager m) throws IOException {
        this.dir = dir;
        this.registries = m.server().method_30611();
        Files.createDirectories(dir);
        this.out = new Hsr.Writer(dir.resolve("stream.bin"));
        /* Filled in as well as it can be known now; the login details follow. */
        meta.date = start;
        meta.minecraft = "1.21.1";
        meta.protocol = class_155.method_31372();
        meta.loader = "fabric";
        meta.generator = "Hindsight 1.0.0 by Example Studio (recorded by the server)";
        meta.singleplayer = false;
        meta.world = m.server().method_27728().method_150();
        saveMeta();
    }

    public void packet(class_2596<?> packet, class_9127<?> info) {
        // A null protocol means nothing can be encoded, so the packet is dropped.
        if (finished || info == null) return; // not recording
        /* Only login, configuration and play packets are kept. */
        class_2539 phase = info.comp_2234();
        if (phase != class_2539.field_20593 && phase != class_2539.field_45671 && phase != class_2539.field_20591) return;
        if (phase == class_2539.field_20593) {
            /* Of the login packets only the login-success packet is kept; it says who this
               client is. */
            if (!isLoginSuccess(packet)) return;
            // Runs before the write, so the name and id are saved as soon as the packet arrives.
            learnPlayer(packet);
        }
        class_8039 bundler = info.comp_2237();
        // The lock covers the whole bundle, so its parts land next to each other in the stream
        // with no tick-thread write between them.
        synchronized (out) {
            if (bundler != null && packet instanceof class_8038) {
                // The bundler splits the bundle, and each part is encoded and stored as its own
                // frame.
                bundler.method_48327(packet, p -> write(info, p));
            } else {
                write(info, packet);
            }
        }
    }

    /** The server's "you are this player" packet. */
    private static boolean isLoginSuccess(class_2596<?> packet) {
        return packet instanceof class_2901; // GameProfileResponseS2CPacket
    }

    private void learnPlayer(class_2596<?> packet) {
        GameProfile profile = ((class_2901) packet).comp_2363();
        playerName = profile.getName();
        playerId = profile.getId();
        meta.recordedById = String.valueOf(playerId);
        meta.recordedBy = playerName;
        saveMeta();
    }

    /* The encode buffer is per call. Phase is 0 = LOGIN, 1 = CONFIGURATION, 2 = PLAY, and
       the timestamp is milliseconds since the start of the stream. A packet the current
       protocol can't encode must not end the recording: skipping one packet beats losing
       the whole session. The first failure per packet type gets a warning, the rest stay
       quiet. */
    private void write(class_9127<?> info, class_2596<?> packet) {
        int phase = info.comp_2234() == class_2539.field_20591 ? 2 : info.comp_2234() == class_2539.field_45671 ? 1 : 0;
        ByteBuf buf = Unpooled.buffer(256);
        try {
            info.comp_2236().encode(buf, packet);
            // Clamped at 0 so a clock that steps backwards never gives a negative time.
            out.write(phase, (int) Math.max(0, System.currentTimeMillis() - start),
                    buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes());
            /* Players spawned in the stream go into the roster. */
            if (packet instanceof class_2604 add && add.method_11169() == playerType()) {
                players.add(add.method_11164().toString());
            }
        } catch (Exception e) {
            // The add succeeds only for the first failure of a class, so each type is logged once.
            if (failed.add(packet.getClass())) {
                Hindsight.LOGGER.warn("Server recording: can't store {}, skipping these", packet.getClass().getSimpleName(), e);
            }
        } finally {
            // Released on every path, including a failed encode.
            buf.release();
        }
    }

    /* The recorded player's own avatar. While it is alive this repositions and gear-updates
       it; on death it is removed from the replay once. */
    public static void tickAll(MinecraftServer server) {
        for (ServerRecorder r : active) r.tickSelf(server);
    }

    private void tickSelf(MinecraftServer server) {
        class_9127<?> play = this.play;
        UUID id = playerId;
        // Volatile fields are read once into locals, so the checks and their use agree.
        if (play == null || finished || id == null) return; // protocol not known yet, or already wrapping up
        class_3222 p = server.method_3760().method_14602(id);
        if (p == null) return; // not online
        synchronized (out) {
            if (p != spawnedFor) { // first spawn, or a fresh player instance
                spawnedFor = p;
                dead = false;
                spawn(play, p);
                return;
            }
            /* Death: remove the avatar, once. */
            if (p.method_29504()) {
                // dead stops a repeat of this packet on later ticks. A new player instance clears
                // it in the branch above.
                if (!dead) write(play, new class_2716(new int[] {p.method_5628()}));
                dead = true;
                return;
            }
            ticksSinceSync++;
            boolean moved = p.method_23317() != lastX || p.method_23318() != lastY || p.method_23321() != lastZ
                    || p.method_36454() != lastYaw || p.method_36455() != lastPitch;
            // Even a still player is re-sent every 100 ticks, which is 5 seconds at 20 ticks per
            // second.
            if (moved || ticksSinceSync >= 100) {
                ticksSinceSync = 0;
                lastX = p.method_23317(); lastY = p.method_23318(); lastZ = p.method_23321();
                lastYaw = p.method_36454(); lastPitch = p.method_36455();
                write(play, new class_2777(p));
            }
            // Scales degrees to 256 steps per turn: 90 gives 64 and 180 gives 128. The int is then
            // narrowed to a byte, so 270 (192) is stored as -64. The change test below compares
            // these stored bytes.
            byte head = (byte) class_3532.method_15375(p.method_5791() * 256f / 360f);
            if (head != lastHead) { lastHead = head; write(play, new class_2726(p, head)); }
            // The hand is captured only on the tick where field_6279 is 0, so a swing is reported
            // once, at its start, not on every tick it lasts.
            Object swing = p.field_6252 && p.field_6279 == 0 ? p.field_6266 : null;
            if (swing != null && lastSwing == null) {
                // field_5808 sends 0 and any other hand sends 3.
                write(play, new class_2616(p, swing == class_1268.field_5808 ? 0 : 3));
            }
            // Only whether lastSwing is null matters. It stays non-null while field_6252 is set,
            // so the next packet needs field_6252 to clear first.
            lastSwing = p.field_6252 ? Boolean.TRUE : null;
            /* Equipment: held items and armor swaps, so the replayed avatar shows what the
               player actually carried. Only changed slots are sent. */
            sendEquipment(play, p, false);
        }
    }

    /** Spawn (or re-spawn) the avatar under the real entity id, with its position, rotation,
        tracked data and gear. */
    private void spawn(class_9127<?> play, class_3222 p) {
        players.add(p.method_5667().toString());
        write(play, new class_2604(p.method_5628(), p.method_5667(),
                p.method_23317(), p.method_23318(), p.method_23321(),
                p.method_36455(), p.method_36454(), playerType(), 0,
                p.method_18798(), p.method_5791()));
        List<class_2945.class_7834<?>> data = p.method_5841().method_46357();
        // Tracked data is sent only when there is some.
        if (data != null && !data.isEmpty()) write(play, new class_2739(p.method_5628(), data));
        lastX = p.method_23317(); lastY = p.method_23318(); lastZ = p.method_23321();
        lastYaw = p.method_36454(); lastPitch = p.method_36455();
        lastHead = (byte) class_3532.method_15375(p.method_5791() * 256f / 360f);
        ticksSinceSync = 0;
        // Cleared so the forced send below starts from nothing and refills every slot.
        equipment.clear();
        /* The initial loadout is part of the spawn (forced — the avatar has no prior gear). */
        sendEquipment(play, p, true);
    }

    /** Compares each of the avatar's slots against the last sent state and emits one
        equipment packet carrying just the slots that changed. Stacks are copied because live
        references mutate in place. With {@code force} true every non-empty slot is sent
        (the initial spawn loadout). A slot first seen empty (no stored entry) in
        change-detection mode is only remembered, not sent. */
    private void sendEquipment(class_9127<?> play, class_3222 p, boolean force) {
        List<Pair<class_1304, class_1799>> changed = new ArrayList<>();
        for (class_1304 slot : class_1304.values()) {
            class_1799 now = p.method_6118(slot);
            class_1799 before = equipment.get(slot);
            // Unchanged slots are skipped, so a packet carries only differences.
            if (before != null && class_1799.method_7973(before, now)) continue;
            /* State differs (or we've never seen this slot). */
            if (before == null && now.method_7960() && !force) {
                /* First observation is "empty": remember it, send nothing (the avatar starts bare). */
                equipment.put(slot, class_1799.field_8037);
                continue;
            }
            // Stored before the forced-empty skip, so after a spawn every slot has an entry and
            // later ticks compare against it.
            equipment.put(slot, now.method_7972());
            if (force && now.method_7960()) continue; // fresh avatar is already bare — nothing to say
            // A second copy, so the packet's stack and the remembered one are never the same
            // object.
            changed.add(Pair.of(slot, now.method_7972()));
        }
        if (!changed.isEmpty()) {
            write(play, new class_2744(p.method_5628(), changed));
        }
    }

    private static class_1299<?> playerType() {
        return class_1299.field_6097;
    }

    /** Writes replay.json back (temp file, then replacing move). */
    private void saveMeta() {
        try {
            Path tmp = dir.resolve("replay.json.tmp");
            Files.writeString(tmp, meta.toJson(), StandardCharsets.UTF_8);
            Files.move(tmp, dir.resolve("replay.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Server recording: couldn't save the details", e);
        }
    }

    /* Stops the recording; packing is handed to the I/O pool when the manager is there,
       otherwise done right away. */
    public void finish() {
        if (finished) return;
        // Set first so packet() and tickSelf() stop feeding the stream. A second call returns
        // above.
        finished = true;
        active.remove(this);
        HistoryManager m = HistoryManager.get();
        if (m != null) m.io(this::pack);
        else pack();
    }

    /** Finishes every recording that's still running, packing each on the calling thread,
        so nothing is left unwritten. */
    public static void finishAll() {
        // Packed on this thread rather than the I/O pool, so every file is written before this
        // returns.
        for (ServerRecorder r : new ArrayList<>(active)) { r.finished = true; active.remove(r); r.pack(); }
    }

    private void pack() {
        try {
            // Closed under the lock so no write can land mid-close.
            synchronized (out) { out.close(); }
            meta.duration = out.lastTime();
            meta.players = new ArrayList<>(players);
            // With no login-success packet, or under 2000 ms recorded, the workspace is deleted
            // and nothing is kept.
            if (playerName == null || meta.duration < 2000) { deleteTree(dir); return; } // nothing to keep
            Map<String, byte[]> extras = new HashMap<>();
            try {
                extras.put("dimensions.bin", Dimensions.encode(registries));
            } catch (Exception e) {
                Hindsight.LOGGER.warn("Server recording: couldn't save the dimension list", e);
            }
            /* In the recordings folder, under <player>. Timestamp collisions (fast rejoins)
               get a numeric suffix, not overwrites. */
            Path folder = dir.getParent().getParent().resolve(safeName(playerName));
            Path target = folder.resolve(stamp + ".hsr");
            // A name that's taken gets " 2", then " 3", and so on, before .hsr.
            for (int n = 2; Files.exists(target); n++) target = folder.resolve(stamp + " " + n + ".hsr");
            Hsr.write(target, meta, dir.resolve("stream.bin"), extras);
            deleteTree(dir);
            Hindsight.LOGGER.info("Saved a recording of {}'s session ({} s) as {}",
                    playerName, meta.duration / 1000, target.getFileName());
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Server recording: couldn't save {}", dir.getFileName(), e);
        }
    }

    /** Keeps only letters, digits, dots, dashes and underscores — usernames already are,
        and anything else that sneaks in must not be able to walk out of the recordings
        folder. */
    static String safeName(String name) {
        // Every character outside the set becomes "_", so "a/b" turns into "a_b".
        String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        // A name that ends up empty or made only of dots becomes "player".
        return safe.isEmpty() || safe.matches("\\.+") ? "player" : safe;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their folders, so each folder is empty when
            // deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    /** One stored recording, for the library. */
    public record Entry(Path file, String player, long date, int seconds, long bytes) {
        public String name() {
            return player + " " + DateTimeFormatter.ofPattern("d MMM HH:mm")
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(date));
        }
    }

    /** Everything recorded on this server, newest first. Files that hit trouble are left
        out (logged at debug — one damaged recording must not hide the rest). */
    public static List<Entry> list(Path root) {
        List<Entry> out = new ArrayList<>();
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> files = Files.walk(root, 2)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".hsr") && !p.getParent().equals(root)).toList()) {
                try (Hsr.Archive archive = new Hsr.Archive(f)) {
                    out.add(new Entry(f,
                            archive.meta.recordedBy != null ? archive.meta.recordedBy : f.getParent().getFileName().toString(),
                            archive.meta.date, archive.meta.duration / 1000, Files.size(f)));
                } catch (Exception e) {
                    Hindsight.LOGGER.debug("Skipping unreadable recording {}", f, e);
                }
            }
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't list the recordings in {}", root, e);
        }
        // Newest first, by the date stored in each recording.
        out.sort((a, b) -> Long.compare(b.date, a.date));
        return out;
    }

    /** Deletes recordings older than {@code keepDays} days and then, if the folder is still
        over {@code maxMb} megabytes, the oldest remaining ones. Returns the bytes freed. */
    public static long cleanUp(Path root, int keepDays, long maxMb) {
        if (!Files.isDirectory(root)) return 0;
        long freed = 0;
        try (Stream<Path> files = Files.walk(root, 2)) {
            List<Path> all = new ArrayList<>(files.filter(p -> p.toString().endsWith(".hsr") && !p.getParent().equals(root)).toList());
            // Age here comes from the file's modification time, not the date stored in the
            // recording.
            all.sort(Comparator.comparingLong(p -> p.toFile().lastModified())); // oldest first
            // A keepDays of 0 or less turns off the age limit. Otherwise 7 days means 604,800,000
            // ms before now. The L suffix keeps the product from overflowing int.
            long cutoff = keepDays > 0 ? System.currentTimeMillis() - keepDays * 86_400_000L : Long.MIN_VALUE;
            long total = 0;
            for (Path p : all) total += Files.size(p);
            // A maxMb of 0 or less means no cap. Otherwise 500 MB means 524,288,000 bytes.
            long cap = maxMb > 0 ? maxMb * 1024 * 1024 : Long.MAX_VALUE;
            /* Walk from the oldest: anything past the age limit goes, and once under the size
               cap we stop — the newest recordings always survive. */
            for (Path p : all) {
                boolean old = p.toFile().lastModified() < cutoff;
                // Files are in age order, so the first one that is both inside the age limit and
                // under the cap ends the walk. Every later file is newer.
                if (!old && total <= cap) break;
                long size = Files.size(p);
                Files.deleteIfExists(p);
                total -= size;
                freed += size;
            }
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't clean up old recordings", e);
        }
        return freed;
    }
}
