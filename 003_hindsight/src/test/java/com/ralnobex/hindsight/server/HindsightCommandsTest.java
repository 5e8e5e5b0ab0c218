/*
 * Command tests for /hindsight, run through the Game harness. run feeds console or player lines
 * and returns the output they produced. "join" adds players; "op" makes one an operator and
 * "plain" marks one without the mod. "as Name" runs a line as that player. The tests cover stats
 * and purge, milestones, the change map, block lookup with who, the webhook test post and the
 * recordings list and download. Settings are written before Game.start, and a second start on the
 * same folder sees what the first one saved.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.WebhookStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HindsightCommandsTest {

    @Test
    void statsAndPurgeAreForOperatorsWithinRange(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // An empty world reports 0 KB of history.
            assertTrue(game.run("/hindsight stats").contains("Hindsight history: 0 KB in total"));
            assertTrue(game.run("/hindsight purge 30").contains("Deleted history older than 30 days"));
            // purge takes at most 36500 days, so 36501 is refused by the argument parser.
            assertTrue(game.run("/hindsight purge 36501").contains("Integer must not be more than 36500"));
            game.run("join Bo");
            // Bo is not an operator; each of the three lines must fail with its own "Incorrect
            // argument" message and print none of the operator output.
            String refused = game.run("as Bo /hindsight stats", "as Bo /hindsight purge 1", "as Bo /hindsight recordings");
            assertFalse(refused.contains("Hindsight history"));
            assertFalse(refused.contains("Deleted history"));
            // Splitting with limit -1 keeps trailing pieces, so the count of separators is pieces
            // minus one.
            assertEquals(3, refused.split("Incorrect argument for command", -1).length - 1);
        }
    }

    @Test
    void milestonesAreAddedListedAndRemoved(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            assertTrue(game.run("/hindsight milestone add First tower").contains("Milestone \"First tower\" marked here"));
            assertTrue(game.run("/hindsight milestone list").contains("First tower"));
            // Milestones are saved in milestones.json in the world folder.
            assertTrue(Files.readString(game.world().resolve("milestones.json")).contains("\"First tower\""));
            // Removal is by name, here given in a different case from the one used when adding.
            assertTrue(game.run("/hindsight milestone remove first tower").contains("Removed 1 milestone(s)"));
            assertTrue(game.run("/hindsight milestone list").contains("No milestones near you yet"));
        }
    }

    @Test
    void changeMapIsASummaryWithoutTheModAndAPayloadWithIt(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("join Bo plain");
            // Without an earlier visit or a number of hours, Bo only gets a text reply. With hours
            // given but nothing changed, Bo gets the "nothing has changed" line.
            assertTrue(game.run("as Bo /hindsight map").contains("No earlier visit of yours on record"));
            assertTrue(game.run("as Bo /hindsight map 2").contains("Nothing has changed around here since then"));
            game.run("join Alex");
            String alex = game.run("as Alex /hindsight map 2");
            // Alex has the mod, so the map comes as a change_map payload logged by the harness
            // rather than as text.
            assertTrue(alex.contains("[Alex payload] tghindsight:change_map SChangeMap[originX="), alex);
        }
        // Bo left when the game stopped, so the next map without hours starts from that visit.
        try (Game game = Game.start(dir)) {
            String since = game.run("join Bo plain", "as Bo /hindsight map");
            assertFalse(since.contains("No earlier visit"));
            assertTrue(since.contains("Nothing has changed around here since then"));
        }
    }

    @Test
    void whoWithNoHistorySaysSo(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            assertTrue(game.run("look 0 -61 0", "/hindsight who").contains("No recorded changes to the block at 0, -61, 0."));
        }
    }

    @Test
    void webhookTestPostGoesToTheConfiguredHook(@TempDir Path dir) throws Exception {
        try (WebhookStub hook = new WebhookStub()) {
            // The settings file points webhookUrl at the local stub before the server starts.
            Game.settings(dir, "webhookUrl=" + hook.url() + "\n");
            try (Game game = Game.start(dir)) {
                assertTrue(game.run("/hindsight webhook").contains("Posted a test message to Discord (HTTP 204)"));
                // The stub keeps each post as text that begins with its content type, so the test
                // can check that the multipart body holds the connected message.
                assertTrue(hook.posts.getFirst().startsWith("multipart/form-data; boundary="));
                assertTrue(hook.posts.getFirst().contains("Hindsight is connected"));
                // The URL in the live config is changed without a restart, and the test expects
                // the stub to answer HTTP 400 to the changed address, shown as a refusal.
                HistoryManager.get().config().webhookUrl += "?refuse";
                assertTrue(game.run("/hindsight webhook").contains("Discord didn't take the test message: HTTP 400"));
            }
        }
    }

    @Test
    void recordingsAreListedAndSentInPartsToAnOperatorWithTheMod(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("world/hindsight/recordings/Tester");
        Files.createDirectories(folder);
        Path stream = dir.resolve("stream.bin");
        try (Hsr.Writer w = new Hsr.Writer(stream)) {
            // 700,000 random bytes, from a fixed seed, make a recording large enough to go out as
            // two recording payloads.
            byte[] data = new byte[700_000];
            new java.util.Random(1).nextBytes(data);
            w.write(Hsr.PLAY, 120_000, data, 0, data.length);
        }
        Hsr.Meta meta = new Hsr.Meta();
        meta.date = System.currentTimeMillis();
        meta.duration = 120_000;
        meta.recordedBy = "Tester";
        // Files under world/hindsight/recordings/<name> are listed under that name.
        Hsr.write(folder.resolve("session.hsr"), meta, stream, Map.of());
        try (Game game = Game.start(dir)) {
            String list = game.run("/hindsight recordings");
            assertTrue(list.contains("Recordings (1 of 1, newest first)"), list);
            assertTrue(list.contains("1. Tester"));
            // Asking for number 2 when one exists reports the count instead.
            assertTrue(game.run("/hindsight recordings 2").contains("There are only 1 recordings."));
            game.run("join Bo op plain", "join Alex op");
            // Bo is an operator but without the mod, so the file is not sent.
            assertTrue(game.run("as Bo /hindsight recordings 1").contains("Install Hindsight on your game to download recordings."));
            String sent = game.run("as Alex /hindsight recordings 1");
            assertTrue(sent.contains("Sending Tester"));
            assertEquals(2, sent.split("\\[Alex payload\\] tghindsight:recording", -1).length - 1, sent);
        }
    }

}
