/*
 * Starts the mod the NeoForge way and checks that its networking and permissions work there. One
 * test places three planks, presses the timelapse key and expects the setup screen to report those
 * three changes, with no Fabric client channels registered. The other test checks that the camera
 * permission node resolves true for an operator, false for an ordinary player, and false by
 * default for an unknown UUID.
 */
package com.ralnobex.hindsight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.server.CameraPermission;

import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.neoforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as NeoForge starts it (its own JVM: the mods start once a JVM). */
class NeoForgeStartTest {

    @Test
    void theTimelapseKeyReachesTheServerAndItsAnswerOpensTheSetupScreen(@TempDir Path dir) throws Exception {
        try (Game game = Game.neoforge(dir)) {
            for (int x = 1; x <= 3; x++) game.run("place " + x + " -60 3 minecraft:oak_planks");
            // The same pause the timelapse client tests make after building and before pressing
            // the key.
            Thread.sleep(600);
            // The key sends CDetect through the registrar's server handler; SArea comes back to the client's.
            game.run("key key.tghindsight.timelapse", "tick 20");
            assertInstanceOf(SetupScreen.class, game.client().field_1755);
            // Fabric's client channel set stays empty only if nothing went through the Fabric
            // client entrypoint.
            assertTrue(net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.channels().isEmpty(), "no Fabric entrypoint ran");
            assertTrue(game.run("screen").contains("[text] 3 changes"));
            assertTrue(game.run("/hindsight stats").contains("[Tester chat] Hindsight history"));
        }
    }

    @Test
    void theCameraNodeIsGatheredAndGrantsOperatorsOnly(@TempDir Path dir) throws Exception {
        try (Game game = Game.neoforge(dir)) {
            // Al joins with op and Bo without it, giving one operator and one ordinary player to
            // compare.
            game.run("join Bo", "join Al op");
            assertTrue(PermissionAPI.getPermission(game.server().method_3760().method_14566("Al"), CameraPermission.NODE));
            assertFalse(PermissionAPI.getPermission(game.server().method_3760().method_14566("Bo"), CameraPermission.NODE));
            // A null player with a random UUID asks for the node's default for someone who is not
            // on the server.
            assertFalse(CameraPermission.NODE.getDefaultResolutionValue(null, UUID.randomUUID()), "an offline player never has it");
        }
    }
}
