/*
 * Lets the user reshape an area box face by face, then sends a CStart with the box and the sharing
 * choice. Each nudge replaces the box and arms an 8-tick countdown. method_25393 redraws the
 * outline every 6 ticks and, when the countdown ends, sends CAreaInfo for the current box. update
 * replaces the box, change count and actors from a new SArea. The HUD is hidden while the panel is
 * open and restored in method_25432, and the chosen length is saved to ClientConfig only on start.
 */
package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.BoxOutline;
import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.net.Payloads;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The panel for marking an area. It sits at the screen's right edge so the
 * outlined box stays visible in the world while you shape it face by face.
 */
public final class SetupScreen extends class_437 {
    /**
     * Panel width; panelX keeps the panel 4 pixels from the right edge.
     */
    private static final int PANEL_W = 196;
    /**
     * The same index selects a face's label key in draw and is passed to growFace through nudge.
     */
    private static final String[] FACES = { "west", "east", "down", "up", "north", "south" };

    private Box box;
    private int changes;
    private List<String> actors;
    /**
     * Fixed at construction; update does not change it.
     */
    private final boolean canShare;
    private boolean shared;
    /**
     * How far each minus or plus moves a face, toggled between 1 and 8.
     */
    private int step = 1;
    private int length = ClientConfig.lengthSeconds;
    /**
     * -1 means idle. Each nudge sets it to 8, so rapid nudges keep restarting the countdown, and a
     * single CAreaInfo goes out after 8 quiet ticks.
     */
    private int pendingInfo = -1;
    private int ticks;

    public SetupScreen(Payloads.SArea area) {
        super(class_2561.method_43471("hindsight.setup.title"));
        this.box = area.box();
        this.changes = area.changes();
        this.actors = area.actors();
        this.canShare = area.canShare();
    }

    public Box box() {
        return box;
    }

    public void update(Payloads.SArea area) {
        this.box = area.box();
        this.changes = area.changes();
        this.actors = area.actors();
    }

    private int panelX() {
        return field_22789 - PANEL_W - 4;
    }

    @Override
    protected void method_25426() {
        // Hide the HUD while the panel is open, remembering its earlier state once.
        if (!hudSaved) { hudSaved = true; hudWasHidden = McClient.hudHidden(); }
        // Applied on every layout; the guard above protects only the remembered value.
        McClient.setHudHidden(true);

        int x = panelX() + 6;
        int inner = PANEL_W - 12;
        int cell = inner / 2;

        // Two faces per row, each with a minus and a plus at the right of its cell.
        for (int f = 0; f < 6; f++) {
            final int face = f;
            // Cells alternate left and right by f % 2 and rows advance by f / 2, so faces 0–1 sit
            // at y 52, 2–3 at 72 and 4–5 at 92.
            int cx = x + (f % 2) * cell;
            int cy = FACES_Y + (f / 2) * ROW;
            method_37063(class_4185.method_46430(class_2561.method_43470("-"),
                    b -> nudge(face, -step)).method_46434(cx + cell - 40, cy, 18, BUTTON_H).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("+"),
                    b -> nudge(face, step)).method_46434(cx + cell - 21, cy, 18, BUTTON_H).method_46431());
        }

        int y = 114;
        // The face buttons' lambdas read step when clicked, so they pick up a change without a
        // rebuild.
        method_37063(class_4185.method_46430(stepLabel(),
                b -> { step = step == 1 ? 8 : 1; b.method_25355(stepLabel()); })
                .method_46434(x, y, inner, BUTTON_H).method_46431());
        watchButton = method_37063(class_4185.method_46430(watchLabel(), b -> toggleShared())
                .method_46434(x, y + 20, inner, BUTTON_H).method_46431());
        // Disabled when sharing isn't allowed; toggleShared checks canShare again for calls from
        // elsewhere.
        watchButton.field_22763 = canShare;
        lengthButton = method_37063(class_4185.method_46430(lengthLabel(), b -> cycleLength())
                .method_46434(x, y + 40, inner, BUTTON_H).method_46431());
        int half = (inner - 4) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.setup.start"), b -> start())
                .method_46434(x, y + 60 + 4, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> method_25419())
                .method_46434(x + half + 4, y + 60 + 4, half, 20).method_46431());

        // draw sizes the backdrop from this value. Layout sets it to 114 + 90 = 204; before the
        // first layout it is 200.
        panelBottom = y + 60 + 4 + 20 + 6;
    }

    private int panelBottom = 200;
    private class_4185 watchButton;
    private class_4185 lengthButton;

    public void toggleShared() {
        if (!canShare) return;
        shared = !shared;
        watchButton.method_25355(watchLabel());
    }

    public void cycleLength() {
        int i = 0;
        while (i < ClientPlayback.LENGTHS.length && ClientPlayback.LENGTHS[i] <= length) i++;
        // Takes the first entry larger than the current length and wraps to index 0 past the end.
        // If LENGTHS ascends, this steps to the next longer option, and a length missing from the
        // list jumps to the next larger one.
        length = ClientPlayback.LENGTHS[i % ClientPlayback.LENGTHS.length];
        lengthButton.method_25355(lengthLabel());
    }

    /** HUD visibility from before the screen opened, restored when it is removed. */
    private boolean hudSaved;
    private boolean hudWasHidden;

    @Override
    public void method_25432() {
        // Restores the state remembered on the first layout.
        McClient.setHudHidden(hudWasHidden);
    }

    private class_2561 stepLabel() {
        return class_2561.method_43469("hindsight.setup.step", step);
    }

    private class_2561 watchLabel() {
        return class_2561.method_43471(shared
                ? "hindsight.setup.watch_everyone" : "hindsight.setup.watch_me");
    }

    private class_2561 lengthLabel() {
        return class_2561.method_43469("hindsight.setup.length", lengthText(length));
    }

    public static String lengthText(int seconds) {
        // Below 60 shows seconds; otherwise whole minutes with the remainder dropped, so 90 passes
        // 1 to the minutes text.
        return seconds < 60
                ? class_2561.method_43469("hindsight.time.seconds", seconds).getString()
                : class_2561.method_43469("hindsight.time.minutes", seconds / 60).getString();
    }

    public void nudge(int face, int amount) {
        // growFace returns a Box that replaces the field.
        box = box.growFace(face, amount);
        pendingInfo = 8;
    }

    public void start() {
        // The length is persisted only here, so cancelling discards a changed length.
        ClientConfig.lengthSeconds = length;
        ClientConfig.save();
        HindsightClient.send(new Payloads.CStart(box, shared));
        method_25419();
    }

    @Override
    public void method_25393() {
        ticks++;
        // Redrawn every 6 ticks rather than every tick.
        if (ticks % 6 == 0) BoxOutline.draw(box);
        // Counts down only while positive; on reaching 0 it sends the request and parks at -1.
        if (pendingInfo > 0 && --pendingInfo == 0) {
            pendingInfo = -1;
            HindsightClient.send(new Payloads.CAreaInfo(box));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Layout of the face rows.
    private static final int FACES_Y = 52;
    private static final int ROW = 20;
    private static final int BUTTON_H = 18;

    /** Draws the panel background and its text. */
    private void draw(Gfx g) {
        int px = panelX();
        // Without sharing, 12 extra pixels fit the notice drawn at panelBottom + 1. The backdrop
        // is clipped 4 pixels above field_22790.
        int bottom = canShare ? panelBottom : panelBottom + 12;
        g.fill(px, 4, px + PANEL_W, Math.min(field_22790 - 4, bottom), 0xB0101418);

        int x = px + 6;
        int inner = PANEL_W - 12;
        int cell = inner / 2;

        // Title and stats, then the face labels.
        g.text(field_22793,
                field_22785.getString() + "  ·  "
                        + class_2561.method_43469("hindsight.setup.size", box.sizeX(), box.sizeY(), box.sizeZ()).getString(),
                x, 9, 0xFFFFD27A);
        g.text(field_22793,
                class_2561.method_43469("hindsight.setup.changes", String.format("%,d", changes)).getString(),
                x, 21, 0xFFE0E0E0);
        g.text(field_22793,
                trim(class_2561.method_43469("hindsight.setup.by", builders()).getString(), inner),
                x, 33, 0xFFA0A0A0);

        for (int f = 0; f < 6; f++) {
            g.text(field_22793, class_2561.method_43471("hindsight.face." + FACES[f]).getString(),
                    x + (f % 2) * cell, FACES_Y + (f / 2) * ROW + 5, 0xFFFFFFFF);
        }

        if (!canShare) {
            g.text(field_22793, trim(class_2561.method_43471("hindsight.setup.share_off").getString(), inner),
                    x, panelBottom + 1, 0xFF909090);
        }
    }

    private String builders() {
        // An empty list shows a dash, and an empty name is shown with the hindsight.actor.other
        // text.
        if (actors.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        for (String a : actors) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.isEmpty() ? class_2561.method_43471("hindsight.actor.other").getString() : a);
        }
        return sb.toString();
    }

    private String trim(String s, int maxWidth) {
        // Drops one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so a very narrow width can still overflow.
        if (field_22793.method_1727(s) <= maxWidth) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // ----- render -----------------------------------------------------------

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(new Gfx(g));
    }
}
