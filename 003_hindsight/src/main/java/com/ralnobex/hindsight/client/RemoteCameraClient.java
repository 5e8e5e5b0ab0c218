package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4076;

/**
 * Client half of the remote camera: tracks the state the server sends, reports when the area around the camera is ready to
 * photograph, draws the HUD panel and sends the command to come back. State arrives from {@link Payloads.SCamera}.
 */
public final class RemoteCameraClient {
    /**
     * Only static state and helpers; the class is never instantiated.
     */
    private RemoteCameraClient() {}

    // Chunk radius around the player that must be loaded before the area counts as ready (clamped to the view distance).
    private static final int READY_RADIUS = 4;

    /** Ticks the area must stay drawn before a photo may be taken. */
    private static final int READY_TICKS = 10;

    /**
     * Ticks with the near chunks loaded after which they count as drawn even if the renderer has not reported it, so a photo
     * can never wait on it forever.
     */
    private static final int NEAR_DRAW_TICKS = 40;

    // Camera state from the server: 0 = in the body, 2 = out and active; other values show as loading.
    private static int state = 0;
    /**
     * Distance limit sent by the server; the HUD shows the limit line only when this is above
     * zero.
     */
    private static int maxDistance;

    /** Consecutive ticks the near area has counted as drawn. */
    private static int readyTicks;
    /** Consecutive ticks with every near chunk loaded. */
    private static int nearTicks;

    /** Ticks left to show the key hints after entering camera mode. */
    private static int hintTicks;

    private static class_304 backKey;

    // ---- state in ------------------------------------------------------------------------------

    public static class_304 backKey() {
        // Created on first use; every caller goes through this accessor, so the field is never
        // read while still null.
        if (backKey == null) {
            // 259 = Backspace
            backKey = McClient.keyMapping("key.tghindsight.camera_back", 259);
        }
        return backKey;
    }

    /**
     * The hint timer restarts only on the change into state 2, so repeated state-2 packets do not
     * keep the hints up.
     */
    public static void onState(Payloads.SCamera c) {
        if (c.state() == 2 && state != 2) {
            hintTicks = 300; // 15s
        }
        if (c.state() != 2) {
            // A stale count would make the next pull-back report "ready" too early.
            nearTicks = 0;
            readyTicks = 0;
        }
        state = c.state();
        maxDistance = c.maxDistance();
    }

    /** Any state but in the body, including while still loading. */
    public static boolean out() {
        return state != 0;
    }

    public static boolean active() {
        return state == 2;
    }

    /** True once the area near the camera has been drawn for long enough to shoot. */
    public static boolean areaReady() {
        return active() && readyTicks >= READY_TICKS;
    }

    // ---- driving -------------------------------------------------------------------------------

    public static void tick() {
        // Both counters measure consecutive ticks, and one missing chunk resets them. If the
        // renderer never reports, nearTicks reaches 40 on the 40th loaded tick and readyTicks
        // reaches 10 nine ticks later, so the area is ready after 49 ticks. If the renderer
        // reports at once, it is ready after 10.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            // Not in a world: reset and drop any stale presses.
            state = 0;
            nearTicks = 0;
            readyTicks = 0;
            while (backKey().method_1436()) {}
            return;
        }
        if (hintTicks > 0) {
            hintTicks--;
        }
        if (active()) {
            nearTicks = nearChunksArrived(mc) ? nearTicks + 1 : 0;
            // Loaded is not enough: also wait for the renderer to report its chunks built, or for
            // NEAR_DRAW_TICKS as a fallback.
            boolean drawn = nearTicks > 0 && (mc.field_1769.method_3281() || nearTicks >= NEAR_DRAW_TICKS);
            readyTicks = drawn ? readyTicks + 1 : 0;
        }
        // The key means "come home", but not during a photo or while a screen is open.
        while (backKey().method_1436()) {
            // Every queued press is drained even when nothing is sent, so presses made during a
            // photo or under a screen do not fire later.
            if (out() && McClient.screen() == null && !PhotoMode.capturing()) {
                mc.field_1724.field_3944.method_45730("hindsight camera back");
            }
        }
    }

    /** True once every chunk within {@link #READY_RADIUS} (clamped to the view distance) around the player is loaded. */
    private static boolean nearChunksArrived(class_310 mc) {
        // With the default radius the check covers a 9x9 square of chunks centred on the player's
        // chunk. A view distance of 2 shrinks it to 5x5. It stops at the first chunk that is not
        // loaded.
        int r = Math.min(READY_RADIUS, mc.field_1690.method_38521());
        int cx = class_4076.method_18675(mc.field_1724.method_31477());
        int cz = class_4076.method_18675(mc.field_1724.method_31479());
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!mc.field_1687.method_2935().method_12123(cx + dx, cz + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- HUD -----------------------------------------------------------------------------------

    public static void draw(Gfx g) {
        // Hidden while capturing, so the panel never ends up in a photo.
        if (!out() || PhotoMode.capturing() || McClient.screen() != null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int sw = mc.method_22683().method_4486();
        boolean ready = areaReady();

        String title = class_2561.method_43471("hindsight.camera.hud.title").getString();
        String status = class_2561.method_43471(
                        !active()
                                ? "hindsight.camera.hud.loading"
                                : ready ? "hindsight.camera.hud.ready" : "hindsight.camera.hud.drawing")
                .getString();
        // Green when ready, amber while loading or drawing.
        int colour = ready ? 0xFF7CE07C : 0xFFFFD27A;
        // The limit and the key hints only matter on entry and while waiting: once the photo is
        // shootable they are background noise.
        boolean showKeys = hintTicks > 0 || !ready;
        String limit = maxDistance > 0 && showKeys
                ? class_2561.method_43469("hindsight.camera.hud.limit", maxDistance)
                        .getString()
                : null;
        // With no key rows and no limit, the panel shrinks to the title line.
        String[][] keys = showKeys ? keyRows() : new String[0][];

        Panel.draw(g, font, sw, title, status, colour, ready, keys, limit);
    }

    /** The keys worth showing: photo, settings, come home. */
    private static String[][] keyRows() {
        // Each row is {key name, label}; Panel.layout reads k[0] and k[1].
        return new String[][] {
            {
                ReplayHud.keys()[6].method_16007().getString(),
                class_2561.method_43471("hindsight.camera.hud.key_photo")
                        .getString()
            },
            {
                HindsightClient.openKey().method_16007().getString(),
                class_2561.method_43471("hindsight.camera.hud.key_settings").getString()
            },
            {
                backKey().method_16007().getString(),
                class_2561.method_43471("hindsight.camera.hud.key_back").getString()
            }
        };
    }

    /** The geometry behind {@link #draw}, held apart from rendering. */
    static final class Panel {
        private Panel() {}

        static final int X = 4;
        static final int Y = 4;
        // Geometry in named parts, so the layout arithmetic reads as what it is.
        static final int PAD = 5;
        static final int LINE = 9;
        /**
         * 9 + 2 * (5 - 3) = 13 pixels tall.
         */
        static final int KEY_H = LINE + 2 * (PAD - 3);
        static final int KEY_PAD = 4;
        static final int KEY_GAP = 4;
        static final int ITEM_GAP = 10;
        static final int ROW_GAP = 4;
        static final int DOT = LINE - 4;
        static final int TITLE_X = LINE;

        /** Everything the panel draws, with its inner and outer size. */
        record Layout(
                String title, String status, List<List<Item>> rows, String limit, int inner, int width, int height) {}

        /**
         * Pure geometry.
         *
         * <p>Everything fits the inner width: the title owns the room it needs and the
         * status gets the remainder, the limit text is clipped to it. Key items wrap onto
         * new rows and never split; anything wider than the whole panel is truncated with
         * an ellipsis.
         */
        static Layout layout(class_327 font, int sw, String title, String status, String[][] keys, String limit) {
            // A 320-pixel screen gives 320 - 8 - 10 = 302. The floor of 40 keeps tiny screens
            // workable, even if the panel then runs past the edge.
            int maxInner = Math.max(40, sw - 2 * X - 2 * PAD);
            int room = maxInner - TITLE_X;
            String t = fit(font, title, room);
            // The 6-pixel gap between title and status must match the x offset used in draw.
            int statusRoom = room - font.method_1727(t) - 6;
            // If even "..." does not fit, the status is dropped entirely.
            String st = statusRoom >= font.method_1727("...") ? fit(font, status, statusRoom) : "";
            int widest = TITLE_X + font.method_1727(t) + (st.isEmpty() ? 0 : 6 + font.method_1727(st));

            List<List<Item>> rows = new ArrayList<>();
            List<Item> row = new ArrayList<>();
            int rowWidth = 0;
            for (String[] k : keys) {
                String key = fit(font, k[0], maxInner - 2 * KEY_PAD);
                // LINE + KEY_H - LINE is KEY_H, so a key cap is never narrower than it is tall (13
                // pixels).
                int keyW = Math.max(LINE + KEY_H - LINE, font.method_1727(key) + 2 * KEY_PAD);
                // The label gets what a full row leaves after the key. It may come back empty,
                // leaving just the key cap.
                String label = fit(font, k[1], Math.max(0, maxInner - keyW - KEY_GAP));
                int w = keyW + (label.isEmpty() ? 0 : KEY_GAP + font.method_1727(label));
                int needed = row.isEmpty() ? w : rowWidth + ITEM_GAP + w;
                // An item is moved to a new row only when the current row already holds something,
                // so an empty row always takes the next item.
                if (!row.isEmpty() && needed > maxInner) {
                    rows.add(row);
                    row = new ArrayList<>();
                    needed = w;
                }
                row.add(new Item(key, keyW, label, w));
                rowWidth = needed;
                widest = Math.max(widest, rowWidth);
            }
            if (!row.isEmpty()) {
                rows.add(row);
            }

            String lim = limit == null ? null : fit(font, limit, maxInner);
            if (lim != null) {
                widest = Math.max(widest, font.method_1727(lim));
            }

            int inner = Math.min(widest, maxInner);
            // This has to match the vertical steps in draw. Each row costs ROW_GAP + KEY_H, and
            // the limit costs ROW_GAP + LINE. With one key row and a limit: 5 + 9 + 17 + 13 + 5 = 49.
            int height = PAD + LINE + rows.size() * (ROW_GAP + KEY_H) + (lim != null ? ROW_GAP + LINE : 0) + PAD;
            return new Layout(t, st, rows, lim, inner, PAD + inner + PAD, height);
        }

        static void draw(
                Gfx g,
                class_327 font,
                int sw,
                String title,
                String status,
                int statusColour,
                boolean live,
                String[][] keys,
                String limit) {
            Layout l = layout(font, sw, title, status, keys, limit);
            int x2 = X + l.width();
            int y2 = Y + l.height();
            // The vertical border strips run from Y + 1 to y2 - 1, so the translucent corners are
            // not painted twice.
            g.fill(X, Y, x2, y2, 0xB0101010);
            g.fill(X, Y, x2, Y + 1, 0x30FFFFFF);
            g.fill(X, y2 - 1, x2, y2, 0x30FFFFFF);
            g.fill(X, Y + 1, X + 1, y2 - 1, 0x30FFFFFF);
            g.fill(x2 - 1, Y + 1, x2, y2 - 1, 0x30FFFFFF);

            int cx = X + PAD;
            int cy = Y + PAD;
            // Not ready: a steady grey dot. Ready: a blinking red one.
            boolean on = !live || System.currentTimeMillis() / 600 % 2 == 0;
            if (on) {
                g.fill(cx, cy + 2, cx + DOT, cy + 2 + DOT, live ? 0xFFFF4040 : 0xFF909090);
            }
            g.text(font, l.title(), cx + TITLE_X, cy + 1, 0xFFFFFFFF);
            if (!l.status().isEmpty()) {
                g.text(font, l.status(), cx + TITLE_X + font.method_1727(l.title()) + 6, cy + 1, statusColour);
            }

            // Key rows start below the title line. Each one adds ROW_GAP before it and KEY_H
            // after, as counted in layout's height.
            int ky = cy + LINE;
            for (List<Item> items : l.rows()) {
                ky += ROW_GAP;
                int kx = cx;
                for (Item it : items) {
                    keycap(g, font, it.key(), kx, ky, it.keyW());
                    if (!it.label().isEmpty()) {
                        g.text(font, it.label(), kx + it.keyW() + KEY_GAP, ky + 3, 0xFFD0D0D0);
                    }
                    // The advance uses the same ITEM_GAP as layout, so each row stays within the
                    // width layout measured.
                    kx += it.width() + ITEM_GAP;
                }
                ky += KEY_H;
            }

            if (l.limit() != null) {
                g.text(font, l.limit(), cx, ky + ROW_GAP, 0xFF909090);
            }
        }

        record Item(String key, int keyW, String label, int width) {}

        /** A 3D-ish key cap. */
        static void keycap(Gfx g, class_327 font, String key, int kx, int ky, int keyW) {
            // Later fills paint over earlier ones: black outline, grey face, light top and left
            // edges, then a 2-pixel dark bottom.
            g.fill(kx, ky, kx + keyW, ky + KEY_H, 0xFF000000);
            g.fill(kx + 1, ky + 1, kx + keyW - 1, ky + KEY_H - 1, 0xFF5C5C5C);
            g.fill(kx + 1, ky + 1, kx + keyW - 1, ky + 2, 0xFF9A9A9A);
            g.fill(kx + 1, ky + 2, kx + 2, ky + KEY_H - 2, 0xFF7A7A7A);
            g.fill(kx + 1, ky + KEY_H - 3, kx + keyW - 1, ky + KEY_H - 1, 0xFF3A3A3A);
            g.centered(font, key, kx + keyW / 2, ky + 3, 0xFFFFFFFF);
        }

        /** Clip to fit, ending in an ellipsis. */
        static String fit(class_327 font, String s, int room) {
            // The result is empty when there is no room, or when there is no more room than "..."
            // needs. Text that fits is returned unchanged.
            if (room <= 0) {
                return "";
            }
            if (font.method_1727(s) <= room) {
                return s;
            }
            int dots = font.method_1727("...");
            if (room <= dots) {
                return "";
            }
            // Trailing spaces are stripped so the ellipsis does not follow a gap.
            return font.method_27523(s, room - dots).stripTrailing() + "...";
        }
    }
}
