/*
 * Answers two history questions for a player: a 64-by-64 grid of recent block changes centred on
 * them, and the latest changes to one block. send works out a radius and cell size, queries the
 * player's level for changes since a given time inside a full-height box, and folds them into
 * per-cell counts, newest time, height range and main actor through grid. The result goes back to
 * the player on the server executor, as a payload or, if that can't be sent, as a chat summary.
 * who queries a single-block box and builds up to five lines, newest first. shortState and ago
 * turn block states and elapsed milliseconds into short text.
 */
package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Builds the top-down map of recent changes around a player, and answers who changed a block. */
public final class ChangeMap {
    /** Cells along each side of the grid. */
    public static final int CELLS = 64;

    private ChangeMap() {}

    /**
     * Sends the player a grid of the changes around them since the given time, or a chat
     * summary if their game can't take it.
     */
    public static void send(class_3222 player, long since, boolean sinceVisit) {
        HistoryManager m = HistoryManager.get();
        if (m == null) return;
        ServerConfig c = m.config();
        boolean op = Mc.isGamemaster(player.method_5671());
        // && binds tighter than ||, so "ops" hides the map only from non-ops, and any value other
        // than "off" or "ops" shows it to everyone.
        if (c.changeMap.equals("off") || c.changeMap.equals("ops") && !op) {
            player.method_43496(class_2561.method_48321("hindsight.msg.map_off",
                "The change map is off on this server."));
            return;
        }
        // Ops see four times as far.
        int radius = Math.max(32, Math.min(2048, op ? c.changeMapRadius * 4 : c.changeMapRadius));
        // Cell size in blocks, rounded up so the grid covers the whole diameter.
        int cell = Math.max(1, (2 * radius + CELLS - 1) / CELLS);
        class_3218 level = (class_3218) player.method_37908();
        // The grid is centred on the player; e.g. an op with changeMapRadius 100 gets radius 400,
        // cell (800+63)/64 = 13, a span of 832 blocks and ox = x - 416, while radius 32 gives cell
        // 1 and a 64-block span.
        int ox = player.method_31477() - cell * CELLS / 2, oz = player.method_31479() - cell * CELLS / 2;
        // The box spans the level's whole height, so changes at any y land in their column's cell.
        Box box = new Box(ox, Mc.minY(level), oz, ox + cell * CELLS - 1, Mc.maxY(level), oz + cell * CELLS - 1);
        long now = System.currentTimeMillis();

        // Messaging the player is handed to the server executor, and exceptionally catches a
        // failure from the query, from grid or from the send step.
        m.level(level).query(box, ch -> ch.epochMs() >= since)
            .thenApply(q -> grid(q, ox, oz, cell, since, sinceVisit, now))
            .thenAcceptAsync(map -> {
                // A game that can't take the grid gets a chat summary instead.
                if (!Net.send(player, map)) summarise(player, map);
            }, m.server())
            .exceptionally(e -> {
                Hindsight.LOGGER.error("Hindsight change map failed", e);
                // The exceptionally callback isn't tied to the server thread, so the chat reply is
                // queued there with execute.
                m.server().execute(() -> player.method_43496(
                    class_2561.method_48321("hindsight.msg.query_failed",
                        "Couldn't read the history for that area. Check the server log.")));
                return null;
            });
    }

    static Payloads.SChangeMap grid(History.Query q, int ox, int oz, int cell,
                                    long since, boolean sinceVisit, long now) {
        int n = CELLS * CELLS;
        // All arrays are indexed by cz * CELLS + cx; actor -1 means no main actor, and empty cells
        // keep the minY/maxY sentinels.
        int[] count = new int[n], actor = new int[n], age = new int[n], minY = new int[n], maxY = new int[n];
        // newest starts at 0, so any change with a positive epochMs replaces it.
        long[] newest = new long[n];
        Arrays.fill(actor, -1);
        Arrays.fill(minY, Integer.MAX_VALUE);
        Arrays.fill(maxY, Integer.MIN_VALUE);
        // Changes per actor per cell, keyed by cell index and actor, to find each cell's main actor.
        Map<Long, int[]> perActor = new HashMap<>();
        for (var ch : q.changes()) {
            // floorDiv, so positions just below the origin don't round into cell 0.
            int cx = Math.floorDiv(ch.x() - ox, cell), cz = Math.floorDiv(ch.z() - oz, cell);
            if (cx < 0 || cz < 0 || cx >= CELLS || cz >= CELLS) continue;
            int i = cz * CELLS + cx;
            count[i]++;
            if (ch.epochMs() > newest[i]) newest[i] = ch.epochMs();
            if (ch.y() < minY[i]) minY[i] = ch.y();
            if (ch.y() > maxY[i]) maxY[i] = ch.y();
            // The key packs the cell index above bit 20 and the actor below it; e.g. cell 5, actor
            // 3 gives 5 << 20 | 3 = 5242883, and 4096 cells fit easily in the upper bits.
            perActor.computeIfAbsent((long) i << 20 | ch.actor(), k -> new int[1])[0]++;
        }
        int[] best = new int[n];
        for (var e : perActor.entrySet()) {
            int i = (int) (e.getKey() >> 20), a = (int) (e.getKey() & 0xFFFFF);
            // Only a strictly larger count wins, so between tied actors the one HashMap iteration
            // reaches first is kept.
            if (e.getValue()[0] > best[i]) { best[i] = e.getValue()[0]; actor[i] = a; }
        }
        // Renumber actors into a compact list of names; actors without a name show as none.
        List<String> names = new ArrayList<>();
        Map<Integer, Integer> renumber = new HashMap<>();
        for (int i = 0; i < n; i++) {
            if (count[i] == 0) continue;
            // Age is in whole minutes since the cell's newest change, floored at 0 for timestamps
            // ahead of now and capped at Integer.MAX_VALUE.
            age[i] = (int) Math.min(Integer.MAX_VALUE, Math.max(0, now - newest[i]) / 60_000);
            if (actor[i] < 0) continue;
            int a = actor[i];
            String name = q.actors().get(a).name();
            // Indices are handed out in row-major order of first appearance, so one actor gets the
            // same index in every cell; a blank or null name becomes -1.
            actor[i] = name == null || name.isBlank() ? -1
                : renumber.computeIfAbsent(a, k -> { names.add(name); return names.size() - 1; });
        }
        return new Payloads.SChangeMap(ox, oz, cell, since, sinceVisit, names, count, actor, age, minY, maxY);
    }

    /** For a game without the mod: the total number of changes and the three busiest names, in chat. */
    private static void summarise(class_3222 player, Payloads.SChangeMap map) {
        int total = 0;
        Map<Integer, Integer> byActor = new HashMap<>();
        for (int i = 0; i < map.count().length; i++) {
            total += map.count()[i];
            // A cell's whole count is credited to its main actor, so changes by others in that
            // cell add to that actor's total.
            if (map.actor()[i] >= 0) byActor.merge(map.actor()[i], map.count()[i], Integer::sum);
        }
        if (total == 0) {
            player.method_43496(class_2561.method_48321("hindsight.msg.map_nothing",
                "Nothing has changed around here since then."));
            return;
        }
        // Sorted by total, largest first; at most three names are joined.
        String who = byActor.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(3)
            .map(e -> map.actors().get(e.getKey())).collect(Collectors.joining(", "));
        player.method_43496(class_2561.method_48322("hindsight.msg.map_summary",
            "%s block changes around here since then, mostly by %s. Install Hindsight on your game to see where.",
            total, who));
    }

    /** Lists the recorded changes to one block, newest first, up to five of them. */
    public static CompletableFuture<List<class_2561>> who(HistoryManager m, class_3218 level, class_2338 pos) {
        Box box = new Box(pos.method_10263(), pos.method_10264(), pos.method_10260(),
            pos.method_10263(), pos.method_10264(), pos.method_10260());
        long now = System.currentTimeMillis();
        // Every change in the box is accepted here, and the exact position is still checked below
        // before a change is kept.
        return m.level(level).query(box, ch -> true).thenApplyAsync(q -> {
            List<BlockChange> at = new ArrayList<>();
            for (var ch : q.changes())
                if (ch.x() == pos.method_10263() && ch.y() == pos.method_10264() && ch.z() == pos.method_10260()) at.add(ch);
            // Ordered by seq, descending, so newest means latest recorded rather than latest
            // epochMs.
            at.sort((a, b) -> Long.compare(b.seq(), a.seq()));
            List<class_2561> lines = new ArrayList<>();
            if (at.isEmpty()) {
                lines.add(class_2561.method_48322("hindsight.msg.who_nothing",
                    "No recorded changes to the block at %s, %s, %s.",
                    pos.method_10263(), pos.method_10264(), pos.method_10260()));
                return lines;
            }
            lines.add(class_2561.method_48322("hindsight.msg.who_title",
                "The block at %s, %s, %s (%s changes recorded):",
                pos.method_10263(), pos.method_10264(), pos.method_10260(), at.size()));
            // The title shows the full count, but at most five lines follow.
            for (var ch : at.subList(0, Math.min(5, at.size())))
                lines.add(class_2561.method_48322("hindsight.msg.who_line", "  %s: %s, %s -> %s (%s)",
                    ago(now - ch.epochMs()), q.actors().get(ch.actor()).name(),
                    shortState(q.states().get(ch.oldState())), shortState(q.states().get(ch.newState())),
                    ch.cause().name().toLowerCase(Locale.ROOT)));
            return lines;
        }, m.server());
    }

    /** minecraft:oak_trapdoor[open=true,...] -> "oak_trapdoor". */
    static String shortState(String state) {
        // The bracketed properties are cut first, so a colon inside them can't be taken as the
        // namespace separator.
        int i = state.indexOf('[');
        if (i >= 0) state = state.substring(0, i);
        i = state.indexOf(':');
        return i >= 0 ? state.substring(i + 1) : state;
    }

    static String ago(long ms) {
        // Whole minutes, rounded down: 90 000 ms gives "1 min ago", 47 h stays in hours, 48 to 71
        // h both give "2 days ago", and a negative ms gives "just now".
        long minutes = ms / 60_000;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 48) return hours + " h ago";
        return hours / 24 + " days ago";
    }
}
