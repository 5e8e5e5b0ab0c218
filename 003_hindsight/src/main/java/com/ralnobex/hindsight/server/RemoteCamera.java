package com.ralnobex.hindsight.server;

import com.google.gson.JsonObject;
import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Sends a player's camera somewhere else: they are switched to spectator mode and moved to the chosen place to fly
 * around and line up a shot.
 *
 * <p>Going out is not instant. The place is held loaded first, and only once the chunks under it are actually loaded is
 * the player moved and their game mode changed.
 *
 * <p>Where they were is saved to disk before the game mode changes, and that is what the {@code back} link brings them
 * back to. If the note is still on disk when they join again, they are put back then.
 */
public final class RemoteCamera {

    /** Radius, in chunks, around the destination that must be loaded before the camera goes. */
    private static final int LOAD_RADIUS = 2;

    /** The chunks around the place the player left, kept loaded until they make it back. */
    private static final int HOME_RADIUS = 2;

    /** Give up after about 30 seconds of waiting for a place to load. */
    private static final int LOAD_TIMEOUT_TICKS = 20 * 30;

    /** Ticks after joining before a left-over note is used to put the player back. */
    private static final int RESTORE_DELAY_TICKS = 10;

    /**
     * Everything about where a player was and what state they were in, written down before they are put anywhere else
     * and read to bring them back.
     */
    record Home(String dimension, double x, double y, double z, float yaw, float pitch,
                String gameMode, boolean mayfly, boolean flying, double fallDistance, int fireTicks, int air,
                double vx, double vy, double vz, UUID vehicle, boolean gliding) {

        /**
         * Taken before the game mode or position changes, so it holds the player's real state. The
         * vehicle is kept by UUID so it can be looked up again on the way back.
         */
        static Home of(ServerPlayer p) {
            var vehicle = p.getVehicle();
            Vec3 motion = p.getDeltaMovement();
            return new Home(
                    Mc.dimensionId(p.level()), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
                    p.gameMode.getGameModeForPlayer().getName(), p.getAbilities().mayfly, p.getAbilities().flying,
                    Mc.fallDistance(p), p.getRemainingFireTicks(), p.getAirSupply(),
                    motion.x, motion.y, motion.z,
                    vehicle == null ? null : vehicle.getUUID(), p.isFallFlying());
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("dimension", dimension);
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
            o.addProperty("yaw", yaw);
            o.addProperty("pitch", pitch);
            o.addProperty("gameMode", gameMode);
            o.addProperty("mayfly", mayfly);
            o.addProperty("flying", flying);
            o.addProperty("fallDistance", fallDistance);
            o.addProperty("fireTicks", fireTicks);
            o.addProperty("air", air);
            o.addProperty("vx", vx);
            o.addProperty("vy", vy);
            o.addProperty("vz", vz);
            // A missing "vehicle" key is read back as no vehicle, so a null UUID is left out
            // rather than written.
            if (vehicle != null) {
                o.addProperty("vehicle", vehicle.toString());
            }
            o.addProperty("gliding", gliding);
            return o;
        }

        /**
         * The dimension, position, angles and game mode must be present, or this throws and
         * restoreLeftOver logs it and leaves the file. Other keys fall back to defaults: false,
         * zero motion and fire, and an air supply of 300.
         */
        static Home fromJson(JsonObject o) {
            return new Home(
                    o.get("dimension").getAsString(),
                    o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                    o.get("yaw").getAsFloat(), o.get("pitch").getAsFloat(),
                    o.get("gameMode").getAsString(),
                    o.has("mayfly") && o.get("mayfly").getAsBoolean(),
                    o.has("flying") && o.get("flying").getAsBoolean(),
                    o.has("fallDistance") ? o.get("fallDistance").getAsDouble() : 0.0,
                    o.has("fireTicks") ? o.get("fireTicks").getAsInt() : 0,
                    o.has("air") ? o.get("air").getAsInt() : 300,
                    num(o, "vx"), num(o, "vy"), num(o, "vz"),
                    o.has("vehicle") ? UUID.fromString(o.get("vehicle").getAsString()) : null,
                    o.has("gliding") && o.get("gliding").getAsBoolean());
        }

        private static double num(JsonObject o, String key) {
            return o.has(key) ? o.get(key).getAsDouble() : 0.0;
        }
    }

    /** A player's trip out, from the moment they ask to the moment they are back. */
    static final class Trip {
        ServerPlayer player;
        ServerLevel level;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        Home home;
        /**
         * A trip starts out loading with no home. Home becomes non-null only once arrive has saved
         * the note, and that is what active and back test.
         */
        boolean loading = true;
        int loadTicks;
        /** Ticks since the trip began; the chunks are held again once a second. */
        int age;

        Trip(ServerPlayer player) {
            this.player = player;
        }
    }

    private static final Map<UUID, Trip> trips = new HashMap<>();

    /** Players whose camera note was found when they joined, with the tick they joined on. */
    private static final Map<UUID, Integer> toRestore = new HashMap<>();

    private static int ticks;

    private RemoteCamera() {
    }

    /**
     * Who may {@code /hindsight camera}, judged the way the command itself is.
     *
     * <p>A player whose camera is already out is always allowed, so they can still stop it.
     */
    public static boolean allowed(CommandSourceStack source) {
        try {
            if (source.getEntity() instanceof ServerPlayer p) {
                // Any trip counts here, including one still loading, so the back link and cancel
                // keep working even without the permission.
                return trips.containsKey(p.getUUID()) || allowed(p);
            }
            return Mc.isGamemaster(source);
        } catch (RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't check the camera permission", e);
            return false;
        }
    }

    /**
     * Who may start going out, as the camera permission node answers it.
     */
    public static boolean allowed(ServerPlayer player) {
        return PermissionAPI.getPermission(player, CameraPermission.NODE);
    }

    /**
     * Whether the player has gamemaster-level op permissions.
     */
    public static boolean byOpLevel(ServerPlayer player) {
        return Mc.isGamemaster(player.createCommandSourceStack());
    }

    /**
     * Asks the Fabric permissions API for the camera node, falling back when it isn't there.
     *
     * <p>The method is looked up by name, once, so the mod does not have to be present.
     */
    static boolean luckoCheck(ServerPlayer player, boolean fallback) {
        // The flag is set before the lookup, so a failed lookup is never retried and every later
        // call returns the fallback.
        if (!luckoLooked) {
            luckoLooked = true;
            try {
                lucko = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions")
                        .getMethod("check", net.minecraft.world.entity.Entity.class, String.class, boolean.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                lucko = null;
            }
        }
        if (lucko == null) {
            return fallback;
        }
        try {
            // A null target, because check is invoked as a static method.
            return (boolean) lucko.invoke(null, player, "tghindsight.camera", fallback);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    private static java.lang.reflect.Method lucko;
    private static boolean luckoLooked;

    /**
     * Whether this player's camera is out, not counting one that is still loading.
     */
    public static boolean active(ServerPlayer player) {
        Trip t = trips.get(player.getUUID());
        return t != null && t.home != null;
    }

    /**
     * Start going out to a place, loading it first.
     *
     * <p>Returns 1 if the trip began, 0 if it could not (the camera is off, they are asleep or dead, or the place is
     * outside the world border).
     */
    public static int send(ServerPlayer player, ServerLevel level, double x, double y, double z,
                           java.lang.Float yaw, java.lang.Float pitch) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return 0;
        }
        if (!m.config().allowCamera) {
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.off",
                    "The camera is turned off on this server (allowCamera in config/hindsight-server.properties)."
            ).withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!player.isAlive() || player.isSleeping()) {
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.not_now",
                    "Not while you're asleep or dead.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!level.getWorldBorder().isWithinBounds(x, z)) {
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.border",
                    "That's outside the world border.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Keep Y near the level's build range rather than trusting it as typed.
        y = Math.max(Mc.minY(level) - 64, Math.min(Mc.maxY(level) + 512, y));

        // Sending again reuses an existing trip and keeps its home, so back still returns to the
        // place before the first send. Only the destination and loading state are reset; age keeps
        // counting.
        var t = trips.computeIfAbsent(player.getUUID(), u -> new Trip(player));
        t.player = player;
        t.level = level;
        t.x = x;
        t.y = y;
        t.z = z;
        t.yaw = yaw != null ? yaw : player.getYRot();
        t.pitch = pitch != null ? pitch : player.getXRot();
        t.loading = true;
        t.loadTicks = 0;
        m.sessions().leave(player);
        hold(t);

        Net.send(player, new Payloads.SCamera(1, Mc.dimensionId(level), x, y, z, m.config().cameraMaxDistance));
        player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.loading",
                "Loading the area around %s...", where(level, x, y, z)).withStyle(ChatFormatting.GRAY), true);
        // Straight away rather than waiting a tick.
        tickTrip(m, t);
        return 1;
    }

    /** Ends the player's trip and puts them back where they were. */
    public static int back(ServerPlayer player) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return 0;
        }
        // Removed first, so a second back finds nothing and says the camera isn't out.
        var t = trips.remove(player.getUUID());
        if (t == null) {
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.not_out", "Your camera isn't out."));
            return 0;
        }
        if (t.home == null) {
            // Still loading, so they were never anywhere else. There is nothing to put back, just the client to tell.
            Net.send(player, new Payloads.SCamera(0, "", 0, 0, 0, 0));
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.cancelled", "Camera cancelled."));
            return 1;
        }
        // If this fails, the trip is already gone but the note stays on disk, so they are put back
        // on their next join.
        if (bringBack(m, player, t.home)) {
            player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.back", "Back where you were."), true);
        }
        return 1;
    }

    // region Ticking

    /** Called every server tick; drains the restore queue and advances every trip. */
    public static void tick(HistoryManager m) {
        // At 20 ticks a second this wraps after years. The difference on the restore check still
        // comes out right across the wrap in int arithmetic.
        ticks++;
        var server = m.server();

        if (!toRestore.isEmpty()) {
            var it = toRestore.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                if (ticks - e.getValue() < RESTORE_DELAY_TICKS) {
                    continue;
                }
                it.remove();
                // The entry is dropped even if they have left again. left also clears it, and the
                // file stays for the next join.
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    restoreLeftOver(p);
                }
            }
        }

        if (trips.isEmpty()) {
            return;
        }
        var it = trips.entrySet().iterator();
        while (it.hasNext()) {
            var t = it.next().getValue();
            ServerPlayer now = server.getPlayerList().getPlayer(t.player.getUUID());
            // This trip is dropped without a bring-back; left is what handles a normal disconnect.
            if (now == null) {
                // They are no longer online.
                it.remove();
                continue;
            }
            if (now != t.player) {
                // Same player, new entity: end the trip and put the new one back.
                it.remove();
                if (t.home != null) {
                    bringBack(m, now, t.home);
                }
                continue;
            }
            if (!tickTrip(m, t)) {
                it.remove();
            }
        }
    }

    /**
     * Advance one trip by a tick. Returns false when it is finished.
     */
    private static boolean tickTrip(HistoryManager m, Trip t) {
        t.age++;
        // Fires on ages 1, 21, 41 and so on, so once settled the chunks are re-held once a second.
        // While loading they are held every tick.
        if (t.age % 20 == 1) {
            hold(t);
        } else if (t.loading) {
            hold(t);
        }

        if (!t.loading) {
            keepNear(m, t);
            return true;
        }

        // Holding the chunks above is asynchronous, so we cannot put them into the player until they are actually there.
        int cx = SectionPos.blockToSectionCoord((int) Math.floor(t.x));
        int cz = SectionPos.blockToSectionCoord((int) Math.floor(t.z));
        boolean ready = true;
        // With radius 2 this checks a 5 by 5 square of 25 chunks and stops at the first one that
        // isn't loaded. hold keeps a 7 by 7 square, one ring wider.
        for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS && ready; dx++) {
            for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS && ready; dz++) {
                ready = Mc.chunkLoaded(t.level, cx + dx, cz + dz);
            }
        }
        if (!ready) {
            // Counts only ticks spent waiting. 600 ticks is 30 seconds at 20 ticks a second, which
            // matches the message text.
            if (++t.loadTicks < LOAD_TIMEOUT_TICKS) {
                return true;
            }
            t.player.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.too_slow",
                    "That area took longer than 30 seconds to load, so the camera didn't go.").withStyle(ChatFormatting.RED));
            // No home means nothing has been changed yet, so the client is told and the trip ends.
            if (t.home == null) {
                Net.send(t.player, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                return false;
            }
            // The camera stays where it already is; tell the client so.
            t.loading = false;
            Net.send(t.player,
                    new Payloads.SCamera(2, Mc.dimensionId(t.player.level()),
                            t.player.getX(), t.player.getY(), t.player.getZ(), m.config().cameraMaxDistance));
            return true;
        }
        return arrive(m, t);
    }

    /** The chunks are loaded: go there. */
    private static boolean arrive(HistoryManager m, Trip t) {
        ServerPlayer p = t.player;
        boolean first = t.home == null;
        if (first) {
            var home = Home.of(p);
            // Before anything changes, so there is always somewhere to come back to.
            try {
                // If saving fails, nothing about the player has changed. Returning false removes
                // the trip.
                save(m, p.getUUID(), home);
            } catch (java.io.IOException e) {
                Hindsight.LOGGER.error("Hindsight: couldn't save where {} was, so the camera didn't go",
                        p.getScoreboardName(), e);
                p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.save_failed",
                        "Couldn't note where you are (see the server log), so the camera didn't go.")
                        .withStyle(ChatFormatting.RED));
                Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                return false;
            }
            t.home = home;

            // A player who is already a spectator is not switched, and since their home records
            // spectator, they stay one when brought back.
            if (p.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                if (!p.setGameMode(GameType.SPECTATOR)) {
                    // The switch was refused, so the trip is called off and the note dropped.
                    delete(m, p.getUUID());
                    t.home = null;
                    p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.no_spectator",
                            "Something on the server stopped the switch to spectator mode, so the camera didn't go."
                    ).withStyle(ChatFormatting.RED));
                    Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                    return false;
                }
            }
            // Dismount before being moved.
            if (p.isPassenger()) {
                p.stopRiding();
            }
        }
        // Spectating somebody would fight us over the position.
        if (p.getCamera() != p) {
            p.setCamera(p);
        }
        Mc.teleport(p, t.level, t.x, t.y, t.z, t.yaw, t.pitch);
        // Cleared after the move so the camera does not arrive carrying old fall distance or
        // momentum.
        p.resetFallDistance();
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        t.loading = false;

        int max = m.config().cameraMaxDistance;
        // False when the client doesn't have the mod.
        boolean modded = Net.send(p,
                new Payloads.SCamera(2, Mc.dimensionId(t.level), t.x, t.y, t.z, max));

        // Only the first arrival gets the full chat line with the back link. Later moves get a
        // short action-bar message.
        if (first) {
            var line = Component.translatableWithFallback("hindsight.camera.there", "Camera at %s. Fly around to line up the shot. ", where(t.level, t.x, t.y, t.z)
            ).withStyle(ChatFormatting.GREEN);
            if (!modded) {
                line.append(Component.translatableWithFallback("hindsight.camera.vanilla_keys",
                                "F1 hides the HUD, F2 saves a screenshot. ")
                        .withStyle(ChatFormatting.GRAY));
            }
            line.append(backLink());
            p.sendSystemMessage(line);
            Hindsight.LOGGER.info("Hindsight: {} sent their camera to {} {}",
                    p.getScoreboardName(), Mc.dimensionId(t.level), where(t.level, t.x, t.y, t.z));
        } else {
            p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.moved", "Camera moved to %s.", where(t.level, t.x, t.y, t.z)), true);
        }
        return true;
    }

    /** Pull a flying camera back toward where it was sent, when it strays further than the server allows. */
    private static void keepNear(HistoryManager m, Trip t) {
        int max = m.config().cameraMaxDistance;
        ServerPlayer p = t.player;
        // Zero or a negative limit turns the leash off.
        if (max <= 0) {
            return;
        }
        // Measured from where the camera was sent.
        double dx = p.getX() - t.x;
        double dy = p.getY() - t.y;
        double dz = p.getZ() - t.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Being in another level always counts as straying, whatever the distance.
        boolean otherWorld = p.level() != t.level;
        if (!otherWorld && d <= max) {
            return;
        }
        // Stop spectating any entity before being moved.
        if (p.getCamera() != p) {
            p.setCamera(p);
        }
        // Scales the offset so they land 0.5 blocks inside the limit along the same line and are
        // not caught again on the next tick. For example, with max 100 and d = 150, k = 99.5 / 150
        // ≈ 0.663, which puts them 99.5 blocks out. In another level, k is 0 and they go straight
        // back to the point they were sent to. The 1.0e-6 test keeps d out of the divisor.
        double k = otherWorld || d < 1.0e-6 ? 0.0 : (max - 0.5) / d;
        Mc.teleport(p, t.level, t.x + dx * k, t.y + dy * k, t.z + dz * k, p.getYRot(), p.getXRot());
        p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.limit",
                "The camera stays within %s blocks of where it was sent.", max).withStyle(ChatFormatting.YELLOW), true);
    }

    /** Keep the destination loaded while it is loading, and the home area loaded while the camera is out. */
    private static void hold(Trip t) {
        if (t.loading) {
            Mc.holdChunks(t.level,
                    SectionPos.blockToSectionCoord((int) Math.floor(t.x)),
                    SectionPos.blockToSectionCoord((int) Math.floor(t.z)),
                    LOAD_RADIUS + 1);
        }
        if (t.home != null) {
            // If the home dimension can't be found, nothing is held for it.
            ServerLevel home = level(t.player.level().getServer(), t.home.dimension());
            if (home != null) {
                Mc.holdChunks(home,
                        SectionPos.blockToSectionCoord((int) Math.floor(t.home.x())),
                        SectionPos.blockToSectionCoord((int) Math.floor(t.home.z())),
                        HOME_RADIUS);
            }
        }
    }

    // endregion
    // region Coming back

    /**
     * Put a player back exactly where they came from.
     *
     * <p>Returns false and leaves the file behind if they could not be moved at all.
     */
    static boolean bringBack(HistoryManager m, ServerPlayer p, Home home) {
        // This form deletes the note on success.
        return bringBack(m, p, home, true);
    }

    /**
     * @param deleteNote false from {@link #left} and {@link #stopAll}, where the file is kept so they are put back when
     *                   they next join.
     */
    static boolean bringBack(HistoryManager m, ServerPlayer p, Home home, boolean deleteNote) {
        var server = p.level().getServer();
        ServerLevel level = level(server, home.dimension());
        try {
            // The replacement home puts them at spawn with no fire, motion, vehicle or gliding,
            // but keeps their angles, game mode, flight flags and air.
            if (level == null) {
                // The dimension they were in no longer exists, so they go to the overworld spawn.
                level = server.overworld();
                p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.no_dimension",
                        "The dimension you were in (%s) is gone, so you're back at spawn.", home.dimension())
                        .withStyle(ChatFormatting.YELLOW));
                var spawn = Mc.spawnPos(level);
                home = new Home(Mc.dimensionId(level), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                        home.yaw(), home.pitch(), home.gameMode(), home.mayfly(), home.flying(),
                        0, 0, home.air(), 0, 0, 0, null, false);
            }

            // Stop spectating anything before being moved.
            if (p.getCamera() != p) {
                p.setCamera(p);
            }

            Mc.teleport(p, level, home.x(), home.y(), home.z(), home.yaw(), home.pitch());

            // An unknown or unreadable mode name falls back to survival.
            GameType mode = GameType.byName(home.gameMode(), GameType.SURVIVAL);
            if (p.gameMode.getGameModeForPlayer() != mode) {
                p.setGameMode(mode);
            }
            // Set after the game mode, which sets these flags itself. Creative and spectator
            // always keep mayfly, and flying is never allowed without mayfly. onUpdateAbilities
            // sends the result to the client.
            p.getAbilities().mayfly = home.mayfly() || mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
            p.getAbilities().flying = home.flying() && p.getAbilities().mayfly;
            p.onUpdateAbilities();

            Mc.setFallDistance(p, home.fallDistance());
            p.setRemainingFireTicks(home.fireTicks());
            p.setAirSupply(home.air());

            // Set after the teleport so the teleport does not override it, then synced to the
            // client.
            p.setDeltaMovement(home.vx(), home.vy(), home.vz());
            Mc.syncMotion(p);

            if (home.vehicle() != null) {
                var vehicle = level.getEntity(home.vehicle());
                // The vehicle is remounted only if it is within 16 blocks; the check compares
                // against the squared distance, 256.
                if (vehicle != null && vehicle.distanceToSqr(p) < 16.0 * 16.0) {
                    p.startRiding(vehicle);
                }
            }
            // Resume gliding if they were gliding in mid-air.
            if (home.gliding() && !p.onGround() && !p.isPassenger()) {
                p.startFallFlying();
            }
        } catch (RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't put {} back where they were", p.getScoreboardName(), e);
            p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.back_failed",
                    "Couldn't put you back where you were (see the server log); it will be tried again when you next join."
            ).withStyle(ChatFormatting.RED));
            return false;
        }
        if (deleteNote) {
            delete(m, p.getUUID());
        }
        Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
        return true;
    }

    /** They are online: if they left one out, put them back a few ticks later. */
    public static void joined(ServerPlayer player) {
        HistoryManager m = HistoryManager.get();
        // Only a note on disk queues a restore, not a trip in memory.
        if (m != null && java.nio.file.Files.exists(file(m, player.getUUID()))) {
            toRestore.put(player.getUUID(), ticks);
        }
    }

    /** They are leaving: end the trip, and put them back now if they are still in the dimension they came from. */
    public static void left(ServerPlayer player) {
        toRestore.remove(player.getUUID());
        var t = trips.remove(player.getUUID());
        HistoryManager m = HistoryManager.get();
        if (t == null || t.home == null || m == null) {
            return;
        }
        // In another dimension they are not moved now. The kept note then puts them back on their
        // next join.
        if (t.home.dimension().equals(Mc.dimensionId(player.level()))) {
            bringBack(m, player, t.home, false);
        }
    }

    /** The server is stopping: put everyone still online back. */
    public static void stopAll(HistoryManager m) {
        // The notes are kept, so on the next join restoreLeftOver finds them already in place and
        // only deletes the file.
        for (var t : trips.values()) {
            if (t.home != null && !t.player.hasDisconnected()) {
                bringBack(m, t.player, t.home, false);
            }
        }
        trips.clear();
        toRestore.clear();
    }

    private static void restoreLeftOver(ServerPlayer p) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return;
        }
        Home home;
        try {
            home = Home.fromJson(com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(file(m, p.getUUID()), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException | RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't read where {} was before their camera went out",
                    p.getScoreboardName(), e);
            // An unreadable note is left on disk, so the next join tries again.
            return;
        }
        // They are already there, so only the note is left to drop.
        if (p.gameMode.getGameModeForPlayer() == GameType.byName(home.gameMode(), GameType.SURVIVAL)
                && Mc.dimensionId(p.level()).equals(home.dimension())
                && p.distanceToSqr(home.x(), home.y(), home.z()) < 1.0) {
            delete(m, p.getUUID());
            return;
        }
        if (bringBack(m, p, home)) {
            p.sendSystemMessage(Component.translatableWithFallback("hindsight.camera.restored",
                            "Your camera was still out when you left, so you've been put back where you were.")
                    .withStyle(ChatFormatting.GRAY));
            Hindsight.LOGGER.info("Hindsight: put {} back where they were before their camera went out",
                    p.getScoreboardName());
        }
    }

    // endregion
    // region Storage

    /** Where a player's real place is kept while their camera is out. */
    static Path file(HistoryManager m, UUID player) {
        return m.cameraFolder().resolve(player + ".json");
    }

    /**
     * Written to a temporary file and moved into place atomically, so a crash in the middle leaves either no file or a
     * whole one.
     */
    private static void save(HistoryManager m, UUID player, Home home) throws java.io.IOException {
        Path f = file(m, player);
        Files.createDirectories(f.getParent());
        // The temporary file sits next to the target, for example "<uuid>.json.tmp". If the
        // filesystem can't move it atomically, the move throws an IOException, and arrive then
        // refuses to send the camera.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, home.toJson().toString(), StandardCharsets.UTF_8);
        Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private static void delete(HistoryManager m, UUID player) {
        try {
            // A failure is only logged. A note left behind makes the next join check whether they
            // are already in place.
            Files.deleteIfExists(file(m, player));
        } catch (java.io.IOException e) {
            Hindsight.LOGGER.warn("Hindsight: couldn't delete {}", file(m, player), e);
        }
    }

    // endregion

    static ServerLevel level(net.minecraft.server.MinecraftServer server, String dimension) {
        // Returns null when no loaded level has this id. Callers treat that as the dimension being
        // gone.
        for (var l : server.getAllLevels()) {
            if (Mc.dimensionId(l).equals(dimension)) {
                return l;
            }
        }
        return null;
    }

    private static String where(ServerLevel level, double x, double y, double z) {
        // Floored, so -0.5, 64.9, 10.2 is shown as "-1 64 10". The dimension is added only when it
        // is not the overworld.
        String at = String.format(java.util.Locale.ROOT, "%d %d %d",
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        String dim = Mc.dimensionId(level);
        return dim.equals("minecraft:overworld") ? at : at + " (" + dim + ")";
    }

    private static Component backLink() {
        return Component.translatableWithFallback("hindsight.camera.back_link", "[Go back]")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(run("/hindsight camera back")));
    }

    private static ClickEvent run(String command) {
        return new ClickEvent(ClickEvent.Action.RUN_COMMAND, command);
    }

    /**
     * Drops the trip without moving the player or touching their note.
     */
    public static void forget(UUID player) {
        trips.remove(player);
    }

    public static int count() {
        // Trips that are still loading are counted too.
        return trips.size();
    }
}
