package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Offers a builder the chance to have their game film a finished build as a GIF, and
 * posts the build to the webhook with it, or without one if no GIF arrives in time.
 *
 * <p>A film is only accepted back from the player who was asked. Builders without the
 * mod are never asked: their builds are posted straight away without a GIF.</p>
 */
public final class BuildFilms {
    /** Most pieces one film may arrive in. */
    private static final int MAX_PARTS = 400;

    /** How long an upload may run, from its first piece, before it is given up on. */
    private static final long UPLOAD_TIMEOUT_MS = 5 * 60_000;

    /**
     * One offer waiting for its film. parts stays null until the first piece of a take arrives,
     * and received counts the slots filled so far, not the pieces that came in.
     */
    private static final class Pending {
        final int id;
        final BuildWatch.Finished build;
        final UUID builder;
        final long askedAt;
        byte[][] parts;
        int received;
        long uploadStartedAt;
        Pending(int id, BuildWatch.Finished build, UUID builder, long askedAt) {
            this.id = id; this.build = build; this.builder = builder; this.askedAt = askedAt;
        }
    }

    /**
     * Insertion order with rising ids lets latestFor take the last match as the newest offer.
     */
    private static final Map<Integer, Pending> pending = new LinkedHashMap<>();
    private static int nextId = 1;

    /** Id of the most recent film offer. */
    public static volatile int lastOffered;

    private BuildFilms() {}

    /** Offers the builder to film the build if they're online with the mod; otherwise posts it right away. */
    public static void offer(HistoryManager m, BuildWatch.Finished f) {
        class_3222 builder = m.server().method_3760().method_14602(f.who().id());
        if (!m.config().webhookAskBuilder || builder == null || !Net.hasMod(builder)) {
            Webhooks.build(m, f);
            return;
        }
        // Ids start at 1, so film() can treat an id of 0 or less as "the latest offer".
        int id = nextId++;
        pending.put(id, new Pending(id, f, builder.method_5667(), System.currentTimeMillis()));
        lastOffered = id;
        class_5250 link = class_2561.method_48321("hindsight.msg.film_link",
                "[Post a GIF of it to Discord]")
            .method_27694(s -> s.method_10977(class_124.field_1075).method_30938(true)
                .method_10958(run("/hindsight film " + id))
                .method_10949(hover(class_2561.method_48321("hindsight.msg.film_hover",
                    "A ten-second orbit of the build going up, filmed by your game in about twenty seconds,"
                    + " then posted by the server."))));
        builder.method_43496(class_2561.method_48322("hindsight.msg.build_done",
                "Your build is finished: %s blocks over %s. ",
                f.blocks(), Webhooks.duration(f.lastMs() - f.firstMs()))
            .method_27692(class_124.field_1060)
            .method_10852(link));
        Hindsight.LOGGER.info("Asked {} to film their build ({} blocks in {}) for Discord",
            f.who().name(), f.blocks(), f.box());
    }

    /**
     * Starts filming the build with the given id, or the player's latest offered build
     * when the id is 0 or less. Only the builder may film it.
     */
    public static int film(class_3222 player, int id) {
        HistoryManager m = HistoryManager.get();
        if (m == null) return 0;
        Pending p = id > 0 ? pending.get(id) : latestFor(player.method_5667());
        // A missing offer and someone else's offer get the same answer, so the reply doesn't show
        // whether the id exists.
        if (p == null || !p.builder.equals(player.method_5667())) {
            player.method_43496(class_2561.method_48321("hindsight.msg.film_none",
                "Nothing to film: that build has been posted already, or it isn't yours.")
                .method_27692(class_124.field_1061));
            return 0;
        }
        // The mod is checked again here because film() can be called for an offer made earlier.
        if (!Net.hasMod(player)) {
            player.method_43496(class_2561.method_48321("hindsight.msg.film_needs_mod",
                "Filming needs Hindsight on your game.").method_27692(class_124.field_1061));
            return 0;
        }
        // A fresh take: pieces left over from an earlier one must not mix with it.
        p.parts = null;
        p.received = 0;
        Net.send(player, new Payloads.SFilm(p.id, p.build.blocks() + " blocks"));
        m.sessions().start(player, p.build.box(), false);
        return 1;
    }

    /** A piece of the GIF arrived: once they are all here, the post goes out. */
    public static void part(class_3222 player, Payloads.CFilm c) {
        HistoryManager m = HistoryManager.get();
        Pending p = pending.get(c.id());
        if (m == null || p == null || !p.builder.equals(player.method_5667())) return;
        // This is checked before the range test below, which would otherwise drop a count of 0.
        if (c.parts() == 0) {
            // The game couldn't make a GIF: post the build without one.
            pending.remove(c.id());
            Hindsight.LOGGER.info("{}'s game couldn't send a GIF of their build; posting it without one",
                p.build.who().name());
            BuildWatch.last = p.build;
            Webhooks.build(m, p.build);
            return;
        }
        // Bad pieces are dropped without a reply. The caps bound one film at 400 × 30,000 =
        // 12,000,000 bytes, which fits in the int total below.
        if (c.parts() < 1 || c.parts() > MAX_PARTS
                || c.part() < 0 || c.part() >= c.parts() || c.data().length > Payloads.FILM_PART) return;
        // A piece with a different total starts a new buffer and throws away what was held. The
        // upload clock also restarts here.
        if (p.parts == null || p.parts.length != c.parts()) {
            p.parts = new byte[c.parts()][];
            p.received = 0;
            p.uploadStartedAt = System.currentTimeMillis();
        }
        // A repeated piece replaces the data in its slot without being counted twice.
        if (p.parts[c.part()] == null) p.received++;
        p.parts[c.part()] = c.data();
        // Going past this line needs every slot filled, so the loops below never meet a null.
        if (p.received < p.parts.length) return;
        // Removed before posting, so any piece that comes later for this id is ignored.
        pending.remove(c.id());
        int size = 0;
        for (byte[] b : p.parts) size += b.length;
        byte[] gif = new byte[size];
        int at = 0;
        for (byte[] b : p.parts) { System.arraycopy(b, 0, gif, at, b.length); at += b.length; }
        // Post a copy of the build that carries the GIF.
        BuildWatch.Finished f = p.build;
        var posted = new BuildWatch.Finished(f.who(), f.dimension(), f.box(), f.blocks(),
            f.firstMs(), f.lastMs(), gif);
        BuildWatch.last = posted;
        Hindsight.LOGGER.info("Posting {}'s build to Discord with the GIF they filmed ({} KB)",
            f.who().name(), gif.length / 1024);
        // The reply to the player runs through m.server(), after the post has an answer.
        Webhooks.build(m, posted).thenAcceptAsync(r -> {
            if (player.method_14239()) return;
            if (r != null && r.ok())
                player.method_43496(class_2561.method_48321("hindsight.msg.film_posted",
                    "Your build and its GIF are on Discord.").method_27692(class_124.field_1060));
            else player.method_43496(class_2561.method_48322("hindsight.msg.film_failed",
                    "Discord didn't take the build's post: %s",
                    r == null ? "no answer" : r.summary()).method_27692(class_124.field_1061));
        }, m.server());
    }

    /** Posts, without a GIF, every build whose offer ran out or whose upload stalled. */
    public static void tick(HistoryManager m) {
        if (pending.isEmpty()) return;
        // The ask time is set in minutes. For example, 5 minutes is 300,000 ms.
        long now = System.currentTimeMillis(), ask = m.config().webhookAskMinutes * 60_000L;
        List<Pending> due = new ArrayList<>();
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            // The limit is on the whole upload, counted from its first piece, so a
            // trickle of pieces can't hold the build back forever.
            boolean stalled = p.parts != null && now - p.uploadStartedAt > UPLOAD_TIMEOUT_MS;
            // The ask window covers the whole offer, and an upload that is still running ends with
            // it too. Either limit running out posts the build.
            if (now - p.askedAt < ask && !stalled) continue;
            // Removed through the iterator. Posting waits until the scan is done, so the map isn't
            // posted from while it is being walked.
            it.remove();
            due.add(p);
        }
        for (Pending p : due) {
            Hindsight.LOGGER.info("Nobody filmed {}'s build in time; posting it without a GIF", p.build.who().name());
            BuildWatch.last = p.build;
            Webhooks.build(m, p.build);
        }
    }

    /** Posts every waiting build as it stands, without a GIF. */
    public static void postAll(HistoryManager m) {
        // Copied and cleared before posting, so nothing is posted twice.
        List<Pending> all = new ArrayList<>(pending.values());
        pending.clear();
        for (Pending p : all) Webhooks.build(m, p.build);
    }

    private static Pending latestFor(UUID builder) {
        Pending found = null;
        for (Pending p : pending.values()) if (p.builder.equals(builder)) found = p;
        return found;
    }

    private static class_2558 run(String command) {
        return new class_2558(class_2558.class_2559.field_11750, command);
    }

    private static class_2568 hover(class_2561 text) {
        return new class_2568(class_2568.class_5247.field_24342, text);
    }
}
