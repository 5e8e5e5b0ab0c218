/*
 * Tests for how block changes are recorded, filtered, pruned and replayed as timelapses, run on a
 * live Game. query reads all changes in the box AROUND from the level returned by method_30002,
 * waiting up to 10 seconds for the future. causes lists the distinct causes in a result. Some
 * tests write History segments directly before the game starts, so that startup maintenance has
 * old or bulky data to work on. The timelapse test drives the session through client payloads sent
 * with game.send. It checks the server payloads in game.log by their record toString text.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.core.Segment;
import com.ralnobex.hindsight.net.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryJobsTest {
    /**
     * The box spans -40..40 on x and z and -64..100 on y, enough to cover every block the tests
     * place.
     */
    private static final Box AROUND = new Box(-40, -64, -40, 40, 100, 40);

    private static History.Query query(Game game) throws Exception {
        return HistoryManager.get().level(game.server().method_30002()).query(AROUND, c -> true).get(10, TimeUnit.SECONDS);
    }

    private static List<Cause> causes(History.Query q) {
        return q.changes().stream().map(BlockChange::cause).distinct().toList();
    }

    @Test
    void changesAreRecordedWithTheirCauseAndBuildersPoses(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The same run places and breaks blocks, lets a redstone block power a piston under a
            // gold block, and blows up TNT. Tick 40 lets the piston and the explosion happen
            // before the query.
            game.run("place 2 -60 2 minecraft:stone", "place 3 -60 2 minecraft:oak_stairs[facing=east]", "break 2 -60 2",
                    "place 10 -60 0 minecraft:piston[extended=false,facing=up]", "place 10 -59 0 minecraft:gold_block",
                    "place 11 -60 0 minecraft:redstone_block", "place 20 -61 20 minecraft:tnt", "explode 20 -61 20 2", "tick 40");
            History.Query q = query(game);
            assertTrue(causes(q).containsAll(List.of(Cause.PLAYER, Cause.PISTON, Cause.EXPLOSION)), causes(q).toString());
            // The gold block set at y -59 is pushed up one block, so a piston change at y -58 with
            // a new gold_block state proves the push was logged at its landing place.
            assertTrue(q.changes().stream().anyMatch(c -> c.cause() == Cause.PISTON && c.y() == -58
                    && q.states().get(c.newState()).equals("minecraft:gold_block")), "the pushed gold block landed");
            assertTrue(q.changes().stream().anyMatch(c -> c.cause() == Cause.EXPLOSION
                    && q.actors().get(c.actor()).name().equals("Tester")), "the explosion is Tester's");
            assertTrue(q.changes().stream().anyMatch(c -> q.states().get(c.newState()).equals("minecraft:oak_stairs[facing=east]")));
            assertFalse(q.poses().isEmpty(), "Tester's poses while building");
            String who = game.run("look 3 -60 2", "/hindsight who");
            // who prints the actor, the old and new block without namespace, and the cause.
            assertTrue(who.contains("Tester, air -> oak_stairs (player)"), who);
        }
        // The region history file is on disk after the game closes and holds more than 72 bytes.
        assertTrue(Files.size(dir.resolve("world/hindsight/minecraft/overworld/r.0.0.hlog")) > 72);
    }

    @Test
    void settingsDecideWhichChangesAreKept(@TempDir Path dir) throws Exception {
        // Pistons and explosions are turned off, and nothing below y -60 is kept.
        Game.settings(dir, "recordPistons=false\nrecordExplosions=false\nignoreBelowY=-60\n");
        try (Game game = Game.start(dir)) {
            game.run("place 10 -60 0 minecraft:piston[extended=false,facing=up]", "place 10 -59 0 minecraft:gold_block",
                    "place 11 -60 0 minecraft:redstone_block", "explode 0 -61 5 2", "break 0 -61 0", "tick 40");
            History.Query q = query(game);
            assertEquals(List.of(Cause.PLAYER), causes(q));
            assertTrue(q.changes().stream().allMatch(c -> c.y() >= -60), "changes below ignoreBelowY are dropped");
        }
    }

    @Test
    void maintenanceDropsHistoryPastRetentionAndOldRecordings(@TempDir Path dir) throws Exception {
        Path history = dir.resolve("world/hindsight/minecraft/overworld");
        // old is three days before now, past both one-day limits set below.
        long old = System.currentTimeMillis() - 3 * 86_400_000L;
        Actor who = new Actor(new UUID(1, 1), "Old");
        // One stone placement at 1, -60, 1 by actor "Old" is written straight to history before
        // the game starts. Its state indices point into the segment's state list.
        new History(history).append(0, 0, new Segment(List.of("minecraft:air", "minecraft:stone"), List.of(who),
                List.of(new BlockChange(BlockChange.seq(1, 0), old, 1, -60, 1, 0, 1, Cause.PLAYER, 0))));
        Path recording = dir.resolve("world/hindsight/recordings/Old/old.hsr");
        Files.createDirectories(recording.getParent());
        Files.write(recording, new byte[10]);
        // The recording's file time is set three days back, so recordingsKeepDays judges it by
        // that time.
        Files.setLastModifiedTime(recording, java.nio.file.attribute.FileTime.fromMillis(old));
        Game.settings(dir, "retentionDays=1\nrecordingsKeepDays=1\n");
        try (Game game = Game.start(dir)) {
            // Tick 20 gives the maintenance job time to run after startup.
            game.run("tick 20");
            assertTrue(query(game).changes().isEmpty(), "a change three days old is gone");
            assertFalse(Files.exists(recording));
        }
    }

    @Test
    void storageCapDropsTheOldestSegments(@TempDir Path dir) throws Exception {
        History history = new History(dir.resolve("world/hindsight/minecraft/overworld"));
        java.util.Random random = new java.util.Random(7);
        long now = System.currentTimeMillis();
        // Three segments of 80,000 changes each. Segment n gets seq values from n*100,000 and
        // times 3-n minutes before now, so segment 0 is the oldest. The seeded random makes the
        // file size the same on every run.
        for (int segment = 0; segment < 3; segment++) {
            List<BlockChange> changes = new java.util.ArrayList<>();
            for (int i = 0; i < 80_000; i++) {
                changes.add(new BlockChange(BlockChange.seq(segment * 100_000L + i, 0), now - (3 - segment) * 60_000L,
                        random.nextInt(500), random.nextInt(300) - 60, random.nextInt(500), 0, 1, Cause.PLAYER, 0));
            }
            history.append(0, 0, new Segment(List.of("minecraft:air", "minecraft:stone"), List.of(new Actor(new UUID(1, 1), "Old")), changes));
        }
        // The size check makes sure the data really is over the 1 MB cap set next, otherwise the
        // test would pass without anything being dropped.
        assertTrue(history.size() > 1024 * 1024, "three segments over the 1 MB cap: " + history.size());
        Game.settings(dir, "maxStorageMb=1\n");
        try (Game game = Game.start(dir)) {
            game.run("tick 20");
            List<BlockChange> left = HistoryManager.get().level(game.server().method_30002())
                    .query(new Box(0, -64, 0, 511, 300, 511), c -> true).get(10, TimeUnit.SECONDS).changes();
            assertTrue(left.stream().allMatch(c -> c.seq() >= BlockChange.seq(100_000, 0)), "the older segment went first");
            // Exactly the two newer segments remain: 2 × 80,000.
            assertEquals(160_000, left.size());
        }
    }

    @Test
    void timelapseIsDetectedStartedSharedAndControlled(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("join Alex", "join Bo", "join Cy plain");
            // Cy has no mod, so a text reply is the only answer; Alex gets a text reply while
            // nothing is built near.
            assertTrue(game.run("as Cy /hindsight timelapse").contains("Install Hindsight on your game to watch timelapses."));
            assertTrue(game.run("as Alex /hindsight timelapse").contains("Nothing has been built near you"));
            for (int x = 0; x < 5; x++) game.run("as Alex place " + x + " -60 3 minecraft:oak_planks");
            Thread.sleep(600);
            String area = game.run("as Alex /hindsight timelapse");
            // Five planks at x 0..4, y -60, z 3 give a found area padded by 2 on every side: x
            // -2..6, y -62..-58, z 1..5.
            assertTrue(area.contains("[Alex payload] tghindsight:area SArea[box=Box[minX=-2, minY=-62, minZ=1, maxX=6, maxY=-58, maxZ=5], changes=5, actors=[Alex]"), area);
            Thread.sleep(600);
            // A smaller box asked for by the client is counted again; x 0..1 holds two of the
            // planks.
            game.send("Alex", new Payloads.CAreaInfo(new Box(0, -61, 3, 1, -59, 3)));
            assertTrue(game.log().contains("SArea[box=Box[minX=0, minY=-61, minZ=3, maxX=1, maxY=-59, maxZ=3], changes=2"));
            // Starting with the shared flag set also sends start to Bo, as a viewer. Alex, the
            // host, gets data parts, and Bo gets the milestones. Cy, without the mod, gets
            // nothing.
            game.send("Alex", new Payloads.CStart(new Box(-2, -62, 1, 6, -58, 5), true));
            String log = game.log();
            assertTrue(log.contains("[Alex payload] tghindsight:start SStart[session=1, hostName=Alex, host=true, shared=true"), log);
            assertTrue(log.contains("[Bo payload] tghindsight:start SStart[session=1, hostName=Alex, host=false"));
            assertTrue(log.contains("[Alex payload] tghindsight:data SData[session=1, part=0"));
            assertTrue(log.contains("[Bo payload] tghindsight:milestones SMilestones[session=1"));
            assertFalse(log.contains("[Cy payload]"), "a player without the mod isn't asked to watch");
            game.send("Bo", new Payloads.CControl(1, false, 0.5, 2, 0));
            // A control from Bo, who is not the host, is dropped and never sent on to anyone.
            assertFalse(game.log().contains("SControl[session=1, playing=false"), "only the host controls the session");
            game.send("Alex", new Payloads.CControl(1, false, 0.5, 2, 0));
            // The host's control is passed on to the other viewer with its clock and rate.
            assertTrue(game.log().contains("[Bo payload] tghindsight:control SControl[session=1, playing=false, clock=0.5, rate=2.0"));
            game.send("Alex", new Payloads.CLeave(1));
            // When the host leaves, the session ends for the others with the host_stopped reason.
            assertTrue(game.log().contains("[Bo payload] tghindsight:end SEnd[session=1, reason=hindsight.end.host_stopped]"));
        }
    }
}
