package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.ReplayViewer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_6335;

/**
 * Thin wrappers around the Minecraft client calls the rest of the mod uses.
 */
public final class McClient {
    private McClient() {
    }

    /** The open screen, or null when the game is showing the world. */
    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** Open a screen, or pass null to go back to the world. */
    public static void setScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    /** A new marker entity in @p level. */
    public static class_6335 newMarker(class_1937 level) {
        return new class_6335(class_1299.field_33456, level);
    }

    /** Show feedback to the player; during a replay it is logged and shown on the overlay instead of chat. */
    public static void chat(class_2561 message) {
        class_310 mc = class_310.method_1551();
        // Without a player the message is dropped, even during a replay.
        if (mc.field_1724 == null) return;
        if (ReplayViewer.active()) {
            Hindsight.LOGGER.info("Replay: {}", message.getString());
            overlay(message);
        } else {
            mc.field_1724.method_7353(message, false);
        }
    }

    /** Show a message on the overlay above the hotbar. */
    public static void overlay(class_2561 message) {
        class_310.method_1551().field_1705.method_1758(message, false);
    }

    /** Whether the HUD is currently hidden. */
    public static boolean hudHidden() {
        return class_310.method_1551().field_1690.field_1842;
    }

    public static void setHudHidden(boolean hidden) {
        class_310.method_1551().field_1690.field_1842 = hidden;
    }

    /** Create a key binding in Hindsight's key category. */
    public static class_304 keyMapping(String name, int glfwKey) {
        // Every binding made here shares the tghindsight key category.
        return new class_304(name, glfwKey, "key.categories.tghindsight");
    }

    /** Open a folder in the system file browser, creating it first. */
    public static void openFolder(Path folder) {
        try {
            Files.createDirectories(folder);
            // The OS is picked by substring: "win" uses explorer, "mac" uses open, anything else
            // xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase();
            String path = folder.toAbsolutePath().toString();
            String[] cmd = os.contains("win") ? new String[]{"explorer", path}
                    : os.contains("mac") ? new String[]{"open", path} : new String[]{"xdg-open", path};
            // The browser is started without waiting; launch failures are logged, never thrown to
            // the caller.
            new ProcessBuilder(cmd).start();
        } catch (Exception e) {
            Hindsight.LOGGER.warn("Couldn't open {}", folder, e);
        }
    }
}
