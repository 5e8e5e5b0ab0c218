/*
 * Shows the export queue as pages of rows, one per job, each with a read-only summary of its
 * output settings and an "x" button that removes that job. The buttons along the bottom start or
 * stop the queue, step between pages and return to the parent screen. Any change to the queue or
 * the page calls rebuild, which clears the widgets and builds them again, so rows and button
 * states always match the queue's current state.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Lists the queued shots and what they'll be rendered with. */
public final class ExportQueueScreen extends class_437 {
    private static final int W = 340;

    private final class_437 parent;
    private int page;

    public ExportQueueScreen(class_437 parent) {
        super(class_2561.method_43471("hindsight.queue.title"));
        this.parent = parent;
    }

    private int rows() {
        // Fits as many 22-pixel rows as the height allows after about 110 pixels for the title and
        // the bottom buttons, but never fewer than 3; a height of 330 gives (330 - 110) / 22 = 10
        // rows.
        return Math.max(3, (this.field_22790 - 110) / 22);
    }

    @Override
    protected void method_25426() {
        int x = (this.field_22789 - W) / 2;
        int y = 30;
        List<ExportQueue.Job> jobs = ExportQueue.jobs();
        int rows = rows();
        // Pulls the page back to the last page that still has jobs. For example, 21 jobs at 10
        // rows gives a last page of (21 - 1) / 10 = 2. An empty queue gives page 0.
        page = Math.max(0, Math.min(page, Math.max(0, (jobs.size() - 1) / rows)));
        for (int i = 0; i < rows; i++) {
            // Each remove button captures its own index. After a removal, rebuild shifts the later
            // jobs up into the freed rows.
            int index = page * rows + i;
            if (index >= jobs.size()) break;
            ExportQueue.Job job = jobs.get(index);
            class_4185 label = class_4185.method_46430(class_2561.method_43470(describe(job)), b -> {})
                    .method_46434(x, y + i * 22, W - 24, 20).method_46431();
            // The label is a button only so that the text sits in a row, and clicking it does
            // nothing.
            label.field_22763 = false;
            method_37063(label);
            class_4185 remove = class_4185.method_46430(class_2561.method_43470("x"), b -> {
                        ExportQueue.remove(index);
                        rebuild();
                    })
                    .method_46434(x + W - 20, y + i * 22, 20, 20).method_46431();
            // ExportQueue.remove ignores requests while the queue runs, so the button matches
            // that.
            remove.field_22763 = !ExportQueue.running();
            method_37063(remove);
        }

        int by = this.field_22790 - 30;
        int bw = 111;
        class_4185 start = method_37063(class_4185.method_46430(
                        class_2561.method_43471(ExportQueue.running() ? "hindsight.queue.stop" : "hindsight.queue.start"), b -> {
                            // While the queue runs this button stops it and rebuilds, so its
                            // caption changes back to start.
                            if (ExportQueue.running()) {
                                ExportQueue.stop();
                                rebuild();
                                return;
                            }
                            ExportQueue.start();
                            // Close the screen so the export can be watched.
                            McClient.setScreen(null);
                        })
                .method_46434(x, by, bw, 20).method_46431());
        // It is usable whenever there is a run to stop or at least one job to start.
        start.field_22763 = ExportQueue.running() || !jobs.isEmpty();
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
                    page = Math.max(0, page - 1);
                    rebuild();
                })
                .method_46434(x + bw + 3, by, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
                    // This can step past the last page; the clamp in init brings it back.
                    page++;
                    rebuild();
                })
                .method_46434(x + bw + 26, by, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x + W - bw, by, bw, 20).method_46431());
    }

    private static String describe(ExportQueue.Job job) {
        ExportQueue.Settings s = job.settings();
        // WINDOW stores a 0x0 size, so it is shown as a word instead of numbers.
        String size = s.size() == ExportSettings.Size.WINDOW ? "window" : s.size().width + "x" + s.size().height;
        // Panoramas and non-normal backgrounds are noted after the size.
        String extra =
                (s.projection() == ExportSettings.Projection.EQUIRECTANGULAR ? ", 360\u00b0" : "")
                        + (s.background() != ExportSettings.Background.NORMAL
                                ? ", " + s.background().name().toLowerCase(Locale.ROOT)
                                : "");
        return job.label() + "  " + size + " " + s.fps() + "fps " + s.format().name().toLowerCase(Locale.ROOT) + extra;
    }

    private void rebuild() {
        method_37067();
        method_25426();
    }

    /** The game keeps running behind this screen. */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        McClient.setScreen(parent);
    }

    private void draw(Gfx g) {
        // A translucent dark fill behind the title, plus a centered note when the queue is empty.
        g.fill(0, 0, this.field_22789, this.field_22790, 0xC0101010);
        g.centered(this.field_22793, this.field_22785.getString(), this.field_22789 / 2, 12, 0xFFFFFFFF);
        if (ExportQueue.jobs().isEmpty()) g.centered(this.field_22793, class_2561.method_43471("hindsight.queue.empty").getString(), this.field_22789 / 2, this.field_22790 / 2 - 10, 0xFFB0B0B0);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(graphics));
    }
}
