/*
 * Plays marker and clip scenarios in a started game and checks what the session recorder holds or
 * what lands in its folder. The marker test drives the marker key and scripted game events, then
 * compares the recorder's marker names in order. The clip test presses the clip key twice and
 * stages a death, waits on the game log for the saved-clip lines, then opens the named clip
 * archive. await is the shared poll: it ticks until the log shows a text and fails with the whole
 * log.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkersAndClipsTest {

    /** Runs ticks until the log holds the text, for a few seconds at most. */
    static String await(Game game, String text) throws InterruptedException {
        // At most 50 ticks; the assert after the loop reports the full log if the text never came.
        for (int i = 0; i < 50 && !game.log().contains(text); i++) game.run("tick");
        assertTrue(game.log().contains(text), game.log());
        return game.log();
    }

    @Test
    void theMarkerKeyAndTheGamesEventsMarkTheRecording(@TempDir Path dir) throws Exception {
        String words = ClientConfig.highlightWords;
        boolean clips = ClientConfig.autoClips;
        ClientConfig.highlightWords = "diamonds";
        ClientConfig.autoClips = false;
        try (Game game = Game.start(dir)) {
            game.run("join Alex", "key key.tghindsight.marker");
            game.run("explode 3 -60 3", "kill Alex", "as Alex kill Tester", "advancement Stone Age",
                    "boss Wither", "boss Wither 0.02", "boss Wither gone",
                    // A boss that goes out of range at full health was not beaten.
                    "boss Ghast", "boss Ghast gone", "chat found diamonds here");
            // The marker key adds an unnamed marker, listed first as null. The Wither leaving
            // after its health dropped to 0.02 counts as beaten; the Ghast leaving at full health
            // gives only its Boss marker.
            assertEquals(java.util.Arrays.asList(null, "Explosion", "Killed Alex", "You died", "Tester got Stone Age",
                    "Boss: Wither", "Beat Wither", "Boss: Ghast", "Chat: \"found diamonds here\""),
                    SessionRecorder.active().markersNow().stream().map(Markers.Marker::name).toList());
        } finally {
            ClientConfig.highlightWords = words;
            ClientConfig.autoClips = clips;
        }
    }

    @Test
    void theClipKeyAndADeathSaveClips(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            String session = SessionRecorder.active().dir().getFileName().toString();
            // A second press while the first clip is written is turned away.
            String pressed = game.run("key key.tghindsight.clip", "key key.tghindsight.clip");
            assertTrue(pressed.contains("[Tester chat] Saving the last 120 seconds as a clip..."), pressed);
            assertTrue(pressed.contains("[Tester chat] A clip is already being saved."), pressed);
            await(game, "[Tester chat] Clip saved: " + session + " clip ");
            // Dying starts a clip that is cut a few seconds later, so it shows what followed.
            game.run("join Alex", "as Alex kill Tester");
            // The real-time sleep lets the few seconds after the death pass before waiting on the
            // log.
            Thread.sleep(4_100);
            String log = await(game, "[Tester chat] Clip saved for \"You died\": " + session + " clip ");
            // The name is searched for after the You died text, so the earlier clip from the key
            // is skipped.
            String name = log.substring(log.indexOf(session + " clip ", log.indexOf("You died\": ")));
            // The name is cut off right after .hsr, whose four characters are kept.
            Path clip = SessionRecorder.folder().resolve(name.substring(0, name.indexOf(".hsr") + 4));
            assertTrue(clip.getFileName().toString().matches(".* clip \\d\\d-\\d\\d-\\d\\d \\(You died\\)\\.hsr"), name);
            try (Hsr.Archive a = new Hsr.Archive(clip)) {
                assertTrue(a.meta.duration > 0);
            }
            // Two clips in the folder, from the key and from the death; the refused second press
            // made none.
            assertEquals(2, Files.list(SessionRecorder.folder()).filter(p -> p.toString().contains(" clip ")).count());
        }
    }
}
