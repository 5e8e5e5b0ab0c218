/*
 * Entry points on the server for the mod's client packets and for player join and leave events.
 * Area requests (detect, areaInfo, mapArea) first get the running HistoryManager and pass a
 * per-player 500 ms cooldown. They then run an asynchronous history query and return to the server
 * executor to reply with an SArea summary through sendArea. Playback starts use a separate 2 s
 * cooldown and checkBox before Sessions takes over, while control, leave and milestone messages go
 * straight to Sessions. Both cooldown maps are static state keyed by player UUID and are cleared
 * in playerLeft, and a query failure in the area requests ends in failed, which logs it and tells
 * the player.
 */
package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.AreaDetector;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-side packet handlers.
 */
public final class ServerNet {

    /**
     * Minimum gap in milliseconds between two area queries by the same player, checked in
     * throttled.
     */
    private static final long COOLDOWN_MS = 500;
    /**
     * Time of each player's last accepted area query. An entry is written only when a query is let
     * through, so repeated requests during the cooldown don't extend it.
     */
    private static final Map<UUID, Long> lastQuery = new HashMap<>();

    private ServerNet() {}

    /**
     * Returns the running HistoryManager, or null after telling the player the mod isn't active.
     * Every caller must stop on null.
     */
    private static HistoryManager manager(class_3222 player) {
        HistoryManager m = HistoryManager.get();
        if (m == null) {
            player.method_43496(class_2561.method_43470("Hindsight isn't running on this server."));
        }
        return m;
    }

    // Per-player cooldown for starting a playback session.
    private static final Map<UUID, Long> lastStart = new HashMap<>();

    /**
     * Same pattern as throttled but with a fixed 2000 ms gap, so playback starts are limited
     * separately from area queries. Example: a start accepted at 10,000 ms makes one at 11,500 ms
     * fail (1,500 < 2,000) while the stored time stays 10,000, so a start at 12,000 ms passes.
     */
    private static boolean throttledStart(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = lastStart.get(player.method_5667());
        if (last != null && now - last < 2000) return true;
        lastStart.put(player.method_5667(), now);
        return false;
    }

    /**
     * Returns true when the player must wait. Example: after an accepted query at 1,000 ms, one at
     * 1,400 ms gives 400 < 500 and is refused, and one at 1,600 ms passes and becomes the new
     * reference. A player's first query always passes because no entry exists yet.
     */
    private static boolean throttled(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = lastQuery.get(player.method_5667());
        if (last != null && now - last < COOLDOWN_MS) return true;
        lastQuery.put(player.method_5667(), now);
        return false;
    }

    public static void detect(class_3222 player, Payloads.CDetect payload) {
        detect(player);
    }

    public static void detect(class_3222 player) {
        HistoryManager m = manager(player);
        // The throttle runs before the mod check, so a player without the mod still uses up their
        // cooldown.
        if (m == null || throttled(player)) return;
        if (!Net.hasMod(player)) {
            player.method_43496(
                    class_2561.method_43470("Install Hindsight on your game to watch timelapses."));
            return;
        }
        // The search box spans detectRadius on both horizontal axes and runs from 64 below to 128
        // above the player's block. Example: radius 32 at block (100, 70, -20) gives (68, 6, -52)
        // to (132, 198, 12).
        int r = m.config().detectRadius;
        int px = player.method_31477(), py = player.method_31478(), pz = player.method_31479();
        Box search = new Box(px - r, py - 64, pz - r, px + r, py + 128, pz + r);
        class_3218 level = (class_3218) player.method_37908();
        // The exact position, not the block position, is passed to AreaDetector as the reference
        // point.
        double ax = player.method_23317(), ay = player.method_23318(), az = player.method_23321();
        // Every change in the search box is fetched. The coordinate arrays are built in
        // thenApplyAsync, which without an executor runs on the common pool rather than the server
        // thread.
        m.level(level).query(search, ch -> true)
                .thenApplyAsync(q -> {
                    int n = q.changes().size();
                    int[] xs = new int[n], ys = new int[n], zs = new int[n];
                    for (int i = 0; i < n; i++) {
                        BlockChange c = q.changes().get(i);
                        xs[i] = c.x(); ys[i] = c.y(); zs[i] = c.z();
                    }
                    // The query travels next to the detected box in an Object array because the
                    // next stage needs both. A null box is treated below as nothing built nearby.
                    return new Object[] { q, AreaDetector.detect(xs, ys, zs, n, ax, ay, az,
                            m.config().maxAreaSize) };
                })
                .thenAcceptAsync(found -> {
                    // This stage runs on m.server(), so the messages and sends happen on the
                    // server thread.
                    History.Query q = (History.Query) found[0];
                    Box box = (Box) found[1];
                    if (box == null) {
                        player.method_43496(class_2561.method_48321("hindsight.msg.nothing_near",
                                "Nothing has been built near you since Hindsight was installed."));
                        return;
                    }
                    // Reuses the query already fetched for the larger search box instead of
                    // querying again. sendArea counts only the changes inside the detected box.
                    sendArea(player, m, box, q, true);
                }, m.server())
                .exceptionally(e -> failed(player, e));
    }

    /**
     * Summarises a box the client chose without asking it to open (open=false). The box is clamped
     * and its distance is checked first.
     */
    public static void areaInfo(class_3222 player, Payloads.CAreaInfo payload) {
        HistoryManager m = manager(player);
        if (m == null || throttled(player)) return;
        Box box = checkBox(player, m, payload.box());
        if (box == null) return;

        m.level((class_3218) player.method_37908()).query(box, ch -> true)
                .thenAcceptAsync(q -> sendArea(player, m, box, q, false), m.server())
                .exceptionally(e -> failed(player, e));
    }

    /**
     * Counts the changes inside box and collects the distinct actor names in first-seen order,
     * then sends them with whether the player may share. The contains check matters because detect
     * passes a query taken over a larger box.
     */
    private static void sendArea(class_3222 player, HistoryManager m, Box box,
                                 History.Query q, boolean open) {
        int count = 0;
        Set<String> names = new LinkedHashSet<>();
        for (BlockChange c : q.changes()) {
            if (!box.contains(c.x(), c.y(), c.z())) continue;
            count++;
            // c.actor() is used as an index into q.actors().
            names.add(q.actors().get(c.actor()).name());
        }
        // Sharing is offered when the config allows it and either no op is required or the player
        // passes Mc.isGamemaster. Sessions.start applies the same rule again.
        boolean canShare = m.config().allowShared && (!m.config().sharedNeedsOp || Mc.isGamemaster(player.method_5671()));
        Net.send(player, new Payloads.SArea(box, count, List.copyOf(names), canShare, open));
    }

    public static void film(class_3222 player, Payloads.CFilm payload) {
        BuildFilms.part(player, payload);
    }

    /**
     * Same as areaInfo but with open set to true.
     */
    public static void mapArea(class_3222 player, Payloads.CMapArea payload) {
        HistoryManager m = manager(player);
        if (m == null || throttled(player)) return;
        Box box = checkBox(player, m, payload.box());
        if (box == null) return;
        m.level((class_3218) player.method_37908()).query(box, ch -> true)
                .thenAcceptAsync(q -> sendArea(player, m, box, q, true), m.server())
                .exceptionally(e -> failed(player, e));
    }

    /**
     * Uses the start cooldown rather than the query cooldown, then hands the checked box to
     * Sessions, which runs its own query.
     */
    public static void start(class_3222 player, Payloads.CStart payload) {
        HistoryManager m = manager(player);
        if (m == null || throttledStart(player)) return;
        Box box = checkBox(player, m, payload.box());
        if (box == null) return;
        m.sessions().start(player, box, payload.shared());
    }

    /** Clamps a requested box to the configured maximum and checks how far away it is. */
    private static Box checkBox(class_3222 player, HistoryManager m, Box box) {
        // The box is clamped first, so the distance test uses the clamped box's centre. Only
        // horizontal distance counts, against a reach of twice detectRadius. Example: radius 32
        // gives reach 64, and a centre 50 blocks off on both x and z gives 5,000 > 4,096, so the
        // area is refused.
        box = box.clampSize(m.config().maxAreaSize);
        double reach = m.config().detectRadius * 2.0;
        double dx = box.centerX() - player.method_23317();
        double dz = box.centerZ() - player.method_23321();
        if (dx * dx + dz * dz > reach * reach) {
            player.method_43496(class_2561.method_48321("hindsight.msg.too_far",
                    "That area is too far away."));
            return null;
        }
        return box;
    }

    /**
     * Does nothing without a manager and has no cooldown. Sessions.control itself ignores anyone
     * who isn't the host.
     */
    public static void control(class_3222 player, Payloads.CControl payload) {
        HistoryManager m = HistoryManager.get();
        if (m != null) m.sessions().control(player, payload);
    }

    public static void leave(class_3222 player, Payloads.CLeave payload) {
        HistoryManager m = HistoryManager.get();
        if (m != null) m.sessions().leave(player, payload.session());
    }

    public static void milestone(class_3222 player, Payloads.CMilestone payload) {
        HistoryManager m = HistoryManager.get();
        if (m != null) m.sessions().milestone(player, payload);
    }

    /** Tells a joining player that sessions are recorded, except in singleplayer. */
    public static void playerJoined(class_3222 player) {
        // RemoteCamera is told about every join, whether or not the manager is running.
        RemoteCamera.joined(player);
        HistoryManager m = HistoryManager.get();
        if (m == null || !m.config().recordSessions) return;
        if (m.server().method_3724()) return;
        player.method_43496(class_2561.method_48321("hindsight.msg.recorded",
                "This server records sessions with Hindsight: a replay of what you see, which "
                        + "operators can download.").method_27692(class_124.field_1080));
    }

    public static void playerLeft(class_3222 player) {
        RemoteCamera.left(player);
        // Dropping both cooldown entries keeps the static maps from growing with every player who
        // has ever joined.
        lastQuery.remove(player.method_5667());
        lastStart.remove(player.method_5667());
        HistoryManager m = HistoryManager.get();
        if (m != null) {
            // Ends a session the player hosts or removes them from one they watch, then records
            // when they left.
            m.sessions().leave(player);
            m.lastSeen().leftNow(player.method_5667());
        }
    }

    /**
     * Returns null as the Void result for exceptionally, so the chain completes normally after
     * logging.
     */
    private static Void failed(class_3222 player, Throwable e) {
        Hindsight.LOGGER.error("Hindsight area query failed", e);
        HistoryManager m = HistoryManager.get();
        if (m != null) {
            // This may run off the server thread, so the message goes through the server's executor.
            m.server().execute(() -> player.method_43496(
                    class_2561.method_48321("hindsight.msg.query_failed",
                            "Couldn't read the history for that area. Check the server log.")));
        }
        return null;
    }
}
