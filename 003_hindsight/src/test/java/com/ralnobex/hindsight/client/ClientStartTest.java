/*
 * Starts the client game with the mod and checks what the client start set up. There must be a
 * receiver channel for every payload in Net.TO_CLIENT and all ten key bindings by name; the
 * recorder or the client command must answer; and a block placed on the server must show in the
 * client world. The second test writes a client properties file with odd values. It checks how
 * ClientConfig.load reads them and what save writes back, and that a file that cannot be parsed is
 * left byte for byte as written.
 */
package com.ralnobex.hindsight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.net.Net;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {

    @Test
    void clientStartRegistersReceiversKeysTicksAndCommands(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            for (Net.ToClient<?> t : Net.TO_CLIENT) {
                // Each payload's type must be among the registered client channels; the type's
                // text names any that is missing.
                assertTrue(ClientPlayNetworking.channels().contains(t.type().comp_2242()), t.type().toString());
            }
            for (String key : new String[] {"key.tghindsight.timelapse", "key.tghindsight.map", "key.tghindsight.replay.pause",
                    "key.tghindsight.replay.slower", "key.tghindsight.replay.faster", "key.tghindsight.replay.back",
                    "key.tghindsight.replay.forward", "key.tghindsight.marker", "key.tghindsight.photo", "key.tghindsight.clip"}) {
                // Each key is looked up by the text method_1431 returns, and the key itself is the
                // failure message.
                assertTrue(KeyBindingHelper.registered().stream().anyMatch(k -> k.method_1431().equals(key)), key);
            }
            // The client tick started the session recorder, and the client command answers.
            assertTrue(Files.isDirectory(dir.resolve("hindsight/replays")) || game.log().contains("[Tester chat]"));
            assertTrue(game.run("/hindsight-share").contains("[Tester chat]"));
            // Chunks arrived, so the client world shows the server's blocks.
            game.run("place 2 -60 2 minecraft:stone");
            assertTrue(game.shown(2, -60, 2).equals("minecraft:stone"));
        }
    }

    @Test
    void clientSettingsAreReadWithTheirDefaultsAndRewritten(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            // The file is written after the start and load is called by hand, so the values come
            // from this file. Here 15 is read as 15, no as false, gif as GIF, and the unknown huge
            // falls back to WINDOW.
            Files.writeString(dir.resolve("config/hindsight-client.properties"),
                    "lengthSeconds=15\nacceptShared=no\nexportFormat=gif\nexportSize=huge\n");
            ClientConfig.load();
            assertEquals(15, ClientConfig.lengthSeconds);
            assertFalse(ClientConfig.acceptShared, "anything but true turns a switch off");
            assertEquals(com.ralnobex.hindsight.client.replay.ExportSettings.Format.GIF, ClientConfig.exportFormat);
            assertEquals(com.ralnobex.hindsight.client.replay.ExportSettings.Size.WINDOW, ClientConfig.exportSize, "an unknown size falls back");
            ClientConfig.save();
            // Saving writes the fallback back, so huge becomes window in the file.
            assertTrue(Files.readString(dir.resolve("config/hindsight-client.properties")).contains("exportSize=window"));
            // A file that can't be read (a lone backslash before a u) is left as the user wrote it.
            String windowsPath = "ffmpeg=C:\\users\\me\\ffmpeg.exe\n";
            Files.writeString(dir.resolve("config/hindsight-client.properties"), windowsPath);
            ClientConfig.load();
            // load must neither rewrite nor empty a file it could not parse.
            assertEquals(windowsPath, Files.readString(dir.resolve("config/hindsight-client.properties")));
            // ClientConfig's fields are static and outlive this test in the same JVM, so the
            // values changed above are put back here.
            ClientConfig.lengthSeconds = 60;
            ClientConfig.acceptShared = true;
            ClientConfig.exportFormat = com.ralnobex.hindsight.client.replay.ExportSettings.Format.MP4;
        }
    }
}
