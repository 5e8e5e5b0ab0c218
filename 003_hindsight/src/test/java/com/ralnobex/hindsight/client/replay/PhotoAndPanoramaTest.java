/*
 * Checks still photos and 360-degree exports of a watched replay. The photo key and the editor's
 * photo screen write PNGs of the chosen size and subject; a 360 MP4 carries the spherical
 * projection tag; PNG frame exports keep the sky transparent or key it to green. The last test
 * drives Equirect directly with six tiny faces, each pixel marked with its face's index, and reads
 * which face each output pixel came from. The tests change static ClientConfig settings, which are
 * all put back after each test.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.client.ClientConfig;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoAndPanoramaTest {

    private static final int SKY = 0xFF78A7FF;

    /** Tester's session is recorded, then watched from the replay list. */
    private static String watch(Game game) throws Exception {
        // The recording's file name without .hsr is the entry clicked in the list.
        String name = ReplayWatchTest.record(game).getFileName().toString().replace(".hsr", "");
        game.run("click Replays", "click " + name, "click Watch", "tick 10");
        return name;
    }

    private static List<Path> files(Path dir, String glob) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // The glob is matched against the bare file name, and sorting by path keeps the order
            // repeatable for getFirst and getLast.
            return s.filter(p -> p.getFileSystem().getPathMatcher("glob:" + glob).matches(p.getFileName())).sorted().toList();
        }
    }

    /** The newest folder of PNG frames. */
    private static Path frames(Path exports) throws Exception {
        // Folders are sorted by name, so the last one is the newest only while names sort in time
        // order.
        return files(exports, "*").stream().filter(Files::isDirectory).toList().getLast();
    }

    /** The settings these tests change (the client's settings are read once a run), put back after each. */
    @AfterEach
    void putBackTheSettings() {
        ClientConfig.photoSize = PhotoMode.Size.UHD;
        ClientConfig.photoSubject = PhotoMode.Subject.EVERYTHING;
        ClientConfig.exportSize = ExportSettings.Size.WINDOW;
        ClientConfig.exportFps = 60;
        ClientConfig.exportSound = true;
        ClientConfig.exportFormat = ExportSettings.Format.MP4;
        ClientConfig.exportProjection = ExportSettings.Projection.NORMAL;
        ClientConfig.exportBackground = ExportSettings.Background.NORMAL;
    }

    @Test
    void thePhotoKeyAndThePhotoScreenWriteAPngOfTheSizeAndSubjectPicked(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The screen size, set before watching, gives a photo at the window's 854 by 480.
            ClientConfig.photoSize = PhotoMode.Size.SCREEN;
            String name = watch(game);
            assertTrue(game.run("key key.tghindsight.photo", "tick 10", "screen").contains("[text] Photo saved: hindsight/photos/" + name + "_"));
            Path photos = dir.resolve("hindsight/photos");
            // The photo's name is the replay name, an underscore and a stamp of when it was taken.
            List<Path> taken = files(photos, name + "_????-??-??_??-??-??.png");
            assertEquals(1, taken.size());
            BufferedImage sky = ImageIO.read(taken.getFirst().toFile());
            assertArrayEquals(new int[]{854, 480}, new int[]{sky.getWidth(), sky.getHeight()});
            assertEquals(SKY, sky.getRGB(400, 200), "everything is in frame, the sky opaque");
            // The first photo is deleted so the next one is the only PNG in the folder.
            Files.delete(taken.getFirst());
            // From the editor's photo screen: Full HD, without the sky.
            game.run("key key.tghindsight.timelapse", "tick", "click Photo", "click Size", "click Subject");
            assertTrue(game.run("screen").contains("[widget] class_4185 \"Subject: No sky (transparent)\""));
            game.run("click Take photo", "tick 10");
            BufferedImage clear = ImageIO.read(files(photos, "*.png").getFirst().toFile());
            assertArrayEquals(new int[]{1920, 1080}, new int[]{clear.getWidth(), clear.getHeight()});
            // Shifting the ARGB value right by 24 leaves the alpha, which is 0 for a transparent
            // pixel.
            assertEquals(0, clear.getRGB(900, 500) >>> 24, "the sky is left transparent");
            // The chosen subject is saved to the client's properties file as no_sky.
            assertTrue(Files.readString(dir.resolve("config/hindsight-client.properties")).contains("photoSubject=no_sky"));
            // Only the player in view, with no player in view: refused, and no photo.
            game.run("click Photo", "click Subject", "click Take photo", "tick");
            assertTrue(game.client().field_1773.lastFrame.texts().stream().anyMatch(t -> t.text().equals("Look at a player first.")));
            // Still one PNG: the refused shot wrote nothing.
            assertEquals(1, files(photos, "*.png").size());
        }
    }

    /** Runs the game until the export has ended. */
    private static void exported(Game game) throws Exception {
        // 120 ticks first, then up to 60 more runs of 10 ticks while the export is still active.
        game.run("tick 120");
        for (int i = 0; i < 60 && VideoExporter.active(); i++) game.run("tick 10");
    }

    @Test
    void a360ExportIsMarkedSphericalAndItsSkyIsKeyedOutTransparentOrGreen(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ClientConfig.exportSize = ExportSettings.Size.SMALL;
            ClientConfig.exportFps = 24;
            ClientConfig.exportSound = false;
            watch(game);
            Path exports = dir.resolve("hindsight/exports");
            // 360 degrees, as an MP4 with the normal sky.
            game.run("key key.tghindsight.replay.back", "tick", "key key.tghindsight.timelapse", "tick",
                    "click Export settings", "click Projection", "click Export");
            exported(game);
            Path mp4 = files(exports, "*.mp4").getFirst();
            // Read as ISO-8859-1, every byte maps to one character, so the spherical XML tag can
            // be found as text.
            String bytes = new String(Files.readAllBytes(mp4), StandardCharsets.ISO_8859_1);
            assertTrue(bytes.contains("<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"), "the spherical tag");
            // A see-through MP4 is a mistake the settings screen warns of.
            game.run("key key.tghindsight.replay.back", "tick", "key key.tghindsight.timelapse", "tick",
                    "click Export settings", "click Background");
            // Choosing the transparent background while MP4 is the format shows this warning.
            assertTrue(game.run("screen").contains("[text] MP4 can't be see-through: pick WebM or PNG to keep the background clear."));
            // PNG frames keep the sky transparent; on green it is keyed to pure green.
            game.run("click Format", "click Format", "click Export");
            exported(game);
            BufferedImage clear = ImageIO.read(frames(exports).resolve("frame_000000.png").toFile());
            // A small 360 export is 480 by 240, twice as wide as tall, and its centre pixel at
            // 240,120 is sky.
            assertArrayEquals(new int[]{480, 240}, new int[]{clear.getWidth(), clear.getHeight()});
            assertEquals(0, clear.getRGB(240, 120) >>> 24);
            game.run("key key.tghindsight.replay.back", "tick", "key key.tghindsight.timelapse", "tick",
                    "click Export settings", "click Background", "click Export");
            // Here a second Background click has moved on to green.
            exported(game);
            BufferedImage green = ImageIO.read(frames(exports).resolve("frame_000000.png").toFile());
            // Opaque, pure green.
            assertEquals(0xFF00FF00, green.getRGB(240, 120));
        }
    }

    @Test
    void theEquirectangularFrameLooksFrontInTheMiddleBackAtTheEdgesAndUpAndDownAtTopAndBottom() {
        // Six 8×8 faces of four bytes a pixel, each pixel's first byte set to its face's index, so
        // an output pixel's first byte names its source face.
        int s = 8;
        byte[][] faces = new byte[6][];
        for (int k = 0; k < 6; k++) {
            faces[k] = new byte[s * s * 4];
            for (int i = 0; i < s * s; i++) faces[k][i * 4] = (byte) k;
        }
        // A 40×20 output from faces of side 8.
        byte[] out = new Equirect(40, 20, s).stitch(faces);
        // Each entry is x, y and the expected face: the centre shows face 0, x 30 face 1, both
        // edges face 2, x 10 face 3, the top row face 4 and the bottom row face 5.
        int[][] expect = {{20, 10, 0}, {30, 10, 1}, {0, 10, 2}, {39, 10, 2}, {10, 10, 3}, {20, 0, 4}, {5, 0, 4}, {20, 19, 5}};
        // The pixel at x, y starts at byte (y × 40 + x) × 4; for 30,10 that is (400 + 30) × 4 =
        // 1720.
        for (int[] e : expect) assertEquals(e[2], out[(e[1] * 40 + e[0]) * 4], "pixel " + e[0] + "," + e[1]);
    }
}
