/*
 * Drives the playback overlay. method_25426 builds a scrubber, a row of playback buttons, a row of
 * camera buttons and a hidden milestone-name form, placing each from field_22789 and field_22790.
 * While its playback stays active, each method_25393 call bumps an idle counter, decides from it
 * whether the widgets in controls are visible, moves the scrubber to the clock and refreshes three
 * changing labels. Rendering resets that counter whenever the mouse moves. Every value the widgets
 * show comes from the one ClientPlayback, and the screen closes itself once that playback is no
 * longer the active one.
 */
package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.CameraController;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.replay.PhotoScreen;
import com.ralnobex.hindsight.client.replay.VisualsScreen;
import com.ralnobex.hindsight.net.Payloads;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The in-world playback controls: a translucent bar at each end of the screen.
 * The top strip reports whose build this is and the date of the shown moment;
 * the bottom strip carries the master slider and two rows of controls.
 *
 * <p>While playing with an idle mouse, the bottom strip shrinks to a thin
 * progress bar with its milestone tick marks.
 */
public final class PlaybackScreen extends class_437 {
    /**
     * The system zone is required because an Instant carries none, and formatting fields such as
     * yyyy from a bare Instant would throw.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault());

    /** Ticks before a quiet cursor lets the controls hide. */
    private static final int HIDE_AFTER = 60;
    /**
     * Horizontal pixels between neighbouring buttons in a row, subtracted from the width that
     * layoutRow shares out.
     */
    private static final int GAP = 3;

    /**
     * Source of every value the widgets show and target of every action they trigger; the same
     * object is handed to the export screen.
     */
    private final ClientPlayback playback;
    /**
     * Widgets that hide with the bar. It is cleared at the start of each layout so rebuilt widgets
     * aren't tracked twice. The milestone form is kept out of it so hiding the bar leaves the form
     * alone.
     */
    private final List<class_339> controls = new ArrayList<>();

    /**
     * Kept as fields because method_25393 relabels or moves them, and openMilestone toggles the
     * form, after layout.
     */
    private Scrubber scrubber;
    private class_4185 playButton;
    private class_4185 lengthButton;
    private class_4185 filterButton;
    private class_342 milestoneName;
    private class_4185 milestoneSave;
    private class_4185 milestoneCancel;

    /**
     * True while the milestone form is open. It outlives a re-layout because method_25426
     * reapplies it, and it keeps the controls shown.
     */
    private boolean naming;
    /**
     * Ticks since the mouse last moved, compared against HIDE_AFTER.
     */
    private int idleTicks;
    /**
     * -1 means no position has been sampled yet, so the first sample isn't counted as movement.
     */
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    /**
     * When set, forces the controls shown or hidden regardless of what the
     * mouse is doing.
     */
    public static Boolean forceControls;

    /**
     * Only stores the playback. Widgets are built in method_25426, which clears controls first so
     * it can run again.
     */
    public PlaybackScreen(ClientPlayback playback) {
        super(class_2561.method_43471("hindsight.play.title"));
        this.playback = playback;
    }

    // ----- layout -----------------------------------------------------------

    private int rowCamera() {
        // The bottom row sits 22 pixels above the lower edge for an 18-pixel button, and each row
        // above is 21 higher. With field_22790 at 240 the rows land at 218, 197 and 176.
        return field_22790 - 22;
    }

    private int rowPlay() {
        return rowCamera() - 21;
    }

    private int rowScrub() {
        return rowPlay() - 21;
    }

    @Override
    protected void method_25426() {
        controls.clear();
        // Gates only the play row; the camera row's buttons are never disabled here.
        boolean host = playback.canControl();

        // Inset 6 pixels at each side, the same margins layoutRow uses.
        scrubber = control(new Scrubber(6, rowScrub(), field_22789 - 12, playback));

        List<class_4185> play = new ArrayList<>();
        play.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.restart"),
                b -> playback.restart()).method_46431());
        // Its label is recomputed each tick in method_25393, since the playback state can change
        // without a click.
        playButton = class_4185.method_46430(playLabel(), b -> playback.togglePlay()).method_46431();
        play.add(playButton);
        lengthButton = class_4185.method_46430(lengthLabel(), b -> playback.cycleLength()).method_46431();
        play.add(lengthButton);
        filterButton = class_4185.method_46430(filterLabel(), b -> playback.cycleFilter()).method_46431();
        play.add(filterButton);
        play.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.milestone"),
                b -> openMilestone(true)).method_46431());

        play.add(class_4185.method_46430(class_2561.method_43471("hindsight.editor.export"),
                b -> McClient.setScreen(new QuickVideoScreen(this, playback))).method_46431());

        // layoutRow indexes weights by button position, so each weight array must be at least as
        // long as its row; here there are six of each.
        layoutRow(play, new int[] { 3, 2, 3, 6, 4, 4 }, rowPlay());
        for (class_4185 b : play) b.field_22763 = host;
        // Set after the loop so it overrides the host value: filtering also needs more than one
        // actor to choose between.
        filterButton.field_22763 = host && playback.actors.size() > 1;

        List<class_4185> cam = new ArrayList<>();
        // Mode and speed relabel themselves on click, because method_25393 does not refresh these
        // two labels.
        cam.add(class_4185.method_46430(cameraLabel(), b -> { playback.camera.cycleMode(); b.method_25355(cameraLabel()); }).method_46431());
        cam.add(class_4185.method_46430(speedLabel(), b -> { playback.camera.cycleSpeed(); b.method_25355(speedLabel()); }).method_46431());
        // 0.85 and 1.18 are near reciprocals (0.85 × 1.18 ≈ 1.003), so one zoom in followed by one
        // zoom out returns close to the start.
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.zoom_in"), b -> playback.camera.zoom(0.85)).method_46431());
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.zoom_out"), b -> playback.camera.zoom(1.18)).method_46431());
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.raise"), b -> playback.camera.raise(3)).method_46431());
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.play.lower"), b -> playback.camera.raise(-3)).method_46431());
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.visuals.title"),
                b -> McClient.setScreen(new VisualsScreen(this))).method_46431());
        cam.add(class_4185.method_46430(class_2561.method_43471("hindsight.photo.button"),
                b -> McClient.setScreen(new PhotoScreen(this, "timelapse"))).method_46431());
        // Host and guest share the same close path and differ only in the label; the method_25419
        // override below decides what closing does.
        cam.add(class_4185.method_46430(class_2561.method_43471(host ? "hindsight.play.exit" : "hindsight.play.leave"),
                b -> method_25419()).method_46431());
        // Nine weights totalling 34. With field_22789 at 400, available is 400 − 12 − 3 × 8 = 364,
        // so the first button gets 364 × 6 / 34 = 64 pixels.
        layoutRow(cam, new int[] { 6, 5, 4, 4, 2, 3, 4, 3, 3 }, rowCamera());

        // The milestone name form sits in the top strip.
        int mx = field_22789 / 2 - 100;
        // The form is centred: 140 + 3 + 36 + 3 + 18 = 200 pixels starting 100 left of the middle.
        // It is added with method_37063 directly, not control, so hiding the bar never hides an
        // open form.
        milestoneName = method_37063(new class_342(field_22793, mx, 3, 140, 18,
                class_2561.method_43471("hindsight.play.milestone_name")));
        // Caps typing at the name length Payloads allows.
        milestoneName.method_1880(Payloads.MAX_NAME);
        milestoneSave = method_37063(class_4185.method_46430(
                class_2561.method_43471("hindsight.play.milestone_save"), b -> {
                    // Reads the typed text before openMilestone(false) hides the form.
                    playback.addMilestone(milestoneName.method_1882());
                    openMilestone(false);
                }).method_46434(mx + 143, 3, 36, 18).method_46431());
        milestoneCancel = method_37063(class_4185.method_46430(class_2561.method_43470("x"),
                b -> openMilestone(false)).method_46434(mx + 182, 3, 18, 18).method_46431());
        // Reapplies naming, so a rebuild with the form open keeps it open, though the field is
        // then cleared and refocused.
        openMilestone(naming);

        // Starts visible; the next tick recomputes visibility from controlsShown.
        showControls(true);
    }

    /** Adds a widget and remembers it as part of the hideable bar. */
    private <T extends class_339> T control(T widget) {
        // The widget is remembered for hiding, then passed to method_37063, whose return value is
        // handed back so callers keep a typed reference.
        controls.add(widget);
        return method_37063(widget);
    }

    /** Lays a row of buttons across the full width, proportioned by {@code weights}. */
    private void layoutRow(List<class_4185> buttons, int[] weights, int y) {
        // Each button gets its weight's share of the width left after gaps, rounded down. For the
        // play row at field_22789 = 400, the total is 22 and available is 400 − 12 − 15 = 373, so
        // the first button gets 373 × 3 / 22 = 50.
        int total = 0;
        for (int w : weights) total += w;
        int available = field_22789 - 12 - GAP * (buttons.size() - 1);
        int x = 6;
        for (int i = 0; i < buttons.size(); i++) {
            // The last button runs to 6 pixels from the right edge instead, absorbing the rounding
            // remainder.
            int w = i == buttons.size() - 1 ? field_22789 - 6 - x : available * weights[i] / total;
            class_4185 b = buttons.get(i);
            b.method_46421(x);
            b.method_46419(y);
            b.method_25358(w);
            b.method_53533(18);
            // Every laid-out button joins the hideable bar through control.
            control(b);
            x += w + GAP;
        }
    }

    /**
     * Opening clears and focuses the name field. Closing only hides the three widgets and leaves
     * the text.
     */
    private void openMilestone(boolean open) {
        naming = open;
        milestoneName.field_22764 = open;
        milestoneSave.field_22764 = open;
        milestoneCancel.field_22764 = open;
        if (open) {
            milestoneName.method_1852("");
            method_25395(milestoneName);
        }
    }

    private void showControls(boolean show) {
        for (class_339 w : controls) w.field_22764 = show;
    }

    private boolean controlsShown() {
        // A forced value wins over everything, even an open form.
        if (forceControls != null) return forceControls;
        // Otherwise the controls are hidden only while playing with a still mouse and no open
        // form. Because idleTicks is bumped before this check, they hide on the 60th quiet tick.
        return idleTicks < HIDE_AFTER || !playback.playing() || naming;
    }

    // ----- labels -----------------------------------------------------------

    private class_2561 playLabel() {
        // Counts as the end only when stopped with the clock at or past the length, which turns
        // Play into Replay.
        boolean atEnd = !playback.playing() && playback.clock() >= playback.length();
        return class_2561.method_43471(playback.playing() ? "hindsight.play.pause"
                : atEnd ? "hindsight.play.replay" : "hindsight.play.play");
    }

    private class_2561 lengthLabel() {
        return class_2561.method_43469("hindsight.play.length",
                SetupScreen.lengthText(playback.lengthSeconds()));
    }

    private class_2561 filterLabel() {
        String who = playback.filterName();
        // A null name shows the everyone label.
        return who == null
                ? class_2561.method_43471("hindsight.play.who_everyone")
                : class_2561.method_43469("hindsight.play.who", who);
    }

    private class_2561 cameraLabel() {
        CameraController.Mode m = playback.camera.mode();
        // Builds the key from the enum constant's lower-cased name, so each mode needs a matching
        // key. Locale.ROOT keeps the lower-casing the same in every user locale.
        return class_2561.method_43471("hindsight.camera." + m.name().toLowerCase(Locale.ROOT));
    }

    private class_2561 speedLabel() {
        double s = playback.camera.speed();
        // Zero shows the off label; any other speed is truncated to an int, so 2.7 reads as 2.
        return s == 0 ? class_2561.method_43471("hindsight.play.spin_off")
                : class_2561.method_43469("hindsight.play.spin", (int) s);
    }

    // ----- per tick ---------------------------------------------------------

    @Override
    public void method_25393() {
        // Once another playback or none is active, method_25419 falls through to super, and the
        // early return keeps the rest from reading the stale playback.
        if (ClientPlayback.active() != playback) {
            method_25419();
            return;
        }
        // Counted every tick and reset only by trackMouse during rendering.
        idleTicks++;
        showControls(controlsShown());
        // Overwrites the slider value from the clock every tick.
        scrubber.follow();
        playButton.method_25355(playLabel());
        lengthButton.method_25355(lengthLabel());
        filterButton.method_25355(filterLabel());
    }

    private void trackMouse(int mouseX, int mouseY) {
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // The first sample only records the position.
            if (lastMouseX >= 0) idleTicks = 0;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // While this playback is active, closing stops it instead of leaving the screen. If that
        // makes it inactive, the tick check then closes through super.
        if (ClientPlayback.active() == playback) playback.stop();
        else super.method_25419();
    }

    // ----- drawing ----------------------------------------------------------

    private void draw(Gfx g) {
        // The top strip is drawn when controls are shown or while naming, so the form keeps its
        // backdrop even when forceControls hides the bar.
        boolean shown = controlsShown();

        if (shown || naming) {
            g.fill(0, 0, field_22789, 24, 0x90000000);

            // Whose build is being watched.
            if (!naming) {
                // Skipped while naming because the form occupies the middle of the strip.
                String who = playback.host
                        ? class_2561.method_43471("hindsight.play.yours").getString()
                        : class_2561.method_43469("hindsight.play.watching", playback.hostName).getString();
                g.text(field_22793, who, 8, 8, 0xFFFFD27A);
            }
        }

        // Date of the shown moment, when known.
        long ms = playback.epochMsNow();
        // A time of zero or less is treated as unknown, and no date is drawn.
        if (ms > 0) {
            String date = DATE.format(Instant.ofEpochMilli(ms));
            // Right-aligned: the text width plus an 8-pixel margin is taken from the right edge.
            g.text(field_22793, date, field_22789 - 8 - field_22793.method_1727(date), 8, 0xFFE0E0E0);
        }

        if (shown) {
            // The backdrop starts 8 pixels above the slider row, so it also covers the tick marks
            // drawn 6 pixels above it.
            g.fill(0, rowScrub() - 8, field_22789, field_22790, 0x90000000);
            int sx = 6;
            int sw = field_22789 - 12;
            int sy = rowScrub();
            drawMilestoneTicks(g, sx, sw, sy - 6, sy);
        } else {
            // Controls hidden: a thin progress strip along the bottom edge.
            double len = playback.length();
            // The fraction is clamped at 1 so an overrunning clock can't overdraw, and a length of
            // zero or less gives an empty bar instead of a division by zero. With width 400 and
            // clock 30 of 120, the bar is 100 pixels.
            int w = len <= 0 ? 0 : (int) (field_22789 * Math.min(1, playback.clock() / len));
            g.fill(0, field_22790 - 2, field_22789, field_22790, 0x60000000);
            g.fill(0, field_22790 - 2, w, field_22790, 0xC0FFD27A);
            // The milestones are marked on the strip itself.
            drawMilestoneTicks(g, 0, field_22789, field_22790 - 6, field_22790 - 2);
        }

        String banner = playback.banner();
        if (banner != null) {
            // Fades out at 12 alpha per banner tick left and is capped at 255. It is fully opaque
            // while 22 or more ticks are left (21 × 12 = 252).
            int alpha = Math.min(255, playback.bannerTicks() * 12);
            int w2 = field_22793.method_1727(banner) + 24;
            g.fill(field_22789 / 2 - w2 / 2, 36, field_22789 / 2 + w2 / 2, 56,
                    (alpha * 0x90 / 255) << 24);
            g.centered(field_22793, banner, field_22789 / 2, 42, (alpha << 24) | 0xFFD27A);
        }
    }

    /** Tick marks for the milestones, positioned along whatever strip is being drawn. */
    private void drawMilestoneTicks(Gfx g, int x, int w, int top, int bottom) {
        // Milestones whose clock is NaN are skipped. Ticks are inset 4 pixels at each end so marks
        // at time zero or at the end still fit: with x 6, w 388 and length 100, a milestone at 50
        // lands at 6 + 4 + 190 = 200.
        List<Payloads.MilestoneInfo> milestones = playback.milestones();
        double len = playback.length();
        for (int i = 0; i < milestones.size(); i++) {
            double t = playback.milestoneClock(i);
            if (Double.isNaN(t) || len <= 0) continue;
            int mx = x + 4 + (int) ((w - 8) * (t / len));
            g.fill(mx - 1, top, mx + 1, bottom, 0xFFFFD27A);
        }
    }

    // ----- render -----------------------------------------------------------

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // The mouse is sampled once per render, which is what resets idleTicks.
        trackMouse(mouseX, mouseY);
        draw(new Gfx(g));
    }
}
