package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;

/**
 * The client's half of Remote Camera: the state from {@link Payloads.SCamera}, the
 * "back to your body" key, and the reminder overlay.
 */
public final class RemoteCameraClient {

    /**
     * 0 means back in the body and 2 the live camera; any other non-zero value is out but not yet
     * live, which the card shows as loading.
     */
    private static int state;
    /** The max distance from the last SCamera, drawn in the limit line. */
    private static int maxDistance;

    /** Chunk radius around the player that must be loaded before the camera counts as ready. */
    private static final int READY_RADIUS = 4;
    /** Consecutive ticks the area must be continuously drawn for, so a one-tick report of
     *  readiness mid-load is not believed. */
    private static final int READY_TICKS = 10;
    /** Ticks with the near ring loaded after which the renderer's own verdict is no longer
     *  required. */
    private static final int NEAR_DRAW_TICKS = 40;

    private static int readyTicks;
    /** Consecutive ticks with the ring loaded. */
    private static int nearTicks;

    private static int hintTicks;

    private RemoteCameraClient() {}

    /** Updates the state from the server. */
    public static void onState(Payloads.SCamera c) {
        // The key hint shows on entering the live camera, not while it stays live.
        if (c.state() == 2 && state != 2) hintTicks = 300;
        // A disabled or ended camera drops the gate; an enable must pass the area check anew.
        if (c.state() != 2) { nearTicks = 0; readyTicks = 0; }
        // Assigned only after the checks above, which compare against the previous state.
        state = c.state();
        maxDistance = c.maxDistance();
    }

    public static boolean active() { return state == 2; }
    public static boolean out() { return state != 0; }

    /** The camera's area has been drawn for READY_TICKS consecutive ticks. */
    public static boolean areaReady() { return active() && readyTicks >= READY_TICKS; }

    /** "Back to your body"; only acts while out. */
    private static KeyMapping backKey;

    public static KeyMapping backKey() {
        if (backKey == null) {
            backKey = McClient.keyMapping("key.tghindsight.camera_back", 42);
        }
        return backKey;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Out of a world, out of the camera.
        if (mc.player == null || mc.level == null) {
            state = 0;
            nearTicks = 0;
            readyTicks = 0;
            // Presses are consumed too, so none is left over for the next world.
            while (backKey().consumeClick()) { }
            return;
        }
        // The hint set on entering is 300 ticks, fifteen seconds at 20 ticks a second.
        if (hintTicks > 0) hintTicks--;

        // Ten ticks is half a second.
        if (active()) {
            // One tick with a missing chunk resets nearTicks to 0, which makes drawn false and
            // resets readyTicks too.
            nearTicks = nearChunksArrived(mc) ? nearTicks + 1 : 0;
            // The renderer's own verdict when it delivers one; otherwise accepted once the near
            // ring has been loaded for NEAR_DRAW_TICKS.
            boolean drawn = nearTicks > 0
                    && (mc.levelRenderer.hasRenderedAllSections()
                            || nearTicks >= NEAR_DRAW_TICKS);
            // Example: if the renderer never reports all sections drawn, drawn first holds at
            // nearTicks 40 and readyTicks reaches 10 nine ticks later, 49 ticks after the ring
            // loaded.
            readyTicks = drawn ? readyTicks + 1 : 0;
        }

        while (backKey().consumeClick()) {
            // Never over a screen or during a capture.
            if (out() && McClient.screen() == null && !PhotoMode.capturing())
                mc.player.connection.sendCommand("hindsight camera back");
        }
    }

    /** Whether every chunk within READY_RADIUS (capped by the render distance) of the player is
     *  loaded. */
    private static boolean nearChunksArrived(Minecraft mc) {
        // With the default radius 4 this checks 9×9 = 81 chunks; a render distance of 2 shrinks it
        // to 5×5 = 25.
        int r = Math.min(READY_RADIUS, mc.options.getEffectiveRenderDistance());
        // Block x -1 lies in chunk -1 and block 16 in chunk 1.
        int cx = SectionPos.blockToSectionCoord(mc.player.getBlockX());
        int cz = SectionPos.blockToSectionCoord(mc.player.getBlockZ());
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (!mc.level.getChunkSource().hasChunk(cx + dx, cz + dz)) return false;
        return true;
    }

    // ────────────────────────────────── the panel ────────────────────────────────

    /** Draws the camera card: title, status, and the bindings drawn as keycaps. */
    public static void draw(Gfx g) {
        // Hidden while a photo is captured, so the card never appears in the picture.
        if (!out() || PhotoMode.capturing() || McClient.screen() != null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        var keys = ReplayHud.keys();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        boolean ready = areaReady();
        String status = Component.translatable(
                !active() ? "hindsight.camera.hud.loading"
                        : ready ? "hindsight.camera.hud.ready" : "hindsight.camera.hud.drawing")
                .getString();
        // Key hints and the limit line show while the entry hint lasts or the area is not ready.
        boolean showKeys = hintTicks > 0 || !ready;
        // A maxDistance of 0 or less shows no limit line.
        String limit = maxDistance > 0 && showKeys
                ? Component.translatable("hindsight.camera.hud.limit", maxDistance).getString() : null;
        // The photo key is taken from ReplayHud.keys() at index 6, so that array needs at least
        // seven entries.
        String[][] keyRows = new String[][] {
                {keys[6].getTranslatedKeyMessage().getString(),
                        Component.translatable("hindsight.camera.hud.key_photo").getString()},
                {HindsightClient.openKey().getTranslatedKeyMessage().getString(),
                        Component.translatable("hindsight.camera.hud.key_settings").getString()},
                {backKey().getTranslatedKeyMessage().getString(),
                        Component.translatable("hindsight.camera.hud.key_back").getString()}
        };
        Panel.draw(g, font, screenWidth, Component.translatable("hindsight.camera.hud.title").getString(),
                status, ready ? 0xFF7CE07C : 0xFFFFD27A, ready, showKeys ? keyRows : new String[0][], limit);
    }

    /** The drawn card. Every size and position is decided in {@link #layout} with no draw call;
     *  {@link #draw} is a thin renderer over the same layout. */
    static final class Panel {
        static final int X = 4, Y = 4, PAD = 5, LINE = 9, KEY_H = 13, KEY_PAD = 4, KEY_GAP = 4,
                ITEM_GAP = 10, ROW_GAP = 4, DOT = 5, TITLE_X = 9;

        record Item(String key, int keyW, String label, int width) {}

        record Layout(String title, String status, List<List<Item>> rows, String limit,
                      int inner, int width, int height) {}

        static Layout layout(Font font, int screenWidth, String title, String status,
                             String[][] keys, String limit) {
            // The floor of 40 holds even on very narrow screens, so the card can then run past the
            // edge. At a scaled width of 320, maxInner is 320 - 8 - 10 = 302.
            int maxInner = Math.max(40, screenWidth - X * 2 - PAD * 2);
            int room = maxInner - TITLE_X;
            String t = fit(font, title, room);
            // The 6 px gap between title and status must match the offset used in draw.
            int statusRoom = room - font.width(t) - 6;
            // Too narrow to hold even "...", so the status is dropped entirely.
            String st = statusRoom >= font.width("...") ? fit(font, status, statusRoom) : "";
            int widest = TITLE_X + font.width(t) + (st.isEmpty() ? 0 : 6 + font.width(st));
            List<List<Item>> rows = new ArrayList<>();
            List<Item> row = new ArrayList<>();
            int rowWidth = 0;
            for (String[] k : keys) {
                String key = fit(font, k[0], maxInner - KEY_PAD * 2);
                int keyW = Math.max(KEY_H, font.width(key) + KEY_PAD * 2);
                String label = fit(font, k[1], Math.max(0, maxInner - keyW - KEY_GAP));
                int w = keyW + (label.isEmpty() ? 0 : KEY_GAP + font.width(label));
                int needed = row.isEmpty() ? w : rowWidth + ITEM_GAP + w;
                // The first item of a row never wraps, so an item wider than maxInner still gets a
                // row of its own.
                if (!row.isEmpty() && needed > maxInner) {
                    rows.add(row); row = new ArrayList<>(); needed = w;
                }
                row.add(new Item(key, keyW, label, w));
                rowWidth = needed;
                widest = Math.max(widest, rowWidth);
            }
            if (!row.isEmpty()) rows.add(row);
            String lim = limit == null ? null : fit(font, limit, maxInner);
            if (lim != null) widest = Math.max(widest, font.width(lim));
            int inner = Math.min(widest, maxInner);
            // draw adds 4 before each row and 4 before the limit line; these must stay equal to
            // ROW_GAP and the +4 here. Three rows plus a limit give 5 + 9 + 3·17 + 13 + 5 = 83.
            int height = PAD + LINE + rows.size() * (KEY_H + ROW_GAP)
                    + (lim != null ? LINE + 4 : 0) + PAD;
            return new Layout(t, st, rows, lim, inner, PAD * 2 + inner, height);
        }

        static void draw(Gfx g, Font font, int screenWidth, String title, String status,
                         int statusColour, boolean live, String[][] keys, String limit) {
            Layout l = layout(font, screenWidth, title, status, keys, limit);
            int x2 = X + l.width(), y2 = Y + l.height();
            g.fill(X, Y, x2, y2, 0xB0101010);
            g.fill(X, Y, x2, Y + 1, 0x30FFFFFF);
            g.fill(X, y2 - 1, x2, y2, 0x30FFFFFF);
            g.fill(X, Y + 1, X + 1, y2 - 1, 0x30FFFFFF);
            g.fill(x2 - 1, Y + 1, x2, y2 - 1, 0x30FFFFFF);

            int cx = X + PAD, cy = Y + PAD;
            // When live, the red dot blinks 600 ms on and 600 ms off; otherwise it stays a steady
            // grey.
            boolean on = !live || System.currentTimeMillis() / 600 % 2 == 0;
            if (on) g.fill(cx, cy + 2, cx + DOT, cy + 2 + DOT, live ? 0xFFFF4040 : 0xFF909090);
            g.text(font, l.title(), cx + TITLE_X, cy + 1, 0xFFFFFFFF);
            if (!l.status().isEmpty())
                g.text(font, l.status(), cx + TITLE_X + font.width(l.title()) + 6, cy + 1, statusColour);

            int y = cy + LINE;
            for (List<Item> r : l.rows()) {
                y += 4; // the row gap puts the keycaps off the text above
                int x = cx;
                for (Item item : r) {
                    keycap(g, font, item.key(), x, y, item.keyW());
                    if (!item.label().isEmpty())
                        g.text(font, item.label(), x + item.keyW() + KEY_GAP, y + 3, 0xFFD0D0D0);
                    x += item.width() + ITEM_GAP;
                }
                y += KEY_H;
            }
            if (l.limit() != null) g.text(font, l.limit(), cx, y + 4, 0xFF909090);
        }

        /** Draws a keycap with the key's name centred on it. */
        static void keycap(Gfx g, Font font, String key, int x, int y, int w) {
            final int h = KEY_H;
            g.fill(x, y, x + w, y + h, 0xFF000000);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF5C5C5C);
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF9A9A9A);
            g.fill(x + 1, y + 2, x + 2, y + h - 2, 0xFF7A7A7A);
            g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, 0xFF3A3A3A);
            // With KEY_H 13 and LINE 9, the text sits at y + 3, the same offset as the labels
            // beside it.
            g.centered(font, key, x + w / 2, y + (h - LINE) / 2 + 1, 0xFFFFFFFF);
        }

        /** Truncates text with "..." to fit the given width; empty when nothing fits. */
        static String fit(Font font, String text, int width) {
            if (width <= 0) return "";
            // The result is never wider than width: either the text as it is, or a cut plus "..."
            // that fits, or empty.
            if (font.width(text) <= width) return text;
            int dots = font.width("...");
            if (width <= dots) return "";
            return font.plainSubstrByWidth(text, width - dots).stripTrailing() + "...";
        }
    }
}
