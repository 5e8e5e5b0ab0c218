/*
 * Offers quick export choices for a playback. The wide, vertical, GIF and card buttons first
 * switch back to parent and then post the result of the matching playback call to chat. The custom
 * button opens ExportSettingsScreen with this screen as its parent and a callback that posts
 * exportVideo's result. Cancelling or closing returns to parent.
 */
package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.replay.ExportSettingsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Quick export choices for a playback: a wide or vertical video, a GIF, a
 * card, or the full export settings.
 */
public final class QuickVideoScreen extends class_437 {
    /**
     * Width of every button and of the inner panel; x centres it horizontally.
     */
    private static final int W = 260;

    private final class_437 parent;
    private final ClientPlayback playback;

    public QuickVideoScreen(class_437 parent, ClientPlayback playback) {
        super(class_2561.method_43471("hindsight.quick.title"));
        this.parent = parent;
        this.playback = playback;
    }

    private int top() {
        // Centres the panel about 50 pixels above the middle, but never closer than 8 to the top:
        // with field_22790 at 60, 30 − 50 = −20 becomes 8.
        return Math.max(8, field_22790 / 2 - 50);
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - W) / 2;
        // Buttons start 34 pixels below top, under the title at top + 4 and the note at top + 18.
        // Rows are 22 apart, with 26 before the custom and cancel buttons.
        int y = top() + 34;

        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.quick.wide"),
                b -> make(false)).method_46434(x, y, W, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.quick.vertical"),
                b -> make(true)).method_46434(x, y + 22, W, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.quick.gif"),
                b -> { McClient.setScreen(parent); McClient.chat(playback.makeGif()); })
                .method_46434(x, y + 44, W, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.quick.card"),
                b -> { McClient.setScreen(parent); McClient.chat(playback.makeCard()); })
                .method_46434(x, y + 66, W, 20).method_46431());

        // Full export settings.
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.quick.custom"),
                b -> McClient.setScreen(new ExportSettingsScreen(this, () -> McClient.chat(playback.exportVideo()))))
                .method_46434(x, y + 92, W, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"),
                b -> method_25419()).method_46434(x, y + 118, W, 20).method_46431());
    }

    private void make(boolean vertical) {
        // Switches to parent before the export call runs, so its chat message is posted after
        // leaving this screen.
        McClient.setScreen(parent);
        McClient.chat(playback.makeVideo(vertical));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing returns to parent instead of closing outright, which keeps the playback screen
        // in front.
        McClient.setScreen(parent);
    }

    private void draw(Gfx g) {
        int x = (field_22789 - W) / 2;
        int top = top();
        // The backdrop reaches top + 180, past the cancel button, which ends at top + 172 (34 +
        // 118 + 20).
        g.fill(x - 8, top - 6, x + W + 8, top + 180, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);
        g.centered(field_22793, class_2561.method_43471("hindsight.quick.note").getString(),
                field_22789 / 2, top + 18, 0xFFB0B0B0);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(g));
    }
}
