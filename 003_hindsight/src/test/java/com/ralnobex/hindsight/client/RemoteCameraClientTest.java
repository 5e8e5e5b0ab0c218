/*
 * Drives the remote camera from the client. The first test moves Tester to 3 -60 4 and sends the
 * camera to 300 -40 300. The panel must go from drawing to ready, the photo key must save a
 * camera_ file, and the timelapse key must open PhotoScreen. After Done, the back key must return
 * Tester to exactly where he stood and remove the panel. The second test runs only with the
 * camerademo property: it ticks until the demo writes its events file, then checks that file and
 * the demo's photo and two videos.
 */
package com.ralnobex.hindsight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.PhotoScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIfSystemProperty;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

class RemoteCameraClientTest {

    @Test
    @DisabledIfSystemProperty(named = "hindsight.camerademo", matches = "true")
    void outOnTheCameraThePanelShowsAndThePhotoAndBackKeysWork(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The tp fixes a known spot, so the back key's return can be checked to the exact
            // coordinate.
            game.run("tp 3 -60 4", "/hindsight camera at 300 -40 300");
            String hud = game.run("screen");
            assertTrue(hud.contains("[text] Remote camera") && hud.contains("[text] Drawing the area..."), hud);
            // Fifty more ticks let the area finish drawing before the panel is read again.
            hud = game.run("tick 50", "screen");
            assertTrue(hud.contains("[text] Ready") && hud.contains("[text] Come back"), hud);
            game.run("key key.tghindsight.photo", "tick 10");
            // PhotoMode.lastSaved is static and is read right after the key, so it points at the
            // photo this key press saved.
            Path photo = PhotoMode.lastSaved;
            assertEquals(dir.resolve("hindsight/photos"), photo.getParent());
            assertTrue(photo.getFileName().toString().startsWith("camera_") && Files.size(photo) > 0, photo.toString());
            // The open key opens the photo settings while the camera is out.
            game.run("key key.tghindsight.timelapse", "tick 2");
            assertInstanceOf(PhotoScreen.class, game.client().field_1755);
            game.run("click Done", "key key.tghindsight.camera_back", "tick 2");
            class_3222 tester = game.server().method_3760().method_14566("Tester");
            // The coordinates are doubles that print as 3.0 and so on, so the string match proves
            // Tester is back exactly where the tp put him.
            assertEquals("3.0 -60.0 4.0", tester.method_23317() + " " + tester.method_23318() + " " + tester.method_23321());
            assertFalse(game.run("screen").contains("[text] Remote camera"));
        }
    }

    /** Runs in its own JVM with -Dhindsight.camerademo=true (see the pom), as the start command does. */
    @Test
    @EnabledIfSystemProperty(named = "hindsight.camerademo", matches = "true")
    void theCameraDemoRunsToItsEnd(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            Path events = dir.resolve("screenshots/demo/events.txt");
            // At most 200 rounds of ten ticks. If the file never appears, readString throws and
            // the test fails there.
            for (int i = 0; i < 200 && !Files.exists(events); i++) game.now("tick 10");
            String said = Files.readString(events);
            // The demo must log both its arrival and its return, so a run that stopped halfway
            // fails.
            assertTrue(said.contains("arrived") && said.contains("home again"), said);
            assertTrue(Files.size(dir.resolve("screenshots/demo/photo.png")) > 0);
            assertTrue(Files.size(dir.resolve("screenshots/demo/a.mp4")) > 0);
            assertTrue(Files.size(dir.resolve("screenshots/demo/b.mp4")) > 0);
        }
    }
}
