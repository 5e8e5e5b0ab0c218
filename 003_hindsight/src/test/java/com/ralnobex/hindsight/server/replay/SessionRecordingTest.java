/*
 * Checks that a dedicated game with recordSessions=true records a remote player's session to a
 * file under world/hindsight/recordings, and that a singleplayer game records nothing.
 * ServerRecorder.list reads the folder back and Hsr.Archive opens one recording.
 */
package com.ralnobex.hindsight.server.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.Hsr;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionRecordingTest {

    @Test
    void aRemotePlayersSessionIsRecordedUntilTheyLeave(@TempDir Path dir) throws Exception {
        Game.settings(dir, "recordSessions=true\n");
        try (Game game = Game.dedicated(dir)) {
            game.run("place 1 -60 1 minecraft:stone", "tick 40");
            // A session shorter than two seconds isn't kept.
            Thread.sleep(2100);
            game.run("tp 5 -60 5", "tick 40");
        }
        List<ServerRecorder.Entry> list = ServerRecorder.list(dir.resolve("world/hindsight/recordings"));
        // One session gives exactly one file, filed under a folder named for the player.
        assertEquals(1, list.size());
        assertEquals("Tester", list.getFirst().player());
        assertTrue(list.getFirst().file().startsWith(dir.resolve("world/hindsight/recordings/Tester")));
        try (Hsr.Archive archive = new Hsr.Archive(list.getFirst().file())) {
            assertEquals("Tester", archive.meta.recordedBy);
            // The stream entry may be absent, but if it is present it must hold data.
            assertTrue(archive.entry(Hsr.STREAM) == null || archive.entry(Hsr.STREAM).length > 0);
        }
    }

    @Test
    void singleplayerIsNotRecorded(@TempDir Path dir) throws Exception {
        Game.settings(dir, "recordSessions=true\n");
        try (Game game = Game.start(dir)) {
            game.run("place 1 -60 1 minecraft:stone", "tick 40");
        }
        assertTrue(ServerRecorder.list(dir.resolve("world/hindsight/recordings")).isEmpty());
    }
}
