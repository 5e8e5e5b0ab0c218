/*
 * Lists the other recordings on this machine that overlap the moment now on screen, as buttons
 * that switch to each one at the matching point in that clip, six to a page. A second button
 * queues this clip and every view for export. The list is fetched again on every build of the
 * widgets, so paging through rebuild also refreshes it. The status line is set by the queue button
 * and drawn with the rest of the panel.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Other points of view of this moment, already lined up to it. */
public final class SyncedViewsScreen extends class_437 {

    private static final int W = 300;
    private static final int ROWS = 6;

    private final class_437 parent;
    private final ReplayViewer viewer;

    private List<SyncedViews.View> views = List.of();
    private class_2561 status = class_2561.method_43473();
    private int page;

    public SyncedViewsScreen(class_437 parent, ReplayViewer viewer) {
        super(class_2561.method_43471("hindsight.views.title"));
        this.parent = parent;
        this.viewer = viewer;
    }

    private int top() {
        return Math.max(6, field_22790 / 2 - 90);
    }

    @Override
    protected void method_25426() {
        views = SyncedViews.find(viewer);
        int x = (field_22789 - W) / 2;
        int y = top() + 34;
        // Keeps the page in range: with no views, (0 - 1) / 6 truncates to 0, and with 13 views
        // the last page is 2, so a ">" press past the end snaps back here.
        page = Math.max(0, Math.min(page, (views.size() - 1) / ROWS));

        // Shows only this page's slice: page 1 with 8 views gives indices 6 and 7.
        for (int i = page * ROWS; i < Math.min(views.size(), (page + 1) * ROWS); i++) {
            var view = views.get(i);
            // The label gives the moment as a time in their clip (view.at), and clicking switches
            // to it and reports the result in chat.
            method_37063(class_4185.method_46430(
                            class_2561.method_43469("hindsight.views.watch", view.who(), ReplayHud.time(view.at())),
                            b -> McClient.chat(SyncedViews.watch(viewer, view)))
                    .method_46434(x, y, W, 20).method_46431());
            y += 22;
        }

        // The arrows only appear when there is more than one page.
        if (views.size() > ROWS) {
            method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
                        page--;
                        rebuild();
                    })
                    .method_46434(x - 24, top() + 34, 20, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
                        page++;
                        rebuild();
                    })
                    .method_46434(x + W + 4, top() + 34, 20, 20).method_46431());
        }

        // Placed below a full page of rows however many are shown, so the bottom buttons stay put
        // between pages.
        y = top() + 34 + ROWS * 22 + 16;
        int bw = (W - 4) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.views.queue_all"),
                        b -> status = SyncedViews.queueEveryView(viewer))
                .method_46434(x, y, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x + bw + 3, y, W - bw - 3, 20).method_46431());
    }

    private void rebuild() {
        // Clears every widget before building them again, or the old buttons would stay alongside
        // the new ones.
        method_37067();
        method_25426();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing goes back to the screen this was opened from.
        McClient.setScreen(parent);
    }

    private void draw(Gfx g) {
        int x = (field_22789 - W) / 2;
        int top = top();
        // The panel runs to top + 210: the rows' 132 pixels plus room for the status line and the
        // bottom buttons.
        int bottom = top + 34 + ROWS * 22 + 44;
        g.fill(x - 8, top - 6, x + W + 8, bottom, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);
        g.centered(field_22793, class_2561.method_43471("hindsight.views.note").getString(), field_22789 / 2, top + 18,
                0xFFB0B0B0);

        if (views.isEmpty())
            g.centered(field_22793, class_2561.method_43471("hindsight.views.none").getString(), field_22789 / 2,
                    top + 44, 0xFF808080);

        // The status line sits in the 16-pixel gap between the rows and the bottom buttons.
        g.centered(field_22793, status.getString(), field_22789 / 2, top + 34 + ROWS * 22 + 4, 0xFFFFD27A);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float pt) {
        draw(new Gfx(g));
    }
}
