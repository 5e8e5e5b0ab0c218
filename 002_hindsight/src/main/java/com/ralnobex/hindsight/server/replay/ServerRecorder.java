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
import java.nio.file.FileVisitOption;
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

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.BundlerInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side session recorder. Started for each non-local connection at login while {@code recordSessions}
 * is enabled on a dedicated server: it stores the packets the server sends that player into a raw folder
 * under {@code recording/}, and packs it into a per-player {@code .hsr} file when the session ends.
 *
 * The server never sends a player their own entity, so the recorded player is added to the stream each tick
 * (spawn, position, head rotation, arm swing, equipment and removal on death).
 */
public final class ServerRecorder {

    /**
     * Names have one-second resolution. Same-second clashes are handled by the hash suffix on raw
     * folders and the " n" suffix on packed files.
     */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** Live recorders, fed and synced every tick. */
    private static final Set<ServerRecorder> active = ConcurrentHashMap.newKeySet();

    private final Path dir;
    private final Hsr.Writer out;
    private final Hsr.Meta meta = new Hsr.Meta();
    private final net.minecraft.core.RegistryAccess registries;
    private final long start = System.currentTimeMillis();
    private final String stamp = LocalDateTime.now().format(NAME);
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    /**
     * Packet classes that failed to encode, so each class is warned about only once.
     */
    private final Set<Class<?>> failed = ConcurrentHashMap.newKeySet();

    /**
     * Read by network threads in packet() and by the server thread in tickSelf().
     */
    private volatile boolean finished;

    /** Logged-in player, set once logged in. */
    private volatile String playerName;

    /**
     * Set on a network thread by learnPlayer and read on the server thread, hence volatile.
     */
    private volatile java.util.UUID playerId;

    /** The play-phase protocol, used to encode the packets added for the recorded player. */
    private volatile ProtocolInfo<?> play;

    /** The player entity last spawned into the recording. */
    private ServerPlayer spawnedFor;
    /** Last position we sent, to send another sync only when it actually moves. */
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    /**
     * Head yaw in the byte units of the head-rotation packet, computed the same way as in
     * tickSelf.
     */
    private byte lastHead;
    private int ticksSinceSync;
    /** Non-null while the player was swinging last tick. */
    private Object lastSwing;
    /** If this player is currently dead, we removed them earlier. */
    private boolean dead;
    /** Last equipment written per slot; a slot is sent again when it differs from this. */
    private final Map<EquipmentSlot, ItemStack> equipment =
        new java.util.EnumMap<>(EquipmentSlot.class);

    /** Called when a connection switches protocol; starts a recorder at login. */
    public static void onProtocol(final Connection connection, final ProtocolInfo<?> info) {
        // The switch to PLAY comes after login, so a recorded connection already has its recorder.
        // Unrecorded connections are ignored.
        if (info.id() == ConnectionProtocol.PLAY) {
            // This cast relies on every Connection implementing RecordedConnection.
            ServerRecorder r = ((RecordedConnection) connection).hindsight$serverRecorder();
            if (r != null) r.play = info;
            return;
        }

        if (info.id() != ConnectionProtocol.LOGIN) return;
        if (connection.isMemoryConnection()) return; // local in-memory connections are not recorded

        final HistoryManager m = HistoryManager.get();
        if (m == null || !m.config().recordSessions || m.server().isSingleplayer()) return; // singleplayer is not recorded here
        RecordedConnection rc = (RecordedConnection) connection;
        if (rc.hindsight$serverRecorder() != null) return; // connection already recorded

        try {
            // The identity-hash suffix keeps two logins in the same second in separate raw
            // folders.
            final Path dir = m.recordingsFolder().resolve("recording").resolve(
                LocalDateTime.now().format(NAME) + "-" + Integer.toHexString(System.identityHashCode(connection)));
            final ServerRecorder r = new ServerRecorder(dir, m);
            rc.hindsight$setServerRecorder(r);
            active.add(r);
        } catch (final IOException e) {
            Hindsight.LOGGER.warn("Couldn't start recording a player's session", e);
        }
    }

    private ServerRecorder(final Path dir, final HistoryManager m) throws IOException {
        this.dir = dir;
        this.registries = m.server().registryAccess();
        Files.createDirectories(dir);
        // The stream file is opened before the details are saved, so a failure here means no
        // recorder is registered.
        this.out = new Hsr.Writer(dir.resolve("stream.bin"));

        meta.date = start;
        meta.minecraft = Hindsight.MINECRAFT;
        meta.protocol = SharedConstants.getProtocolVersion();
        meta.loader = Hindsight.LOADER;
        meta.generator = "Hindsight " + Hindsight.VERSION + " by Example Studio (recorded by the server)";
        meta.singleplayer = false;
        meta.world = m.server().getWorldData().getLevelName();
        // Details are written at once, so a raw folder has replay.json even before the player is
        // known.
        saveMeta();
    }

    /**
     * A packet this server is sending to the recorded player. From the login phase only the login-finished
     * packet is kept (it names the player); configuration and play packets are stored as they are, with
     * bundles split into their parts.
     */
    public void packet(final Packet<?> packet, final ProtocolInfo<?> info) {
        if (finished || info == null) {
            return;
        }
        final ConnectionProtocol phase = info.id();
        if (phase != ConnectionProtocol.LOGIN && phase != ConnectionProtocol.CONFIGURATION
            && phase != ConnectionProtocol.PLAY) {
            return;
        }
        if (phase == ConnectionProtocol.LOGIN) {
            if (!isLoginSuccess(packet)) {
                return; // only the login success is kept
            }
            learnPlayer(packet);
        }
        final BundlerInfo bundler = info.bundlerInfo();
        // Locked because tickSelf writes from the server thread. Bundles are unbundled inside the
        // lock, so their parts stay contiguous and in order.
        synchronized (out) {
            if (bundler != null && packet instanceof BundlePacket) {
                bundler.unbundlePacket(packet, p -> write(info, p));
            } else {
                write(info, packet);
            }
        }
    }

    private static boolean isLoginSuccess(final Packet<?> packet) {
        return packet instanceof ClientboundLoginFinishedPacket;
    }

    private void learnPlayer(final Packet<?> packet) {
        final GameProfile profile = ((ClientboundLoginFinishedPacket) packet).gameProfile();
        this.playerName = profile.name();
        this.playerId = profile.id();
        meta.recordedById = String.valueOf(playerId);
        meta.recordedBy = playerName;
        saveMeta();
    }

    private void write(final ProtocolInfo<?> info, final Packet<?> packet) {
        // Phase codes are 0 for login, 1 for configuration and 2 for play.
        final int phase = info.id() == ConnectionProtocol.PLAY ? 2
            : info.id() == ConnectionProtocol.CONFIGURATION ? 1 : 0;
        final ByteBuf buf = Unpooled.buffer(256);
        try {
            info.codec().encode(buf, packet);
            // The time is in ms since the recorder started, clamped to 0 if the clock goes back.
            // The int cast overflows after about 24.8 days (2^31 ms).
            out.write(phase, (int) Math.max(0, System.currentTimeMillis() - start),
                buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes());
            // Other players are counted when their spawn packet passes through.
            if (packet instanceof ClientboundAddEntityPacket add && add.getType() == playerType()) {
                players.add(add.getUUID().toString()); // other player nearby
            }
        } catch (final Exception e) { // one bad packet should never lose the recording
            if (failed.add(packet.getClass())) {
                Hindsight.LOGGER.warn("Server recording: can't store {}, skipping these",
                    packet.getClass().getSimpleName(), e);
            }
        } finally {
            // The buffer is released on every path, including encode failures.
            buf.release();
        }
    }

    // per-tick sync of the recorded player

    public static void tickAll(final MinecraftServer server) {
        for (final ServerRecorder r : active) {
            r.tickSelf(server);
        }
    }

    private void tickSelf(final MinecraftServer server) {
        final ProtocolInfo<?> play = this.play;
        final java.util.UUID id = this.playerId;
        // play stays null until the PLAY switch, and playerId until the login-finished packet.
        if (play == null || finished || id == null) return; // haven't reached gameplay yet

        final ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return; // not in the player list right now

        synchronized (out) { // write from the server thread, packet() runs via network threads
            // A different ServerPlayer object means a new body, for example after respawn, so it
            // is spawned fresh and nothing else is synced that tick.
            if (p != spawnedFor) { // connected (or new body after death)
                spawnedFor = p;
                dead = false;
                spawn(play, p);
                return;
            }
            if (p.isDeadOrDying()) {
                // The removal is written once per death. dead is reset only when a new body
                // appears.
                if (!dead) {
                    // dead: remove the body until the player respawns
                    write(play, new ClientboundRemoveEntitiesPacket(new int[]{ p.getId() }));
                }
                dead = true;
                return;
            }

            // position: sync when it moves, and at least every 100 ticks
            ticksSinceSync++;
            // Exact comparisons, so any change at all triggers a sync.
            final boolean moved = p.getX() != lastX || p.getY() != lastY || p.getZ() != lastZ
                || p.getYRot() != lastYaw || p.getXRot() != lastPitch;
            if (moved || ticksSinceSync >= 100) {
                ticksSinceSync = 0;
                lastX = p.getX(); lastY = p.getY(); lastZ = p.getZ();
                lastYaw = p.getYRot(); lastPitch = p.getXRot();
                write(play, ClientboundEntityPositionSyncPacket.of(p));
            }

            // For example, 90° gives 64, and 270° gives 192, which is stored as the byte -64.
            final byte head = (byte) net.minecraft.util.Mth.floor(p.getYHeadRot() * 256f / 360f);
            if (head != lastHead) {
                lastHead = head;
                write(play, new ClientboundRotateHeadPacket(p, head));
            }

            // swingTime is 0 on the first tick of a swing. The animate action is 0 for the main
            // hand and 3 for the off hand.
            final Object swing = p.swinging && p.swingTime == 0 ? p.swingingArm : null;
            if (swing != null && lastSwing == null) {
                write(play, new ClientboundAnimatePacket(p, swing == InteractionHand.MAIN_HAND ? 0 : 3));
            }
            // Tracks p.swinging itself, so a swing that restarts while still swinging writes no
            // new packet.
            lastSwing = p.swinging ? Boolean.TRUE : null;

            sendEquipment(play, p, false);
        }
    }

    /** Put the recorded player into the recording: add it, its entity data and its gear. */
    private void spawn(final ProtocolInfo<?> play, final ServerPlayer p) {
        players.add(p.getUUID().toString());
        write(play, new ClientboundAddEntityPacket(p.getId(), p.getUUID(),
            p.getX(), p.getY(), p.getZ(), p.getXRot(), p.getYRot(),
            playerType(), 0, p.getDeltaMovement(), (double) p.getYHeadRot()));
        // show relevant data (skin layers, pose …); spawn packet only has the type
        final List<SynchedEntityData.DataValue<?>> data = p.getEntityData().getNonDefaultValues();
        if (data != null && !data.isEmpty()) {
            write(play, new ClientboundSetEntityDataPacket(p.getId(), data));
        }
        // Baselines match what was just sent, so the next tick does not resend an unchanged
        // position or head.
        lastX = p.getX(); lastY = p.getY(); lastZ = p.getZ();
        lastYaw = p.getYRot(); lastPitch = p.getXRot();
        lastHead = (byte) net.minecraft.util.Mth.floor(p.getYHeadRot() * 256f / 360f);
        ticksSinceSync = 0;
        // Cleared so the new body's equipment baseline is rebuilt from scratch.
        equipment.clear();
        sendEquipment(play, p, true);
    }

    /** Send the recorded player's changed equipment slots ({@code all}: every non-empty slot). */
    private void sendEquipment(final ProtocolInfo<?> play, final ServerPlayer p, final boolean all) {
        final List<com.mojang.datafixers.util.Pair<EquipmentSlot, ItemStack>> changed = new ArrayList<>();
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack now = p.getItemBySlot(slot);
            final ItemStack before = equipment.get(slot);
            if (before == null || !ItemStack.matches(before, now)) {
                // On a normal tick, an empty slot seen for the first time only records EMPTY and
                // sends nothing.
                if (before == null && now.isEmpty() && !all) {
                    equipment.put(slot, ItemStack.EMPTY);
                    continue; // never had anything
                }
                // A copy, so later changes to the live stack cannot alter the baseline.
                equipment.put(slot, now.copy());
                if (all && now.isEmpty()) continue; // empty slots need not be sent at spawn
                changed.add(com.mojang.datafixers.util.Pair.of(slot, now.copy()));
            }
        }
        if (!changed.isEmpty()) {
            write(play, new ClientboundSetEquipmentPacket(p.getId(), changed));
        }
    }

    private static net.minecraft.world.entity.EntityType<?> playerType() {
        return net.minecraft.world.entity.EntityType.PLAYER;
    }

    private void saveMeta() {
        try {
            final Path tmp = dir.resolve("replay.json.tmp");
            Files.writeString(tmp, meta.toJson(), StandardCharsets.UTF_8);
            // Writing a temp file first means a failed write leaves the previous replay.json in
            // place.
            Files.move(tmp, dir.resolve("replay.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            Hindsight.LOGGER.warn("Server recording: couldn't save the details", e);
        }
    }

    // finishing

    /** Session ended: pack the recording through the history manager's IO runner when there is one. */
    public void finish() {
        if (finished) return;
        // Set before removal so packet() and tickSelf stop writing. A second call is a no-op.
        finished = true;
        active.remove(this);
        final HistoryManager m = HistoryManager.get();
        // Packing runs on the IO runner when there is a manager, otherwise on the calling thread.
        if (m != null) m.io(this::pack);
        else pack();
    }

    /** Pack every ongoing recording right away. */
    public static void finishAll() {
        // Iterates a copy while removing. Recorders already finished were removed from active, so
        // none is packed twice.
        for (final ServerRecorder r : new ArrayList<>(active)) {
            r.finished = true;
            active.remove(r);
            r.pack();
        }
    }

    private void pack() {
        try {
            synchronized (out) {
                // Closed under the lock so no write can race the close.
                out.close();
            }
            // Duration comes from the last stored packet, not from wall-clock time.
            meta.duration = out.lastTime(); // time of the last stored packet
            meta.players = new ArrayList<>(players);
            // Sessions under 2000 ms, or where the player was never learned, are discarded with
            // their raw folder.
            if (playerName == null || meta.duration < 2000) { // never logged in, or too short to keep
                deleteTree(dir);
                return;
            }
            final Map<String, byte[]> extras = new HashMap<>();
            try {
                extras.put("dimensions.bin", Dimensions.encode(registries));
            } catch (final Exception e) {
                Hindsight.LOGGER.warn("Server recording: couldn't save the dimension list", e);
            }
            // dir is root/recording/<raw>, so two getParent calls reach the root. Each player gets
            // a folder next to "recording".
            final Path folder = dir.getParent().getParent().resolve(safeName(playerName));
            Path target = folder.resolve(stamp + ".hsr");
            // If "<stamp>.hsr" exists, "<stamp> 2.hsr" is tried, then "<stamp> 3.hsr", and so on.
            for (int n = 2; Files.exists(target); n++) { // same start second: keep both
                target = folder.resolve(stamp + " " + n + ".hsr");
            }
            Hsr.write(target, meta, dir.resolve("stream.bin"), extras);
            deleteTree(dir);
            Hindsight.LOGGER.info("Saved a recording of {}'s session ({} s) as {}",
                playerName, meta.duration / 1000, target.getFileName());
        } catch (final Exception e) {
            // On failure the raw folder is left in place.
            Hindsight.LOGGER.warn("Server recording: couldn't save {}", dir.getFileName(), e);
        }
    }

    static String safeName(final String name) {
        // Each disallowed character becomes one underscore, so "a b!" becomes "a_b_". Only an
        // empty name gives "player".
        final String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        return safe.isEmpty() ? "player" : safe;
    }

    private static void deleteTree(final Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories.
            for (final Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    // listing and clean-up

    /** A packed session recording. */
    public record Entry(Path file, String player, long date, int seconds, long bytes) {
        public String name() {
            return player + " " + java.time.format.DateTimeFormatter.ofPattern("d MMM HH:mm")
                .withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(date));
        }
    }

    /** Every packed session recording, newest first (folder-per-player: depth 2). */
    public static List<Entry> list(final Path root) {
        final List<Entry> out = new ArrayList<>();
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> s = Files.walk(root, 2)) {
            for (final Path f : s.filter(p -> p.toString().endsWith(".hsr") && !p.getParent().equals(root)).toList()) {
                try (Hsr.Archive a = new Hsr.Archive(f)) {
                    // Falls back to the player folder name when the details lack recordedBy.
                    out.add(new Entry(f, a.meta.recordedBy != null ? a.meta.recordedBy
                        : f.getParent().getFileName().toString(), a.meta.date, a.meta.duration / 1000, Files.size(f)));
                } catch (final Exception e) {
                    Hindsight.LOGGER.debug("Skipping unreadable recording {}", f, e);
                }
            }
        } catch (final IOException e) {
            Hindsight.LOGGER.warn("Couldn't list the recordings in {}", root, e);
        }
        // Sorted newest first by the recorded start date.
        out.sort((a, b) -> Long.compare(b.date, a.date));
        return out;
    }

    /**
     * Remove .hsr recordings older than {@code keepDays}, and the oldest ones until the total size is at most
     * {@code maxMb}. Returns the bytes freed. Does not touch the unpacked raw folders that are still being written.
     */
    public static long cleanUp(final Path root, final int keepDays, final long maxMb) {
        if (!Files.isDirectory(root)) return 0;
        long freed = 0;
        try (Stream<Path> s = Files.walk(root, 2)) {
            final List<Path> all = new ArrayList<>(s
                .filter(p -> p.toString().endsWith(".hsr") && !p.getParent().equals(root)).toList());
            // Files are ordered by modification time, not by the recorded date.
            all.sort(Comparator.comparingLong(p -> p.toFile().lastModified())); // oldest first
            // A keepDays of 0 or less turns off the age limit. For example, 7 days is 604,800,000
            // ms.
            long cutoff = keepDays > 0 ? System.currentTimeMillis() - keepDays * 86400000L : Long.MIN_VALUE;

            // total size of all recordings
            long total = 0;
            for (final Path p : all) total += Files.size(p);
            // A maxMb of 0 or less turns off the size limit. For example, 100 MB is 104,857,600
            // bytes.
            final long cap = maxMb > 0 ? maxMb * 1024 * 1024 : Long.MAX_VALUE;

            for (final Path p : all) {
                final boolean old = p.toFile().lastModified() < cutoff;
                // Files are sorted oldest first, so once one is fresh and the total fits, every
                // later file does too.
                if (!old && total <= cap) break; // remaining is fresh and small
                final long size = Files.size(p);
                // An IOException stops the clean-up, and the bytes freed so far are returned.
                Files.deleteIfExists(p);
                total -= size;
                freed += size;
            }
        } catch (final IOException e) {
            Hindsight.LOGGER.warn("Couldn't clean up old recordings", e);
        }
        return freed;
    }
}
