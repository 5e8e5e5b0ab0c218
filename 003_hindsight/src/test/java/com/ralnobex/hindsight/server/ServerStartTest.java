/*
 * Checks what a server start sets up: the payload ids, the /hindsight command, per-tick work and
 * the admin page. It also checks that settings are clamped to their ranges and the file is
 * rewritten. Finally, a dedicated game must announce session recording and write last-seen.json,
 * which a singleplayer game doesn't announce. Each test starts a Game in a fresh temporary folder.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @Test
    void serverStartRegistersPayloadsCommandsAndTicks(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            assertTrue(PayloadTypeRegistry.playS2C().ids().stream().anyMatch(id -> id.toString().equals("tghindsight:area")));
            assertTrue(PayloadTypeRegistry.playC2S().ids().stream().anyMatch(id -> id.toString().equals("tghindsight:detect")));
            assertTrue(game.run("/hindsight").contains("/hindsight timelapse to replay"));
            long before = game.server().method_30002().method_8510();
            game.run("tick 20");
            // The value read by method_8510 must grow by at least 20 over "tick 20"; more is
            // allowed.
            assertTrue(game.server().method_30002().method_8510() >= before + 20);
            assertTrue(Files.exists(game.world().resolve("admin/admin.html")), "the admin page is written at start");
        }
    }

    @Test
    void settingsAreRangeCheckedAndRewrittenWithComments(@TempDir Path dir) throws Exception {
        // maxAreaSize 5 is below its range and is raised to 16, retentionDays -3 becomes 0, and
        // the spaces around the webhook address are trimmed.
        Game.settings(dir, "maxAreaSize=5\nretentionDays=-3\nwebhookUrl= http://127.0.0.1:1/x \n");
        try (Game game = Game.start(dir)) {
            ServerConfig c = HistoryManager.get().config();
            assertEquals(16, c.maxAreaSize);
            assertEquals(0, c.retentionDays);
            assertEquals("http://127.0.0.1:1/x", c.webhookUrl);
        }
        // By the time the game is closed the file has been rewritten, and the out-of-range value
        // is no longer in it.
        String written = Files.readString(dir.resolve("config/hindsight-server.properties"));
        assertTrue(written.contains("maxAreaSize=16"));
        assertTrue(written.startsWith("# Hindsight server settings"));
        assertFalse(written.contains("retentionDays=-3"));
    }

    @Test
    void remotePlayersAreToldSessionsAreRecordedAndLeavingIsRemembered(@TempDir Path dir) throws Exception {
        Game.settings(dir, "recordSessions=true\n");
        try (Game game = Game.dedicated(dir)) {
            assertTrue(game.log().contains("This server records sessions with Hindsight"));
        }
        String seen = Files.readString(dir.resolve("world/hindsight/last-seen.json"));
        // The id is Tester's offline-mode UUID, made from the bytes of "OfflinePlayer:Tester".
        assertTrue(seen.contains(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Tester".getBytes()).toString()));
        try (Game game = Game.start(dir)) {
            assertFalse(game.log().contains("This server records sessions"), "no notice in singleplayer");
        }
    }
}
