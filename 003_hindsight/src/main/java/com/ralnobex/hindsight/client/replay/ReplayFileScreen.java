/*
 * Lets the user mark a trim range on the replay's clock and save the trimmed recording, or pass
 * the recording, its current timeline and markers on to conversions for other editors. Each button
 * writes its result text into a status line that the draw pass shows under the editor row. The
 * trim bounds are static, so a range chosen here is still set when the screen is opened again.
 * from() and to() turn the -1 markers into the recording's start and end and keep the end within
 * the duration.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Trim the recording down to a range, or write it out for other editors. */
public final class ReplayFileScreen extends class_437 {
    private static final int W = 280;
    private final class_437 parent;
    private final ReplayViewer viewer;
    /** The range to trim to, in ms; -1 means an end of the recording. */
    private static int trimFrom = -1;
    /**
     * Shared with trimFrom by every instance of this screen; nothing here resets it on close.
     */
    private static int trimTo = -1;
    /**
     * Starts empty, so no status line is drawn until a button sets one.
     */
    private class_2561 status = class_2561.method_43473();

    public ReplayFileScreen(class_437 parent, ReplayViewer viewer) {
        super(class_2561.method_43471("hindsight.file.title"));
        this.parent = parent;
        this.viewer = viewer;
    }

    private int top() {
        // The box's top sits 90 px above the middle and never closer than 8 px to the top.
        return Math.max(8, field_22790 / 2 - 90);
    }

    private int from() {
        return trimFrom >= 0 ? trimFrom : 0;
    }

    private int to() {
        // An end past the recording is clamped, e.g. trimTo 90000 with a 60000 ms recording gives
        // 60000.
        return trimTo >= 0 ? Math.min(trimTo, viewer.duration()) : viewer.duration();
    }

    @Override
    protected void method_25426() {
        // Each row is two buttons: the left one 138 px wide, the right one 280 - 138 - 3 = 139 px
        // after a 3 px gap.
        int x = (field_22789 - W) / 2, y = top() + 34, half = 138;

        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.trim.start_here"), b -> {
            trimFrom = viewer.clock();
            // Setting the start at or past the current end drops the end, e.g. end 5000 and start
            // 8000 leave the range 8000 to the recording's end.
            if (trimTo >= 0 && trimTo <= trimFrom) trimTo = -1;
        }).method_46434(x, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.trim.end_here"), b -> {
            trimTo = viewer.clock();
            // Likewise an end at or before the start drops the start back to the beginning.
            if (trimFrom >= trimTo) trimFrom = -1;
        }).method_46434(x + half + 3, y, W - half - 3, 20).method_46431());
        y += 24;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.trim.save"), b -> {
            // The trim uses the resolved bounds, so unset ends arrive as 0 and the duration.
            status = ReplayTrim.save(viewer, from(), to());
            McClient.setScreen(this);
        }).method_46434(x, y, W, 20).method_46431());

        y += 34;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.editor.flashback"), b -> {
            status = class_2561.method_43471("hindsight.convert.working");
            status = ReplayConvert.toFlashbackInBackground(viewer.file, viewer.timelines.current(), viewer.markers);
        }).method_46434(x, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.editor.replaymod"),
                        b -> status = ReplayConvert.copyToReplayMod(viewer.file, viewer.timelines, viewer.markers))
                .method_46434(x + half + 3, y, W - half - 3, 20).method_46431());

        y += 34;
        // The done button sits at the right edge of the panel, on the row at top + 126.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x + W - 80, y, 80, 20).method_46431());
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
        // The panel's height adds up the row offsets: rows at top + 34, + 58, + 92 and + 126, plus
        // 26 for the last button and a 6 px margin.
        g.fill(x - 8, top - 6, x + W + 8, top + 34 + 24 + 34 + 34 + 26, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);

        // Shows the resolved start, the resolved end and the current playback time in one line.
        var range = class_2561.method_43469("hindsight.trim.range",
                ReplayHud.time(from()), ReplayHud.time(to()), ReplayHud.time(viewer.clock())).getString();
        g.centered(field_22793, range, field_22789 / 2, top + 20, 0xFFE0E0E0);

        // The label lands at top + 82, just above the editor buttons at top + 92.
        g.text(field_22793, class_2561.method_43471("hindsight.file.copy").getString(), x, top + 34 + 24 + 24, 0xFFB0B0B0);

        if (!status.getString().isEmpty())
            g.centered(field_22793, status.getString(), field_22789 / 2, top + 115, 0xFFFFD27A);
    }

    @Override
    public void method_25420(class_332 gg, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(gg));
    }
}
