package com.ralnobex.hindsight;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.client.ui.SetupScreen;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as NeoForge starts it (its own JVM: the mods start once a JVM). */
class NeoForgeStartTest {

    @Test
    void theTimelapseKeyReachesTheServerAndItsAnswerOpensTheSetupScreen(@TempDir Path dir) throws Exception {
        try (Game game = Game.neoforge(dir)) {
            for (int x = 1; x <= 3; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
            Thread.sleep(600);
            // The key sends CDetect through the registrar's server handler; SArea comes back to the client's.
            game.run("key key.tghindsight.timelapse", "tick 20");
            assertInstanceOf(SetupScreen.class, game.client().field_1755);
            assertTrue(net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.channels().isEmpty(), "no Fabric entrypoint ran");
            assertTrue(game.run("screen").contains("[text] 3 changes"));
            assertTrue(game.run("/hindsight stats").contains("[Tester chat] Hindsight history"));
        }
    }
}
