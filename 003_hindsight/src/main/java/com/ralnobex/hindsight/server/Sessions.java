/*
 * Keeps the server's playback sessions. Each Session ties one host and a set of viewer UUIDs to a
 * level and box, and is indexed by id in byId and by each member's UUID in byPlayer, which holds
 * at most one session per player. start queries the history asynchronously and filters the
 * changes. begin then runs on the server executor, encodes the changes into parts, and streams
 * SStart, SData and SMilestones to the host and to any nearby modded players it pulls in. After
 * that the host's control and milestone messages are relayed to viewers, and leave or end tear a
 * session down, sending each departing player the real block entities and entities in the box
 * again.
 */
package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.core.PlaybackData;
import com.ralnobex.hindsight.core.Pose;
import com.ralnobex.hindsight.mixin.ChunkMapAccessor;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Playback sessions: a host watches the recorded history of a box, optionally shared with
 * nearby players who have the mod. The host controls playback and the server relays it.
 */
public final class Sessions {

    /** Only the newest this many poses are sent with a playback. */
    private static final int MAX_POSES = 200_000;

    /**
     * One playback: the host, its level and box, whether it is shared, and the UUIDs currently
     * watching with the host included. viewers keeps insertion order.
     */
    static final class Session {
        final int id;
        final UUID host;
        final class_3218 level;
        final Box box;
        final boolean shared;
        final Set<UUID> viewers = new LinkedHashSet<>();
        long lastMilestone; // server ms, for rate limiting milestones

        Session(int id, UUID host, class_3218 level, Box box, boolean shared) {
            this.id = id; this.host = host; this.level = level; this.box = box; this.shared = shared;
        }
    }

    private final HistoryManager manager;
    /**
     * byId holds every live session, and byPlayer maps each member, host or viewer, to its
     * session. end removes both kinds of entry.
     */
    private final Map<Integer, Session> byId = new HashMap<>();
    private final Map<UUID, Session> byPlayer = new HashMap<>();
    /**
     * Ids count up from 1 and are never reused in this instance, so a stale client message naming
     * an ended session finds nothing.
     */
    private int nextId = 1;

    Sessions(HistoryManager manager) {
        this.manager = manager;
    }

    public int running() { return byId.size(); }

    void tick() { }

    /**
     * Host asks to watch a box. The query runs asynchronously and playback begins on the
     * server thread.
     */
    public void start(class_3222 host, Box box, boolean shared) {
        // The default filter keeps every change.
        start(host, box, shared, q -> c -> true);
    }

    /**
     * Like the above, but only the changes matching the filter are shown. The filter is built from
     * the query result.
     */
    public void start(class_3222 host, Box box, boolean shared,
                      Function<History.Query, Predicate<BlockChange>> filter) {
        ServerConfig config = manager.config();
        // A disallowed shared request is downgraded to a private one and the host is told, rather
        // than refusing the request. The rule matches the canShare offer in ServerNet.sendArea.
        if (shared && (!config.allowShared || (config.sharedNeedsOp && !Mc.isGamemaster(host.method_5671())))) {
            shared = false;
            host.method_43496(class_2561.method_48321("hindsight.msg.shared_not_allowed",
                    "Shared timelapses aren't allowed here, so only you will see this one."));
        }
        // Ends any session this player hosts, or removes them as a viewer, before the new query
        // starts.
        leave(host);
        // Effectively final copy for the lambda, because shared may have been reassigned above.
        boolean wantShared = shared;

        class_3218 level = (class_3218) host.method_37908();
        // The query always fetches every change in the box. The filter is applied afterwards so it
        // can be built from the full result.
        manager.level(level).query(box, ch -> true)
                .thenAcceptAsync(q -> {
                    // Player has disconnected while we were querying: the UUID is no longer
                    // mapped to the online player.
                    if (manager.server().method_3760().method_14602(host.method_5667()) != host) return;

                    // The Query is rebuilt only when the filter dropped something, and the rebuilt
                    // one keeps the same states, actors and poses.
                    Predicate<BlockChange> keep = filter.apply(q);
                    List<BlockChange> kept = new ArrayList<>();
                    for (BlockChange c : q.changes()) if (keep.test(c)) kept.add(c);

                    begin(host, level, box, wantShared,
                            kept.size() == q.changes().size()
                                    ? q
                                    : new History.Query(q.states(), q.actors(), kept, q.poses()));
                }, manager.server())
                .exceptionally(e -> {
                    // exceptionally may run off the server thread, so the message to the host is
                    // posted to the server executor.
                    Hindsight.LOGGER.error("Hindsight playback query failed", e);
                    manager.server().execute(() -> host.method_43496(
                            class_2561.method_48321("hindsight.msg.query_failed",
                                    "Couldn't read the history for that area. Check the server log.")));
                    return null;
                });
    }

    /**
     * Runs on the server thread. An empty history ends with a message and no session is created.
     */
    private void begin(class_3222 host, class_3218 level, Box box, boolean shared, History.Query q) {
        List<BlockChange> changes = q.changes();
        if (changes.isEmpty()) {
            host.method_43496(class_2561.method_48321("hindsight.msg.nothing_here",
                    "Nothing has been recorded in that area yet."));
            return;
        }

        // Keeps only the last max changes. Example: 10,000 changes with max 4,000 keeps indices
        // 6,000 to 9,999 and sets truncated, which goes out in SStart.
        int max = manager.config().maxPlaybackChanges;
        boolean truncated = changes.size() > max;
        if (truncated) changes = changes.subList(changes.size() - max, changes.size());

        // Each stored state string is converted once into the game's numeric state id, so changes
        // can be translated by index in the loop below.
        int[] stateIds = new int[q.states().size()];
        for (int i = 0; i < stateIds.length; i++) {
            stateIds[i] = class_2248.method_9507(
                    Mc.parseState(q.states().get(i)));
        }
        int n = changes.size();
        long[] pos = new long[n], gameTime = new long[n], epochMs = new long[n];
        int[] oldState = new int[n], newState = new int[n], actor = new int[n];
        // Splits each change into parallel arrays, one slot per change, which is the form
        // PlaybackData takes.
        for (int i = 0; i < n; i++) {
            BlockChange c = changes.get(i);
            pos[i] = c.pos();
            oldState[i] = stateIds[c.oldState()];
            newState[i] = stateIds[c.newState()];
            actor[i] = c.actor();
            gameTime[i] = c.gameTime();
            epochMs[i] = c.epochMs();
        }

        byte[][] parts;
        try {
            List<Pose> poses = q.poses();
            // Poses get the same cut from the tail, capped at MAX_POSES.
            if (poses.size() > MAX_POSES) poses = poses.subList(poses.size() - MAX_POSES, poses.size());
            // The encoded bytes are split into parts of Payloads.PART_SIZE. If encoding throws,
            // the error is logged and no session is created or announced.
            parts = PlaybackData.split(new PlaybackData(pos, oldState, newState, actor,
                    gameTime, epochMs, poses).encode(), Payloads.PART_SIZE);
        } catch (Exception e) {
            Hindsight.LOGGER.error("Could not encode playback", e);
            return;
        }

        List<String> actorNames = q.actors().stream().map(a -> a.name()).toList();
        List<UUID> actorIds = q.actors().stream().map(a -> a.id()).toList();
        // The session is registered in byId before any viewer joins it. Its id comes from nextId.
        Session s = new Session(nextId++, host.method_5667(), level, box, shared);
        byId.put(s.id, s);
        List<class_3222> viewers = new ArrayList<>();
        viewers.add(host);
        if (shared) {
            double cx = box.centerX(), cz = box.centerZ();
            double r = manager.config().sharedRadius;
            // Reach is sharedRadius plus half the box's longer horizontal side, measured from the
            // box centre. Example: sharedRadius 16 and a 40 by 20 box give 16 + 20 = 36 blocks.
            double reach = r + Math.max(box.sizeX(), box.sizeZ()) / 2.0;
            for (class_3222 p : level.method_18456()) {
                if (p == host || !Net.hasMod(p)) continue;
                Session theirs = byPlayer.get(p.method_5667());
                // Players who only watch another session can still be pulled into this one.
                if (theirs != null && theirs.host.equals(p.method_5667())) continue; // hosting their own
                double dx = p.method_23317() - cx, dz = p.method_23321() - cz;
                if (dx * dx + dz * dz <= reach * reach) viewers.add(p);
            }
        }

        // Fetched once and sent to every viewer.
        List<Payloads.MilestoneInfo> milestones = milestoneInfo(level, box);

        for (class_3222 v : viewers) {
            Session old = byPlayer.get(v.method_5667());
            // A viewer moved out of another host's session is told that session ended. A host's
            // own old session is ended inside leave instead.
            if (old != null && !old.host.equals(v.method_5667())) {
                Net.send(v, new Payloads.SEnd(old.id, "hindsight.end.host_stopped"));
            }
            // leave drops any earlier membership, so byPlayer afterwards points only at the new
            // session.
            leave(v);
            s.viewers.add(v.method_5667());
            byPlayer.put(v.method_5667(), s);

            // v == host tells each client whether it is the host, and n is the change count after
            // truncation.
            Net.send(v, new Payloads.SStart(s.id, host.method_5820(), v == host, shared,
                    box, n, parts.length, actorNames, actorIds, truncated));
            for (int i = 0; i < parts.length; i++) Net.send(v, new Payloads.SData(s.id, i, parts[i]));
            Net.send(v, new Payloads.SMilestones(s.id, milestones));
        }

        // The count in the message excludes the host.
        if (shared && viewers.size() > 1) {
            host.method_43496(class_2561.method_48322("hindsight.msg.shared_with",
                    "Showing your timelapse to %s other players nearby.", viewers.size() - 1));
        }
    }

    /**
     * Milestones near the box in this dimension, reduced to name, game time and author for
     * clients.
     */
    private List<Payloads.MilestoneInfo> milestoneInfo(class_3218 level, Box box) {
        return manager.milestones().near(Mc.dimensionId(level), box).stream()
                .map(m -> new Payloads.MilestoneInfo(m.name(), m.gameTime(), m.author())).toList();
    }

    /**
     * Relay the host's playback state to everyone else watching.
     */
    public void control(class_3222 player, Payloads.CControl c) {
        Session s = byId.get(c.session());
        if (s == null || !s.host.equals(player.method_5667())) return; // only the host controls playback
        // A clock or rate that is NaN or infinite is dropped rather than relayed.
        if (!Double.isFinite(c.clock()) || !Double.isFinite(c.rate())) return;

        Payloads.SControl relay = new Payloads.SControl(c.session(), c.playing(),
                c.clock(), c.rate(), c.filter());
        // Sent only to non-host viewers who are still online, because the host already has this
        // state.
        for (UUID v : s.viewers) {
            if (v.equals(s.host)) continue;
            class_3222 p = manager.server().method_3760().method_14602(v);
            if (p != null) Net.send(p, relay);
        }
    }

    /**
     * Save a named instant. Only the host can, at most once a second and while fewer than 500
     * milestones are near the box.
     */
    public void milestone(class_3222 player, Payloads.CMilestone m) {
        Session s = byId.get(m.session());
        if (s == null || !s.host.equals(player.method_5667())) return; // only the host
        // The name is stripped first, so a name made only of spaces is rejected.
        String name = m.name().strip();
        if (name.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Both limits are checked before lastMilestone is set, so a rejected request doesn't
        // restart the one-second wait.
        if (now - s.lastMilestone < 1000) return;
        if (manager.milestones().near(Mc.dimensionId(s.level), s.box).size() >= 500) return;
        s.lastMilestone = now;
        // Names longer than 48 characters keep their first 48.
        if (name.length() > 48) name = name.substring(0, 48);
        // The client's game time is clamped to between 0 and s.level.method_8510(). Example: with
        // that value at 24,000, a request for 30,000 stores 24,000 and a request for -5 stores 0.
        long gameTime = Math.max(0, Math.min(m.gameTime(), s.level.method_8510()));
        // The milestone is placed at the box centre truncated to ints, with the wall-clock time
        // and the host's name.
        manager.milestones().add(new Milestones.Milestone(name, Mc.dimensionId(s.level),
                (int) s.box.centerX(), (int) s.box.centerY(), (int) s.box.centerZ(),
                gameTime, System.currentTimeMillis(), player.method_5820()));

        // Every online viewer, the host included, gets the refreshed list.
        Payloads.SMilestones update = new Payloads.SMilestones(s.id, milestoneInfo(s.level, s.box));
        for (UUID v : s.viewers) {
            class_3222 p = manager.server().method_3760().method_14602(v);
            if (p != null) Net.send(p, update);
        }
    }

    /**
     * Ignores a leave that names a session the player is no longer in, such as a late message for
     * an ended session.
     */
    public void leave(class_3222 player, int sessionId) {
        Session s = byPlayer.get(player.method_5667());
        if (s != null && s.id == sessionId) leave(player);
    }

    /** Player closed the screen, disconnected, or is joining a different session. */
    public void leave(class_3222 player) {
        // A leaving host ends the whole session for everyone. A leaving viewer is only removed and
        // is sent the real block entities and entities again.
        Session s = byPlayer.remove(player.method_5667());
        if (s == null) return;
        if (s.host.equals(player.method_5667())) {
            end(s, "hindsight.end.host_stopped");
        } else {
            s.viewers.remove(player.method_5667());
            resendBlockEntities(player, s);
        }
    }

    /**
     * Sends the real block entities and entities in the session's box to a player who stopped
     * watching it.
     */
    private void resendBlockEntities(class_3222 player, Session s) {
        // Skipped when the player is now in a different level or when player.method_14239() is
        // true.
        if (player.method_37908() != s.level || player.method_14239()) return;
        Box box = s.box;
        // Walks every chunk that overlaps the box. The shift by 4 floors to chunk coordinates, so
        // x from -5 to 20 covers chunks -1 to 1.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                class_2818 chunk = s.level.method_14178().method_21730(cx, cz);
                if (chunk == null) continue;
                for (class_2586 be
                        : chunk.method_12214().values()) {
                    // Only block entities inside the box itself are resent, not every one in the
                    // chunk.
                    if (!box.contains(be.method_11016().method_10263(), be.method_11016().method_10264(),
                            be.method_11016().method_10260())) continue;
                    class_2596<class_2602> packet
                            = be.method_38235();
                    if (packet != null) player.field_13987.method_14364(packet);
                }
            }

        // Entities in the box, grown by a few blocks, are sent again.
        Box near = box.inflate(4);
        // Reads the entity tracker map through ChunkMapAccessor and iterates a copy of its values,
        // so the map changing during a resend can't disturb the loop.
        Int2ObjectMap<?> trackers =
                ((ChunkMapAccessor) s.level.method_14178().field_17254).hindsight$entityMap();
        for (Object t : new ArrayList<>(trackers.values())) {
            if (t instanceof TrackedEntityAccess tracked) {
                class_1297 e = tracked.hindsight$entity();
                // The player's own entity is excluded.
                if (e != player && e.method_37908() == s.level
                        && near.contains(e.method_31477(), e.method_31478(), e.method_31479())) {
                    tracked.hindsight$resend(player);
                }
            }
        }
    }

    /**
     * Iterates a copy because end removes entries from byId.
     */
    public void endAll(String reason) {
        for (Session s : new ArrayList<>(byId.values())) end(s, reason);
    }

    public int count() { return byId.size(); }

    private void end(Session s, String reason) {
        // byPlayer entries are removed only where they still point at this session, because a
        // viewer may already have moved to another one.
        byId.remove(s.id);
        for (UUID v : s.viewers) {
            if (byPlayer.get(v) == s) byPlayer.remove(v);
            class_3222 p = manager.server().method_3760().method_14602(v);
            if (p != null) {
                Net.send(p, new Payloads.SEnd(s.id, reason));
                resendBlockEntities(p, s);
            }
        }
        s.viewers.clear();
    }
}
