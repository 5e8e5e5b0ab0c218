/*
 * Switches that change how the replay looks: name tags, particles, players, entities, time of day,
 * weather, voices and place effects, then a paged list of the other players. Every button flips a
 * static field in Visuals (place effects live in ClientConfig) and then rebuilds the widgets, so
 * each label shows the new value. Only the page number belongs to this screen; the switches
 * outlive it until Visuals.reset. Each player row has a show/hide toggle and a button opening
 * PlayerLookScreen for that player.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * What the world looks like, switched to suit the shot.
 */
public final class VisualsScreen extends class_437 {

    private static final int W = 300;
    /**
     * Two columns of 148 with a 3-pixel gap come to 299, just inside the 300-wide panel.
     */
    private static final int COL = 148;

    private final class_437 parent;
    private int page;

    public VisualsScreen(class_437 parent) {
        super(class_2561.method_43471("hindsight.visuals.title"));
        this.parent = parent;
    }

    private int top() {
        // Keeps the roughly 220-pixel panel centred, but never closer than 8 pixels to the top.
        return Math.max(8, field_22790 / 2 - 118);
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - W) / 2;
        int y = top() + 20;

        toggle(x, y, "hindsight.visuals.name_tags", Visuals.nameTags,
                () -> Visuals.nameTags = !Visuals.nameTags);
        toggle(x + COL + 3, y, "hindsight.visuals.particles", Visuals.particles,
                () -> Visuals.particles = !Visuals.particles);
        y += 22;
        toggle(x, y, "hindsight.visuals.players", Visuals.players,
                () -> Visuals.players = !Visuals.players);
        toggle(x + COL + 3, y, "hindsight.visuals.entities", Visuals.entities,
                () -> Visuals.entities = !Visuals.entities);
        y += 22;

        method_37063(class_4185.method_46430(
                        class_2561.method_43469("hindsight.visuals.time", class_2561.method_43471(
                                "hindsight.visuals.time." + Visuals.TIME_NAMES[Visuals.time])),
                        b -> {
                            // Cycles through the seven presets, wrapping from night back to index
                            // 0, the recorded time; the label uses the name at the same index.
                            Visuals.time = (Visuals.time + 1) % Visuals.TIMES.length;
                            rebuild();
                        })
                .method_46434(x, y, COL, 20).method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43469("hindsight.visuals.weather", class_2561.method_43471(
                                "hindsight.visuals.weather." + Visuals.weather.name().toLowerCase(Locale.ROOT))),
                        b -> {
                            Visuals.weather = ExportSettings.next(Visuals.weather);
                            rebuild();
                        })
                .method_46434(x + COL + 3, y, COL, 20).method_46431());
        y += 22;

        toggle(x, y, "hindsight.visuals.voices", Visuals.voices,
                () -> Visuals.voices = !Visuals.voices);
        // Unlike the other switches this is saved at once, and Visuals.reset does not touch it.
        toggle(x + COL + 3, y, "hindsight.visuals.place_effects", ClientConfig.placeEffects, () -> {
            ClientConfig.placeEffects = !ClientConfig.placeEffects;
            ClientConfig.save();
        });
        // The gap leaves room for the player list heading drawn at top + 111; the rows start at
        // top + 122.
        y += 36;

        /* Buttons for each other player, six to a page. */
        var list = players();
        int perPage = 6;
        // Same clamp as the player count changes: with no players the page is 0, and a page left
        // empty by a player leaving snaps back.
        page = Math.max(0, Math.min(page, (list.size() - 1) / perPage));
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= list.size()) break;
            var player = list.get(index);
            boolean hidden = Visuals.hiddenPlayers.contains(player.method_5667());
            // Fills two columns left to right: i = 5 lands in the right column, third row.
            int bx = x + (i % 2) * (COL + 3);
            int by = y + (i / 2) * 22;
            /* A show/hide toggle, and a button opening the player's look settings. */
            method_37063(class_4185.method_46430(
                            class_2561.method_43469(hidden ? "hindsight.visuals.player_hidden"
                                            : "hindsight.visuals.player_shown",
                                    player.method_5477().getString()),
                            b -> {
                                // Set.remove reports whether the player was hidden, so one call
                                // both shows a hidden player and, when it fails, marks a shown one
                                // hidden.
                                if (!Visuals.hiddenPlayers.remove(player.method_5667()))
                                    Visuals.hiddenPlayers.add(player.method_5667());
                                rebuild();
                            })
                    .method_46434(bx, by, COL - 22, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("..."),
                            b -> McClient.setScreen(new PlayerLookScreen(this, player.method_5667(),
                                    Visuals.realName(player))))
                    .method_46434(bx + COL - 20, by, 20, 20).method_46431());
        }
        // Three rows of 22 plus a small gap, so the bottom row starts at top + 192 however many
        // players are listed.
        y += 70;

        if (list.size() > perPage) {
            method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
                        // This arrow clamps at 0 itself; the other relies on the clamp at the
                        // start of the build.
                        page = Math.max(0, page - 1);
                        rebuild();
                    })
                    .method_46434(x, y, 20, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
                        page++;
                        rebuild();
                    })
                    .method_46434(x + 23, y, 20, 20).method_46431());
        }
        int bw = 80;

        // When the arrows are present the button moves right and shrinks by their 46 pixels, from
        // 134 to 88 wide, so it still ends just before the reset button.
        method_37063(class_4185.method_46430(
                        class_2561.method_43469("hindsight.visuals.anonymous",
                                class_2561.method_43471(Visuals.anonymous ? "options.on" : "options.off")),
                        b -> {
                            Visuals.anonymous = !Visuals.anonymous;
                            rebuild();
                        })
                .method_46434(x + (list.size() > perPage ? 46 : 0), y,
                        W - 2 * bw - 6 - (list.size() > perPage ? 46 : 0), 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.visuals.reset"), b -> {
                    Visuals.reset();
                    rebuild();
                })
                .method_46434(x + W - 2 * bw - 3, y, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x + W - bw, y, bw, 20).method_46431());
    }

    /**
     * Each on/off switch is one column wide; after flipping, the rebuild relabels it from the new
     * value.
     */
    private void toggle(int x, int y, String key, boolean on, Runnable flip) {
        method_37063(class_4185.method_46430(
                        class_2561.method_43469(key, class_2561.method_43471(on ? "options.on" : "options.off")),
                        b -> {
                            flip.run();
                            rebuild();
                        })
                .method_46434(x, y, COL, 20).method_46431());
    }

    /**
     * Every player in the world except the local one, sorted case-insensitively by real name, so
     * renaming or anonymous mode never reorders the list.
     */
    private static List<class_1657> players() {
        var mc = class_310.method_1551();
        List<class_1657> out = new ArrayList<>();
        if (mc.field_1687 == null) return out;
        for (class_1657 p : mc.field_1687.method_18456())
            if (p != mc.field_1724) out.add(p);
        out.sort(Comparator.comparing(p -> Visuals.realName(p).toLowerCase(Locale.ROOT)));
        return out;
    }

    private void rebuild() {
        method_37067();
        method_25426();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        McClient.setScreen(parent);
    }

    private void draw(Gfx g) {
        int x = (field_22789 - W) / 2;
        int top = top();
        // The panel runs to top + 220, just past the bottom row that ends at top + 212.
        g.fill(x - 8, top - 6, x + W + 8, top + 220, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);

        g.text(field_22793, class_2561.method_43471("hindsight.visuals.player_list").getString(), x, top + 111,
                0xFFB0B0B0);
        // The player list is gathered again on every frame here, so the empty note follows the
        // world even before the widgets are rebuilt.
        if (players().isEmpty())
            g.text(field_22793, class_2561.method_43471("hindsight.visuals.no_players").getString(), x, top + 128,
                    0xFF808080);
    }

    @Override
    public void method_25420(class_332 raw, int mx, int my, float pt) {
        draw(new Gfx(raw));
    }
}
