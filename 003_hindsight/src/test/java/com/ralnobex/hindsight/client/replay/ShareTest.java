/*
 * Checks sharing files to a Discord webhook, with a local WebhookStub receiving the posts and
 * ClientConfig's static settings pointed at it. Files are written as zero-filled bytes of a chosen
 * size under the game folder. The share command names one, or none to take the newest export or
 * photo, and a photo's chat line carries a clickable [Share]. Each post, read as the stub recorded
 * it, shows the multipart body, caption and file name. The static settings are reset after each
 * test.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.WebhookStub;
import com.ralnobex.hindsight.client.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareTest {

    /** The settings these tests change (the client's settings are read once a run), put back after each. */
    @AfterEach
    void putBackTheSettings() {
        ClientConfig.webhookUrl = "";
        ClientConfig.webhookMaxMb = 10;
        ClientConfig.photoSize = PhotoMode.Size.UHD;
    }

    /**
     * Creates missing folders and fills the file with zero bytes, so only its name, place and size
     * matter.
     */
    private static Path write(Path dir, String file, int bytes) throws Exception {
        Path f = dir.resolve(file);
        Files.createDirectories(f.getParent());
        return Files.write(f, new byte[bytes]);
    }

    @Test
    void aFileIsSharedByCommandAndAPhotoByItsChatLinkAndAMissingFileIsRefused(@TempDir Path dir) throws Exception {
        try (WebhookStub hook = new WebhookStub(); Game game = Game.start(dir)) {
            ClientConfig.webhookUrl = hook.url();
            // The SCREEN size gives the 854x480 photo checked below.
            ClientConfig.photoSize = PhotoMode.Size.SCREEN;
            write(dir, "hindsight/exports/clip.mp4", 100);
            assertTrue(game.run("/hindsight-share hindsight/exports/gone.mp4").contains("[Tester chat] Nothing to share at hindsight/exports/gone.mp4."));
            assertTrue(game.run("/hindsight-share hindsight/exports/clip.mp4").contains("[Tester chat] Sharing clip.mp4 to Discord..."));
            // Waits until the first post has arrived and returns it.
            String post = hook.await(1);
            assertTrue(post.startsWith("multipart/form-data; boundary="), post);
            // The stub reads the post as Latin-1: the caption's UTF-8 middle dot is two characters.
            assertTrue(post.contains("\"content\":\"clip.mp4 \u00c2\u00b7 Hindsight by Example Studio\""), post);
            // The part's content type follows the extension, here video/mp4.
            assertTrue(post.contains("name=\"files[0]\"; filename=\"clip.mp4\"\r\nContent-Type: video/mp4"), post);
            // One more run lets the upload's completion reach the chat.
            game.run();
            assertTrue(game.log().contains("[Tester chat] clip.mp4 is on Discord."));
            // A photo of a timelapse, shared by clicking the link in its chat line.
            for (int x = 1; x <= 3; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
            Thread.sleep(600);
            game.run("key key.tghindsight.timelapse", "tick 20");
            game.run("click Start", "tick 2");
            String saved = game.run("click Photo", "click Take photo", "tick 10");
            assertTrue(saved.matches("(?s).*\\[Tester chat\\] Photo saved: hindsight/photos/timelapse_[-_0-9]+\\.png \\(854x480\\) \\[Share\\]\n.*"), saved);
            // Pulls the saved photo's name out of the chat line so the share messages and post can
            // be matched against it.
            String name = saved.replaceAll("(?s).*hindsight/photos/(timelapse_[-_0-9]+\\.png).*", "$1");
            game.run("click Exit", "key key.chat", "tick");
            assertTrue(game.run("click [Share]").contains("[Tester chat] Sharing " + name + " to Discord..."));
            post = hook.await(2);
            // The second post is the photo, and nothing else was sent.
            assertEquals(2, hook.posts.size());
            assertTrue(post.contains("\"title\":\"" + name + "\",\"color\":5793266,\"image\":{\"url\":\"attachment://" + name + "\"}"), post);
            // The file part begins with the PNG signature, so the image bytes themselves are
            // uploaded.
            assertTrue(post.contains("filename=\"" + name + "\"\r\nContent-Type: image/png\r\n\r\n\u0089PNG"), post);
        }
    }

    @Test
    void theNewestFileIsSharedUnderASafeNameAndPathsOutsideTheFolderOrFilesTooBigAreRefused(@TempDir Path dir) throws Exception {
        try (WebhookStub hook = new WebhookStub(); Game game = Game.start(dir)) {
            ClientConfig.webhookUrl = hook.url();
            ClientConfig.webhookMaxMb = 1;
            // Modified time set to 1 000 000 ms after the epoch, far older than the files written
            // next, so it is not the newest.
            Files.setLastModifiedTime(write(dir, "hindsight/photos/old.png", 10), FileTime.fromMillis(1_000_000));
            write(dir, "hindsight/exports/my clip (1).webm", 10);
            write(dir, "hindsight/exports/big.mp4", 1_100_000);
            write(dir, "config/secret.txt", 10);
            // The path climbs out of the hindsight folder to a file that does exist, yet it is
            // answered as if nothing were there.
            assertTrue(game.run("/hindsight-share hindsight/../config/secret.txt").contains("[Tester chat] Nothing to share at hindsight/../config/secret.txt."));
            // 1 100 000 bytes shows as 1.0 MB yet is refused, so the check is on the bytes and not
            // on the rounded figure.
            assertTrue(game.run("/hindsight-share hindsight/exports/big.mp4").contains("[Tester chat] big.mp4 is 1.0 MB, over the 1 MB sharing limit."));
            // Made old so that the newest file is the webm and not the refused one.
            Files.setLastModifiedTime(dir.resolve("hindsight/exports/big.mp4"), FileTime.fromMillis(1_000_000));
            // No file named: the newest of the exports and photos.
            game.run("/hindsight-share");
            String post = hook.await(1);
            // Only one post arrived: the refused shares never reached the webhook.
            assertEquals(1, hook.posts.size());
            assertTrue(post.contains("\"content\":\"my clip (1).webm \u00c2\u00b7 Hindsight by Example Studio\""), post);
            // The caption keeps the name as it is, while the uploaded file name has its spaces and
            // brackets turned into underscores.
            assertTrue(post.contains("filename=\"my_clip__1_.webm\"\r\nContent-Type: video/webm"), post);
        }
    }
}
