/*
 * Lists the replay's named camera paths (every non-empty key of viewer.timelines.paths), six to a
 * page, and edits that map in place. Loading a row copies that shot into the empty-key working
 * path, the x removes the shot, Save stores a copy of the working path under the typed name, and
 * Queue all hands each shot to ExportQueue. Each edit calls viewer.markDirty() and sets a status
 * line drawn under the rows. The widgets are thrown away and built again after a change, so the
 * page index, status and typed name are kept in fields to survive that.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Hsr;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Named camera paths ("shots") kept in the replay's timelines.
 *
 * <p>Each row is a shot: click to copy it into the working path, the x to
 * delete it. "Save" stores a copy of the working path under the typed name;
 * "Queue all" adds every shot to the export queue.
 */
public final class ShotsScreen extends class_437 {
    /**
     * W is the panel width that method_25426 and draw both centre on; ROWS is how many shots one
     * page shows.
     */
    private static final int W = 300;
    private static final int ROWS = 6;

    private final class_437 parent;
    private final ReplayViewer viewer;
    private class_342 nameBox;
    /**
     * Current page, clamped to the valid range every time the widgets are built.
     */
    private int page;
    /**
     * Set by each action and drawn by draw; rebuild leaves it alone, so a message stays visible
     * after the list changes.
     */
    private class_2561 status = class_2561.method_43473();

    public ShotsScreen(class_437 parent, ReplayViewer viewer) {
        super(class_2561.method_43471("hindsight.shots.title"));
        this.parent = parent;
        this.viewer = viewer;
    }

    /** The named shots; the empty key is the working path, not a shot. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String n : viewer.timelines.paths.keySet())
            if (!n.isEmpty())
                names.add(n);
        return names;
    }

    /**
     * Vertical anchor of the panel, kept at least 6. With a height of 480 it is min(140, 250) =
     * 140; with a height of 200 both terms go negative and it falls back to 6.
     */
    private int top() {
        return Math.max(6, Math.min(field_22790 / 2 - 100, field_22790 - 230));
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - W) / 2;
        int y = top() + 20;
        List<String> names = names();
        // With 13 names the last page is 12 / 6 = 2, so a page of 3 left over after deletions
        // becomes 2. With no names (0 - 1) / 6 truncates to 0 in Java, so the page is 0.
        page = Math.max(0, Math.min(page, (names.size() - 1) / ROWS));
        for (int i = page * ROWS; i < Math.min(names.size(), (page + 1) * ROWS); i++) {
            String name = names.get(i);
            // The lambda below captures this object, so a click copies whatever path was stored
            // under the name when the row was built.
            CameraPath p = viewer.timelines.paths.get(name);
            // Loading copies the shot into the working path.
            method_37063(class_4185.method_46430(
                    class_2561.method_43469("hindsight.shots.load", name, ReplayHud.time((int) p.length())),
                    b -> {
                        // A copy goes in, so later edits to the working path leave the saved shot
                        // unchanged.
                        viewer.timelines.paths.put("", copy(p));
                        viewer.markDirty();
                        this.status = class_2561.method_43469("hindsight.shots.loaded", name);
                    }).method_46434(x, y, W - 24, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("x"), b -> {
                viewer.timelines.paths.remove(name);
                viewer.markDirty();
                this.status = class_2561.method_43469("hindsight.shots.deleted", name);
                // Rebuilding clamps the page again, so deleting the only row of the last page
                // steps back one page.
                rebuild();
            }).method_46434(x + W - 22, y, 22, 20).method_46431());
            y += 22;
        }
        // The arrows show only when there is more than one page. Pressing < on page 0 gives -1 and
        // > past the end overshoots; the clamp at the start of the next build corrects both.
        if (names.size() > ROWS) {
            method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
                page--;
                rebuild();
            }).method_46434(x - 24, top() + 20, 20, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
                page++;
                rebuild();
            }).method_46434(x + W + 4, top() + 20, 20, 20).method_46431());
        }
        // Placed below room for a full page of rows, whatever the current page holds, so the lower
        // controls never move.
        y = top() + 20 + ROWS * 22 + 26;
        // Keeps the typed text across a rebuild. On the first build there is no box yet, so it
        // counts as empty.
        String typed = nameBox != null ? nameBox.method_1882() : "";
        nameBox = method_37063(new class_342(field_22793, x, y, W - 104, 20,
                class_2561.method_43471("hindsight.shots.name")));
        nameBox.method_1880(40);
        // An empty box gets the first unused default name.
        nameBox.method_1852(typed.isEmpty() ? freeName() : typed);
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.shots.save"), b -> save())
                .method_46434(x + W - 100, y, 100, 20).method_46431());
        y += 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.shots.queue_all"), b -> queueAll())
                .method_46434(x, y, (W - 3) / 2, 20).method_46431());
        // The two halves split the width: (300 - 3) / 2 = 148 for Queue all, then a 3-pixel gap
        // and 149 for Done.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x + (W - 3) / 2 + 3, y, W - (W - 3) / 2 - 3, 20).method_46431());
    }

    /** The first default shot name not already taken. */
    private String freeName() {
        // Counts up from 1 and returns the first formatted default name that is not already a key.
        // If the names for 1 and 2 are taken, the one for 3 comes back.
        for (int n = 1;; n++) {
            String name = class_2561.method_43469("hindsight.shots.default_name", n).getString();
            if (!viewer.timelines.paths.containsKey(name))
                return name;
        }
    }

    private void save() {
        String name = nameBox.method_1882().strip();
        CameraPath current = viewer.path();
        if (name.isEmpty())
            return;
        // Camera and time keyframes together must number at least two before a shot is stored.
        if (current.camera.size() + current.time.size() < 2) {
            this.status = class_2561.method_43471("hindsight.editor.need_two");
            return;
        }
        // Saving under a name that already exists replaces that shot.
        viewer.timelines.paths.put(name, copy(current));
        viewer.markDirty();
        this.status = class_2561.method_43469("hindsight.shots.saved", name);
        // Clearing the box makes the rebuild offer the next free default name.
        nameBox.method_1852("");
        rebuild();
    }

    private void queueAll() {
        List<String> names = names();
        if (names.isEmpty()) {
            this.status = class_2561.method_43471("hindsight.shots.none");
            return;
        }
        // The shot's name goes along with the replay file and its path.
        for (String name : names)
            ExportQueue.add(viewer.file, viewer.timelines.paths.get(name), name);
        // The status reports how many shots were added and how long the whole queue now is.
        this.status = class_2561.method_43469("hindsight.shots.queued",
                names.size(), ExportQueue.jobs().size());
    }

    /** A deep copy, made by writing the path out and reading it back. */
    static CameraPath copy(CameraPath path) {
        CameraPath.Timelines t = new CameraPath.Timelines();
        // The path is placed under the empty key, the same key this screen uses for the working
        // path, before the timelines are encoded.
        t.paths.put("", path);
        return Hsr.readCamera(Hsr.writeCamera(t)).current();
    }

    private void rebuild() {
        // Clears the current widgets and runs method_25426 again; page, status and nameBox are
        // fields, so they carry over.
        method_37067();
        method_25426();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Closing goes back to the screen this one was opened from. The Done button takes this
        // route too.
        McClient.setScreen(parent);
    }

    private void draw(Gfx g) {
        int x = (field_22789 - W) / 2;
        int top = top();
        // Backing panel that spans from the title through the row area, the name row and the
        // bottom button row.
        g.fill(x - 8, top - 6, x + W + 8, top + 20 + ROWS * 22 + 26 + 26 + 36, 0xC0101010);
        g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);
        // With no shots, the notice sits where the first row would be.
        if (names().isEmpty())
            g.centered(field_22793, class_2561.method_43471("hindsight.shots.empty").getString(),
                    field_22789 / 2, top + 30, 0xFFB0B0B0);
        // The status sits in the 26-pixel gap between the last possible row (ending at top + 152)
        // and the name box (at top + 178).
        g.centered(field_22793, status.getString(), field_22789 / 2, top + 20 + ROWS * 22 + 12, 0xFFFFD27A);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(graphics));
    }
}
