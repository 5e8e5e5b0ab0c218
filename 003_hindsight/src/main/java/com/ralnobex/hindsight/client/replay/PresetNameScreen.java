/*
 * Lets the user type a preset name and then save the current export settings under it, delete the
 * preset of that name, or cancel, and all three return to the parent screen. The name box is
 * rebuilt on every init and prefilled, while each edit re-checks whether a preset by that name
 * exists to enable or disable the delete button. Names are stripped of surrounding whitespace
 * before any lookup, save or delete, so "  a " and "a" count as the same preset.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** A tiny form for naming, saving or deleting a preset of the export settings. */
public final class PresetNameScreen extends class_437 {
    private static final int W = 300;
    private final class_437 parent;
    private class_342 nameBox;
    private class_4185 deleteButton;

    public PresetNameScreen(class_437 parent) {
        super(class_2561.method_43471("hindsight.presets.title"));
        this.parent = parent;
    }

    private int top() {
        // The panel's top sits 50 px above the vertical middle but never closer than 8 px to the
        // screen's top.
        return Math.max(8, field_22790 / 2 - 50);
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - W) / 2;
        int y = top() + 40;
        // keep what was typed if the screen is rebuilt
        var typed = nameBox != null ? nameBox.method_1882() : "";
        var current = ExportPresets.current();
        nameBox = method_37063(new class_342(field_22793, x, y, W, 20, class_2561.method_43471("hindsight.presets.name")));
        nameBox.method_1880(40);
        // Text typed before a rebuild wins, then the current preset's name, then an empty box.
        nameBox.method_1852(!typed.isEmpty() ? typed
                : current != null ? current.name() : "");
        // Each edit re-runs refresh so the delete button tracks the typed name live.
        nameBox.method_1863(s -> refresh());
        int bw = 98;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.presets.save"), b -> save())
                .method_46434(x, y + 26, bw, 20).method_46431());
        deleteButton = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.presets.delete"), b -> delete())
                .method_46434(x + bw + 3, y + 26, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> method_25419())
                .method_46434(x + 2 * (bw + 3), y + 26, W - 2 * (bw + 3), 20).method_46431());
        method_48265(nameBox);
        // Called once here because the change listener does not fire for the prefilled text.
        refresh();
    }

    private void refresh() {
        // Delete is only enabled when a preset with exactly the stripped name exists.
        deleteButton.field_22763 = ExportPresets.find(nameBox.method_1882().strip()) != null;
    }

    private void save() {
        var name = nameBox.method_1882().strip();
        // An empty or all-space name does nothing and leaves the screen open.
        if (name.isEmpty()) return;
        ExportPresets.saveCurrent(name);
        McClient.chat(class_2561.method_43469("hindsight.presets.saved", name).method_27692(class_124.field_1060));
        method_25419();
    }

    private void delete() {
        var name = nameBox.method_1882().strip();
        // The screen closes whether or not a preset was removed; the chat message only appears on
        // success.
        if (ExportPresets.delete(name))
            McClient.chat(class_2561.method_43469("hindsight.presets.deleted", name).method_27692(class_124.field_1080));
        method_25419();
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
        int x = (field_22789 - W) / 2, top = top();
        // The dark panel runs from 6 px above the top to top + 96, covering the title, note, name
        // box and buttons.
        g.fill(x - 8, top - 6, x + W + 8, top + 96, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);
        g.centered(field_22793, class_2561.method_43471("hindsight.presets.note").getString(), field_22789 / 2,
                top + 18, 0xFFB0B0B0);
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(gg));
    }
}
