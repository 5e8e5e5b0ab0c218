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

import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4076;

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
        static Home of(class_3222 p) {
            var vehicle = p.method_5854();
            class_243 motion = p.method_18798();
            return new Home(
                    Mc.dimensionId(p.method_37908()), p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455(),
                    p.field_13974.method_14257().method_8381(), p.method_31549().field_7478, p.method_31549().field_7479,
                    Mc.fallDistance(p), p.method_20802(), p.method_5669(),
                    motion.field_1352, motion.field_1351, motion.field_1350,
                    vehicle == null ? null : vehicle.method_5667(), p.method_6128());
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
        class_3222 player;
        class_3218 level;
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

        Trip(class_3222 player) {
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
    public static boolean allowed(class_2168 source) {
        try {
            if (source.method_9228() instanceof class_3222 p) {
                // Any trip counts here, including one still loading, so the back link and cancel
                // keep working even without the permission.
                return trips.containsKey(p.method_5667()) || allowed(p);
            }
            return Mc.isGamemaster(source);
        } catch (RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't check the camera permission", e);
            return false;
        }
    }

    /**
     * Who may start going out: on Fabric the permissions API or the op level (luckoCheck); the
     * NeoForge start replaces it with its camera permission node.
     */
    public static java.util.function.Predicate<class_3222> permission = p -> luckoCheck(p, byOpLevel(p));

    public static boolean allowed(class_3222 player) {
        return permission.test(player);
    }

    /**
     * Whether the player has gamemaster-level op permissions.
     */
    public static boolean byOpLevel(class_3222 player) {
        return Mc.isGamemaster(player.method_5671());
    }

    /**
     * Asks the Fabric permissions API for the camera node, falling back when it isn't there.
     *
     * <p>The method is looked up by name, once, so the mod does not have to be present.
     */
    static boolean luckoCheck(class_3222 player, boolean fallback) {
        // The flag is set before the lookup, so a failed lookup is never retried and every later
        // call returns the fallback.
        if (!luckoLooked) {
            luckoLooked = true;
            try {
                lucko = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions")
                        .getMethod("check", net.minecraft.class_1297.class, String.class, boolean.class);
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
    public static boolean active(class_3222 player) {
        Trip t = trips.get(player.method_5667());
        return t != null && t.home != null;
    }

    /**
     * Start going out to a place, loading it first.
     *
     * <p>Returns 1 if the trip began, 0 if it could not (the camera is off, they are asleep or dead, or the place is
     * outside the world border).
     */
    public static int send(class_3222 player, class_3218 level, double x, double y, double z,
                           java.lang.Float yaw, java.lang.Float pitch) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return 0;
        }
        if (!m.config().allowCamera) {
            player.method_43496(class_2561.method_48321("hindsight.camera.off",
                    "The camera is turned off on this server (allowCamera in config/hindsight-server.properties)."
            ).method_27692(class_124.field_1061));
            return 0;
        }
        if (!player.method_5805() || player.method_6113()) {
            player.method_43496(class_2561.method_48321("hindsight.camera.not_now",
                    "Not while you're asleep or dead.").method_27692(class_124.field_1061));
            return 0;
        }
        if (!level.method_8621().method_35317(x, z)) {
            player.method_43496(class_2561.method_48321("hindsight.camera.border",
                    "That's outside the world border.").method_27692(class_124.field_1061));
            return 0;
        }
        // Keep Y near the level's build range rather than trusting it as typed.
        y = Math.max(Mc.minY(level) - 64, Math.min(Mc.maxY(level) + 512, y));

        // Sending again reuses an existing trip and keeps its home, so back still returns to the
        // place before the first send. Only the destination and loading state are reset; age keeps
        // counting.
        var t = trips.computeIfAbsent(player.method_5667(), u -> new Trip(player));
        t.player = player;
        t.level = level;
        t.x = x;
        t.y = y;
        t.z = z;
        t.yaw = yaw != null ? yaw : player.method_36454();
        t.pitch = pitch != null ? pitch : player.method_36455();
        t.loading = true;
        t.loadTicks = 0;
        m.sessions().leave(player);
        hold(t);

        Net.send(player, new Payloads.SCamera(1, Mc.dimensionId(level), x, y, z, m.config().cameraMaxDistance));
        player.method_43502(class_2561.method_48322("hindsight.camera.loading",
                "Loading the area around %s...", where(level, x, y, z)).method_27692(class_124.field_1080), true);
        // Straight away rather than waiting a tick.
        tickTrip(m, t);
        return 1;
    }

    /** Ends the player's trip and puts them back where they were. */
    public static int back(class_3222 player) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return 0;
        }
        // Removed first, so a second back finds nothing and says the camera isn't out.
        var t = trips.remove(player.method_5667());
        if (t == null) {
            player.method_43496(class_2561.method_48321("hindsight.camera.not_out", "Your camera isn't out."));
            return 0;
        }
        if (t.home == null) {
            // Still loading, so they were never anywhere else. There is nothing to put back, just the client to tell.
            Net.send(player, new Payloads.SCamera(0, "", 0, 0, 0, 0));
            player.method_43496(class_2561.method_48321("hindsight.camera.cancelled", "Camera cancelled."));
            return 1;
        }
        // If this fails, the trip is already gone but the note stays on disk, so they are put back
        // on their next join.
        if (bringBack(m, player, t.home)) {
            player.method_43502(class_2561.method_48321("hindsight.camera.back", "Back where you were."), true);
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
                class_3222 p = server.method_3760().method_14602(e.getKey());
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
            class_3222 now = server.method_3760().method_14602(t.player.method_5667());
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
        int cx = class_4076.method_18675((int) Math.floor(t.x));
        int cz = class_4076.method_18675((int) Math.floor(t.z));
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
            t.player.method_43496(class_2561.method_48321("hindsight.camera.too_slow",
                    "That area took longer than 30 seconds to load, so the camera didn't go.").method_27692(class_124.field_1061));
            // No home means nothing has been changed yet, so the client is told and the trip ends.
            if (t.home == null) {
                Net.send(t.player, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                return false;
            }
            // The camera stays where it already is; tell the client so.
            t.loading = false;
            Net.send(t.player,
                    new Payloads.SCamera(2, Mc.dimensionId(t.player.method_37908()),
                            t.player.method_23317(), t.player.method_23318(), t.player.method_23321(), m.config().cameraMaxDistance));
            return true;
        }
        return arrive(m, t);
    }

    /** The chunks are loaded: go there. */
    private static boolean arrive(HistoryManager m, Trip t) {
        class_3222 p = t.player;
        boolean first = t.home == null;
        if (first) {
            var home = Home.of(p);
            // Before anything changes, so there is always somewhere to come back to.
            try {
                // If saving fails, nothing about the player has changed. Returning false removes
                // the trip.
                save(m, p.method_5667(), home);
            } catch (java.io.IOException e) {
                Hindsight.LOGGER.error("Hindsight: couldn't save where {} was, so the camera didn't go",
                        p.method_5820(), e);
                p.method_43496(class_2561.method_48321("hindsight.camera.save_failed",
                        "Couldn't note where you are (see the server log), so the camera didn't go.")
                        .method_27692(class_124.field_1061));
                Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                return false;
            }
            t.home = home;

            // A player who is already a spectator is not switched, and since their home records
            // spectator, they stay one when brought back.
            if (p.field_13974.method_14257() != class_1934.field_9219) {
                if (!p.method_7336(class_1934.field_9219)) {
                    // The switch was refused, so the trip is called off and the note dropped.
                    delete(m, p.method_5667());
                    t.home = null;
                    p.method_43496(class_2561.method_48321("hindsight.camera.no_spectator",
                            "Something on the server stopped the switch to spectator mode, so the camera didn't go."
                    ).method_27692(class_124.field_1061));
                    Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
                    return false;
                }
            }
            // Dismount before being moved.
            if (p.method_5765()) {
                p.method_5848();
            }
        }
        // Spectating somebody would fight us over the position.
        if (p.method_14242() != p) {
            p.method_14224(p);
        }
        Mc.teleport(p, t.level, t.x, t.y, t.z, t.yaw, t.pitch);
        // Cleared after the move so the camera does not arrive carrying old fall distance or
        // momentum.
        p.method_38785();
        p.method_18799(class_243.field_1353);
        t.loading = false;

        int max = m.config().cameraMaxDistance;
        // False when the client doesn't have the mod.
        boolean modded = Net.send(p,
                new Payloads.SCamera(2, Mc.dimensionId(t.level), t.x, t.y, t.z, max));

        // Only the first arrival gets the full chat line with the back link. Later moves get a
        // short action-bar message.
        if (first) {
            var line = class_2561.method_48322("hindsight.camera.there", "Camera at %s. Fly around to line up the shot. ", where(t.level, t.x, t.y, t.z)
            ).method_27692(class_124.field_1060);
            if (!modded) {
                line.method_10852(class_2561.method_48321("hindsight.camera.vanilla_keys",
                                "F1 hides the HUD, F2 saves a screenshot. ")
                        .method_27692(class_124.field_1080));
            }
            line.method_10852(backLink());
            p.method_43496(line);
            Hindsight.LOGGER.info("Hindsight: {} sent their camera to {} {}",
                    p.method_5820(), Mc.dimensionId(t.level), where(t.level, t.x, t.y, t.z));
        } else {
            p.method_43502(class_2561.method_48322("hindsight.camera.moved", "Camera moved to %s.", where(t.level, t.x, t.y, t.z)), true);
        }
        return true;
    }

    /** Pull a flying camera back toward where it was sent, when it strays further than the server allows. */
    private static void keepNear(HistoryManager m, Trip t) {
        int max = m.config().cameraMaxDistance;
        class_3222 p = t.player;
        // Zero or a negative limit turns the leash off.
        if (max <= 0) {
            return;
        }
        // Measured from where the camera was sent.
        double dx = p.method_23317() - t.x;
        double dy = p.method_23318() - t.y;
        double dz = p.method_23321() - t.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Being in another level always counts as straying, whatever the distance.
        boolean otherWorld = p.method_37908() != t.level;
        if (!otherWorld && d <= max) {
            return;
        }
        // Stop spectating any entity before being moved.
        if (p.method_14242() != p) {
            p.method_14224(p);
        }
        // Scales the offset so they land 0.5 blocks inside the limit along the same line and are
        // not caught again on the next tick. For example, with max 100 and d = 150, k = 99.5 / 150
        // ≈ 0.663, which puts them 99.5 blocks out. In another level, k is 0 and they go straight
        // back to the point they were sent to. The 1.0e-6 test keeps d out of the divisor.
        double k = otherWorld || d < 1.0e-6 ? 0.0 : (max - 0.5) / d;
        Mc.teleport(p, t.level, t.x + dx * k, t.y + dy * k, t.z + dz * k, p.method_36454(), p.method_36455());
        p.method_43502(class_2561.method_48322("hindsight.camera.limit",
                "The camera stays within %s blocks of where it was sent.", max).method_27692(class_124.field_1054), true);
    }

    /** Keep the destination loaded while it is loading, and the home area loaded while the camera is out. */
    private static void hold(Trip t) {
        if (t.loading) {
            Mc.holdChunks(t.level,
                    class_4076.method_18675((int) Math.floor(t.x)),
                    class_4076.method_18675((int) Math.floor(t.z)),
                    LOAD_RADIUS + 1);
        }
        if (t.home != null) {
            // If the home dimension can't be found, nothing is held for it.
            class_3218 home = level(t.player.method_37908().method_8503(), t.home.dimension());
            if (home != null) {
                Mc.holdChunks(home,
                        class_4076.method_18675((int) Math.floor(t.home.x())),
                        class_4076.method_18675((int) Math.floor(t.home.z())),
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
    static boolean bringBack(HistoryManager m, class_3222 p, Home home) {
        // This form deletes the note on success.
        return bringBack(m, p, home, true);
    }

    /**
     * @param deleteNote false from {@link #left} and {@link #stopAll}, where the file is kept so they are put back when
     *                   they next join.
     */
    static boolean bringBack(HistoryManager m, class_3222 p, Home home, boolean deleteNote) {
        var server = p.method_37908().method_8503();
        class_3218 level = level(server, home.dimension());
        try {
            // The replacement home puts them at spawn with no fire, motion, vehicle or gliding,
            // but keeps their angles, game mode, flight flags and air.
            if (level == null) {
                // The dimension they were in no longer exists, so they go to the overworld spawn.
                level = server.method_30002();
                p.method_43496(class_2561.method_48322("hindsight.camera.no_dimension",
                        "The dimension you were in (%s) is gone, so you're back at spawn.", home.dimension())
                        .method_27692(class_124.field_1054));
                var spawn = Mc.spawnPos(level);
                home = new Home(Mc.dimensionId(level), spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5,
                        home.yaw(), home.pitch(), home.gameMode(), home.mayfly(), home.flying(),
                        0, 0, home.air(), 0, 0, 0, null, false);
            }

            // Stop spectating anything before being moved.
            if (p.method_14242() != p) {
                p.method_14224(p);
            }

            Mc.teleport(p, level, home.x(), home.y(), home.z(), home.yaw(), home.pitch());

            // An unknown or unreadable mode name falls back to survival.
            class_1934 mode = class_1934.method_8378(home.gameMode(), class_1934.field_9215);
            if (p.field_13974.method_14257() != mode) {
                p.method_7336(mode);
            }
            // Set after the game mode, which sets these flags itself. Creative and spectator
            // always keep mayfly, and flying is never allowed without mayfly. onUpdateAbilities
            // sends the result to the client.
            p.method_31549().field_7478 = home.mayfly() || mode == class_1934.field_9220 || mode == class_1934.field_9219;
            p.method_31549().field_7479 = home.flying() && p.method_31549().field_7478;
            p.method_7355();

            Mc.setFallDistance(p, home.fallDistance());
            p.method_20803(home.fireTicks());
            p.method_5855(home.air());

            // Set after the teleport so the teleport does not override it, then synced to the
            // client.
            p.method_18800(home.vx(), home.vy(), home.vz());
            Mc.syncMotion(p);

            if (home.vehicle() != null) {
                var vehicle = level.method_14190(home.vehicle());
                // The vehicle is remounted only if it is within 16 blocks; the check compares
                // against the squared distance, 256.
                if (vehicle != null && vehicle.method_5858(p) < 16.0 * 16.0) {
                    p.method_5804(vehicle);
                }
            }
            // Resume gliding if they were gliding in mid-air.
            if (home.gliding() && !p.method_24828() && !p.method_5765()) {
                p.method_23669();
            }
        } catch (RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't put {} back where they were", p.method_5820(), e);
            p.method_43496(class_2561.method_48321("hindsight.camera.back_failed",
                    "Couldn't put you back where you were (see the server log); it will be tried again when you next join."
            ).method_27692(class_124.field_1061));
            return false;
        }
        if (deleteNote) {
            delete(m, p.method_5667());
        }
        Net.send(p, new Payloads.SCamera(0, "", 0, 0, 0, 0));
        return true;
    }

    /** They are online: if they left one out, put them back a few ticks later. */
    public static void joined(class_3222 player) {
        HistoryManager m = HistoryManager.get();
        // Only a note on disk queues a restore, not a trip in memory.
        if (m != null && java.nio.file.Files.exists(file(m, player.method_5667()))) {
            toRestore.put(player.method_5667(), ticks);
        }
    }

    /** They are leaving: end the trip, and put them back now if they are still in the dimension they came from. */
    public static void left(class_3222 player) {
        toRestore.remove(player.method_5667());
        var t = trips.remove(player.method_5667());
        HistoryManager m = HistoryManager.get();
        if (t == null || t.home == null || m == null) {
            return;
        }
        // In another dimension they are not moved now. The kept note then puts them back on their
        // next join.
        if (t.home.dimension().equals(Mc.dimensionId(player.method_37908()))) {
            bringBack(m, player, t.home, false);
        }
    }

    /** The server is stopping: put everyone still online back. */
    public static void stopAll(HistoryManager m) {
        // The notes are kept, so on the next join restoreLeftOver finds them already in place and
        // only deletes the file.
        for (var t : trips.values()) {
            if (t.home != null && !t.player.method_14239()) {
                bringBack(m, t.player, t.home, false);
            }
        }
        trips.clear();
        toRestore.clear();
    }

    private static void restoreLeftOver(class_3222 p) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            return;
        }
        Home home;
        try {
            home = Home.fromJson(com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(file(m, p.method_5667()), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException | RuntimeException e) {
            Hindsight.LOGGER.error("Hindsight: couldn't read where {} was before their camera went out",
                    p.method_5820(), e);
            // An unreadable note is left on disk, so the next join tries again.
            return;
        }
        // They are already there, so only the note is left to drop.
        if (p.field_13974.method_14257() == class_1934.method_8378(home.gameMode(), class_1934.field_9215)
                && Mc.dimensionId(p.method_37908()).equals(home.dimension())
                && p.method_5649(home.x(), home.y(), home.z()) < 1.0) {
            delete(m, p.method_5667());
            return;
        }
        if (bringBack(m, p, home)) {
            p.method_43496(class_2561.method_48321("hindsight.camera.restored",
                            "Your camera was still out when you left, so you've been put back where you were.")
                    .method_27692(class_124.field_1080));
            Hindsight.LOGGER.info("Hindsight: put {} back where they were before their camera went out",
                    p.method_5820());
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

    static class_3218 level(net.minecraft.server.MinecraftServer server, String dimension) {
        // Returns null when no loaded level has this id. Callers treat that as the dimension being
        // gone.
        for (var l : server.method_3738()) {
            if (Mc.dimensionId(l).equals(dimension)) {
                return l;
            }
        }
        return null;
    }

    private static String where(class_3218 level, double x, double y, double z) {
        // Floored, so -0.5, 64.9, 10.2 is shown as "-1 64 10". The dimension is added only when it
        // is not the overworld.
        String at = String.format(java.util.Locale.ROOT, "%d %d %d",
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        String dim = Mc.dimensionId(level);
        return dim.equals("minecraft:overworld") ? at : at + " (" + dim + ")";
    }

    private static class_2561 backLink() {
        return class_2561.method_48321("hindsight.camera.back_link", "[Go back]")
                .method_27694(s -> s.method_10977(class_124.field_1075).method_30938(true)
                        .method_10958(run("/hindsight camera back")));
    }

    private static class_2558 run(String command) {
        return new class_2558(class_2558.class_2559.field_11750, command);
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
