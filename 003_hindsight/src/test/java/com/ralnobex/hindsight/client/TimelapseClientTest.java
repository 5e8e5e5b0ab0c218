/*
 * Covers the timelapse from the client. The setup helper builds four planks at x 1 to 4, y -60, z
 * 3 and opens the setup screen with the timelapse key. The tests then reshape the box and play it
 * back, checking blocks in the client world and the restore on exit. They also cover sharing with
 * another player and milestones, the builder filter, the server's operator rule for sharing, and
 * reaching the setup screen from the change map. Assertions read either the blocks the client
 * shows, the screen text, or the payloads other players received as logged.
 */
package com.ralnobex.hindsight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ui.ChangeMapScreen;
import com.ralnobex.hindsight.client.ui.PlaybackScreen;
import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.core.Box;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelapseClientTest {

    /** Tester builds a short wall at z 3, then asks for the timelapse of it. */
    private static SetupScreen setup(Game game) throws Exception {
        // The planks go in from x 1 to x 4, and the playback checks below rely on that order.
        for (int x = 1; x <= 4; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
        Thread.sleep(600);
        game.run("key key.tghindsight.timelapse", "tick 20");
        // The screen in the client's field_1755 must already be a SetupScreen, which this also
        // returns.
        return assertInstanceOf(SetupScreen.class, game.client().field_1755);
    }

    @Test
    void theAreaIsShapedThenPlayedBackInTheClientWorldAndPutBackOnExit(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            SetupScreen setup = setup(game);
            // The first box is kept so the + and - clicks can be measured against it.
            Box found = setup.box();
            String screen = game.run("screen");
            assertTrue(screen.contains("[screen] SetupScreen: Timelapse area"), screen);
            // The particle count before reshaping, compared later to prove the outline was drawn.
            int particles = game.client().field_1687.particles().added();
            game.run("click +", "tick 20");
            // One + moves the west face out a step: a minX of 0 would become -1.
            assertEquals(found.minX() - 1, setup.box().minX(), "the west face grew by a step");
            game.run("click -", "click -", "tick 20");
            // Two - clicks from minX - 1 leave minX + 1, so a first minX of 0 ends at 1.
            assertEquals(found.minX() + 1, setup.box().minX(), "and shrank by two");
            // The server checked the new box again and the screen shows its answer.
            assertTrue(game.run("screen").contains("[text] 4 changes"));
            assertTrue(game.client().field_1687.particles().added() > particles, "the outline is drawn");
            // The one click on Length is what the saved lengthSeconds=120 below reflects.
            game.run("click Length", "tick 2");
            game.run("click Start", "tick 2");
            assertInstanceOf(PlaybackScreen.class, game.client().field_1755);
            // The length picked is kept in the client settings.
            assertTrue(Files.readString(dir.resolve("config/hindsight-client.properties")).contains("lengthSeconds=120"));
            // The box was rewound: the wall isn't there at the start of the playback.
            game.run("click Restart", "click Pause");
            assertEquals("minecraft:air", game.shown(4, -60, 3));
            // Halfway along the scrubber, half the wall is up.
            game.run("click 0 / 4 changes", "tick 2");
            assertEquals("minecraft:oak_planks", game.shown(2, -60, 3));
            assertEquals("minecraft:air", game.shown(4, -60, 3));
            game.run("click Restart", "click Pause");
            // A change from the server to a block the playback shows is held back while it runs.
            game.run("break 4 -60 3", "place 4 -60 3 minecraft:stone");
            assertEquals("minecraft:air", game.shown(4, -60, 3));
            // Breaking and using blocks is locked while the playback runs.
            net.minecraft.class_2338 wall = new net.minecraft.class_2338(1, -60, 3);
            // A client-side action through field_1761 on the plank at 1 -60 3; the console check
            // next confirms the server still has that plank.
            game.client().field_1761.method_2910(wall, net.minecraft.class_2350.field_11036);
            game.run("tick 2");
            // substring(10) drops the ten-character "[console] " prefix from the first console
            // line.
            assertEquals("block 1 -60 3 minecraft:oak_planks", game.run("block 1 -60 3").lines().filter(l -> l.startsWith("[console]")).findFirst().orElseThrow().substring(10));
            game.run("click Exit", "tick 5");
            // After Exit the client shows the real blocks again: planks at x 3 and the server's
            // stone at x 4.
            assertEquals("minecraft:oak_planks", game.shown(3, -60, 3));
            assertEquals("minecraft:stone", game.shown(4, -60, 3), "the held-back change shows after the playback");
        }
    }

    @Test
    void aSharedPlaybackReachesOthersAndTakesMilestones(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("join Alex");
            setup(game);
            // Shown to turns sharing on, so Alex is sent the start with shared=true and
            // host=false.
            game.run("click Shown to", "click Start", "tick 5");
            assertTrue(game.log().contains("[Alex payload] tghindsight:start SStart[session=1, hostName=Tester, host=false, shared=true"));
            game.run("click Pause", "tick 2");
            assertTrue(game.log().contains("[Alex payload] tghindsight:control SControl[session=1, playing=false"));
            game.run("click Add milestone", "click Milestone name", "type Roof done", "click Save", "tick 5");
            // The milestone is saved in the world's milestones.json and also sent to Alex.
            assertTrue(Files.readString(game.world().resolve("milestones.json")).contains("\"Roof done\""));
            assertTrue(game.log().contains("[Alex payload] tghindsight:milestones SMilestones[session=1, milestones=[MilestoneInfo[name=Roof done"));
        }
    }

    @Test
    void theWhoFilterShowsOneBuildersChanges(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // Alex places stone at x 5 and 6 before Tester's four planks, so two builders have
            // changes in the area.
            game.run("join Alex", "as Alex place 5 -60 3 minecraft:stone", "as Alex place 6 -60 3 minecraft:stone");
            setup(game);
            game.run("click Start", "tick 2");
            // One click moves the filter from everyone to a single builder, and the shown name
            // decides which count the next line expects.
            String filtered = game.run("click Everyone's changes", "click Pause", "tick 1", "screen");
            assertTrue(filtered.contains("\"Only "), filtered);
            // The playback now holds that builder's changes alone: four of Tester's, two of Alex's.
            assertTrue(filtered.contains(filtered.contains("Only Tester") ? "\"0 / 4 changes\"" : "\"0 / 2 changes\""), filtered);
        }
    }

    @Test
    void sharingNeedsAnOperatorWhenTheServerSaysSo(@TempDir Path dir) throws Exception {
        // Written before the start; Alex joins below without op, so the rule applies to him.
        Game.settings(dir, "sharedNeedsOp=true\n");
        try (Game game = Game.start(dir)) {
            game.run("join Alex", "join Bo");
            for (int x = 1; x <= 4; x++) game.run("as Alex place " + x + " -60 3 minecraft:oak_planks");
            Thread.sleep(600);
            // Sent directly, as Alex's client would send it, with true asking for a shared
            // playback of a box around the planks.
            game.send("Alex", new com.ralnobex.hindsight.net.Payloads.CStart(new Box(-1, -62, 1, 6, -58, 5), true));
            String log = game.log();
            assertTrue(log.contains("[Alex chat] Shared timelapses aren't allowed here, so only you will see this one."));
            assertTrue(log.contains("[Alex payload] tghindsight:start SStart[session=1, hostName=Alex, host=true, shared=false"));
            // A refused share falls back to a private playback, so Bo is never sent a start.
            assertTrue(!log.contains("[Bo payload] tghindsight:start"), "nobody else is asked to watch");
        }
    }

    @Test
    void theChangeMapLeadsToATimelapse(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            for (int x = 1; x <= 4; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
            game.run("/hindsight map 2", "tick 10");
            ChangeMapScreen map = assertInstanceOf(ChangeMapScreen.class, game.client().field_1755);
            int cell = 0;
            while (map.map().count()[cell] == 0) cell++;
            map.select(cell);
            game.run("click Timelapse here", "tick 20");
            SetupScreen setup = assertInstanceOf(SetupScreen.class, game.client().field_1755);
            // The box built from that cell must hold the plank at 2 -60 3 and have a nonzero
            // width.
            assertTrue(setup.box().contains(2, -60, 3));
            assertNotEquals(0, setup.box().sizeX());
        }
    }
}
