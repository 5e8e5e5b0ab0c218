/*
 * Checks seeking and speed control in the replay viewer on a stretched copy of a recorded session.
 * watchLong records through ReplayWatchTest.record, rewrites every packet time and the duration 40
 * times larger into long.hsr, then opens and pauses it. The second block then lies near 60 s in a
 * file near 120 s long. The seek test lowers the static snapshot interval first and puts it back
 * in finally. The speed test drives the pause, faster and slower keys and reads the clock after a
 * settling tick.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.Hsr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplaySeekTest {

    /**
     * Records a session (a block at once, another after 1.5 s), then writes it again with every
     * time 40 times as long, as long.hsr, and starts watching that, paused.
     */
    private static ReplayViewer watchLong(Game game) throws Exception {
        Path file = ReplayWatchTest.record(game), stream = game.dir.resolve("stream.bin");
        try (Hsr.Archive a = new Hsr.Archive(file); Hsr.Reader r = a.packets(); Hsr.Writer w = new Hsr.Writer(stream)) {
            // Phase and payload are copied unchanged and only the time grows, so a packet at 1 500
            // ms lands at 60 000 ms.
            for (Hsr.Rec rec; (rec = r.next()) != null; ) w.write(rec.phase(), rec.time() * 40, rec.data(), 0, rec.data().length);
            // Closed before Hsr.write reads stream.bin, so every packet written is in the file it
            // copies.
            w.close();
            // Scaled with the packet times so the bar and the end of the replay match the
            // stretched stream.
            a.meta.duration *= 40;
            // Besides the metadata and the new stream, only the dimensions entry is carried over
            // from the original archive.
            Hsr.write(file.resolveSibling("long.hsr"), a.meta, stream, Map.of(Hsr.DIMENSIONS, a.entry(Hsr.DIMENSIONS)));
        }
        game.run("click Replays", "click long", "click Watch", "tick 10", "key key.tghindsight.replay.pause");
        return ReplayViewer.current();
    }

    @Test
    void forwardFarAndBackJumpViaSnapshotsToTheWorldOfTheTarget(@TempDir Path dir) throws Exception {
        int every = SessionRecorder.snapshotEveryMs;
        // 500 ms in the recording becomes 20 s after stretching, so several snapshots lie between
        // 0 and 100 000 ms.
        SessionRecorder.snapshotEveryMs = 500;
        try (Game game = Game.start(dir)) {
            ReplayViewer v = watchLong(game);
            assertTrue(v.snapshotCounts()[0] > 3, java.util.Arrays.toString(v.snapshotCounts()));
            // More than 30 s ahead: the replay jumps to a snapshot on the way instead of playing through.
            game.client().execute(() -> v.seek(100_000));
            // The seek is queued on the client thread, and one tick lets it run before the clock
            // is read.
            game.run("tick");
            assertEquals(100_000, v.clock());
            // The third count goes to 1 here and 2 after the next seek, one per jump.
            assertEquals(1, v.snapshotCounts()[2]);
            assertEquals("minecraft:stone", game.shown(2, -60, 3));
            // Back before the second block: the world is rebuilt from the last snapshot before it.
            game.client().execute(() -> v.seek(50_000));
            game.run("tick");
            assertEquals(50_000, v.clock());
            assertEquals(2, v.snapshotCounts()[2]);
            assertEquals("minecraft:stone", game.shown(1, -60, 3));
            assertEquals("minecraft:air", game.shown(2, -60, 3));
            assertTrue(game.client().field_1687.method_8469(v.recordedPlayerId()) != null, "the recorded player is there");
        } finally {
            // Restored even if an assertion fails, since the field is static and later tests read
            // it.
            SessionRecorder.snapshotEveryMs = every;
        }
    }

    @Test
    void pastFourTimesEachTickStepsFurtherAndAtATenthATickComesEveryTenth(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ReplayViewer v = watchLong(game);
            // 16x: ticks come no faster than at 4x, each moving the replay 200 ms.
            for (int i = 0; i < 4; i++) game.now("key key.tghindsight.replay.faster");
            // The pause key resumes the replay that watchLong paused, and the extra tick lets the
            // new speed take hold before the clock is read.
            game.now("key key.tghindsight.replay.pause", "tick");
            int at = v.clock();
            game.now("tick 10");
            // Ten ticks of 50 ms at 16x: 10 × 50 × 16 = 8 000 ms.
            assertEquals(at + 8_000, v.clock());
            // A tenth: a tick of 50 ms every ten.
            for (int i = 0; i < 7; i++) game.now("key key.tghindsight.replay.slower");
            game.now("tick");
            at = v.clock();
            game.now("tick 25");
            // Twenty-five ticks with one replay tick in every ten give two ticks of 50 ms, 100 ms
            // in all.
            assertEquals(at + 100, v.clock());
            assertTrue(game.now("screen").contains("  0.1x"));
        }
    }
}
