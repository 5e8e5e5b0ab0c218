/*
 * Shows a server-sent grid of per-cell change counts as a square heatmap, lets the player hover or
 * click a cell, and sends a request for the box covering the changed cells around the selected
 * one. The constructor derives the grid width and the total change count from the payload. The
 * same side/left/top layout feeds both drawing and cellAt, so clicks land on the cells that were
 * drawn. Selection state drives both the highlight and whether the timelapse button is enabled.
 */
package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.net.Payloads;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A top-down heatmap of the nearby build activity: each cell is a patch of ground, coloured by how
 * recently it changed and brightened by how much. Click a patch to select it, then request the
 * timelapse of the area around it.
 */
public final class ChangeMapScreen extends class_437 {
  /**
   * Formats map.since() in the local time zone for the header line.
   */
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());

  private final Payloads.SChangeMap map;
  private final int cells;
  private final int total;
  /**
   * -1 means no cell is selected; select, draw and timelapseHere all test for it.
   */
  private int selected = -1;
  /**
   * Stays null until method_25426 builds the buttons, which is why select checks it before use.
   */
  private class_4185 timelapseButton;

  public ChangeMapScreen(Payloads.SChangeMap map) {
    super(class_2561.method_43471("hindsight.map.title"));
    this.map = map;
    // The grid is treated as square; for example, a count array of 256 entries gives 16 cells per
    // side.
    this.cells = (int) Math.round(Math.sqrt(map.count().length));
    int t = 0;
    for (int c : map.count()) t += c;
    // Used by draw to choose the empty-map message when nothing changed anywhere.
    this.total = t;
  }

  public Payloads.SChangeMap map() {
    return map;
  }

  public int selected() {
    return selected;
  }

  private int side() {
    // The square fits within the width less 24 and the height less 84, leaving room for the header
    // and buttons, but never shrinks below 64. For example, a 400x300 screen gives min(376, 216) =
    // 216.
    return Math.max(64, Math.min(field_22789 - 24, field_22790 - 84));
  }

  private int left() {
    return (field_22789 - side()) / 2;
  }

  private int top() {
    return 30;
  }

  @Override
  protected void method_25426() {
    int y = top() + side() + 8;
    int w = Math.min(150, field_22789 / 2 - 6);
    timelapseButton =
        method_37063(
            class_4185.method_46430(class_2561.method_43471("hindsight.map.timelapse"), b -> timelapseHere())
                .method_46434(field_22789 / 2 - w - 2, y, w, 20)
                .method_46431());
    method_37063(
        class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
            .method_46434(field_22789 / 2 + 2, y, w, 20)
            .method_46431());
    // Buttons are rebuilt here, so the kept selection is re-applied to set the timelapse button's
    // enabled state again.
    select(selected);
  }

  /** The cell index under a screen point, or -1. {@code mx}/{@code my} are doubles (from input). */
  private int cellAt(double mx, double my) {
    // Kept fractional, so 216 pixels over 16 cells gives 13.5 pixels per cell.
    double cs = (double) side() / cells;
    // Checked before the cast, because a point half a cell left of the map would otherwise
    // truncate to column 0.
    if (mx < left() || my < top()) return -1;
    int cx = (int) ((mx - left()) / cs);
    int cz = (int) ((my - top()) / cs);
    if (cx < 0 || cz < 0 || cx >= cells || cz >= cells) return -1;
    return cz * cells + cx;
  }

  public void select(int cell) {
    this.selected = cell;
    // The button is enabled only when a cell is selected and that cell has at least one change.
    if (timelapseButton != null) timelapseButton.field_22763 = selected >= 0 && map.count()[selected] > 0;
  }

  private boolean click(double x, double y) {
    int c = cellAt(x, y);
    if (c < 0) return false;
    select(c);
    return true;
  }

  @Override
  public boolean method_25402(double x, double y, int button) {
    // Clicks outside the grid fall through to the superclass, so the buttons still receive them.
    return click(x, y) || super.method_25402(x, y, button);
  }

  /**
   * The box that covers the connected changed cells around {@code cell} rather than the single patch.
   * Breadth-first over neighbouring changed cells, reaching at most three cells out in each direction.
   * Vertically it spans the lowest to the tallest change found, padded by a block above and below.
   */
  public Box areaAround(int cell) {
    // The cell index is row-major: column = index % cells and row = index / cells.
    int cx0 = cell % cells;
    int cz0 = cell / cells;
    boolean[] seen = new boolean[map.count().length];
    Deque<Integer> todo = new ArrayDeque<>();
    todo.add(cell);
    seen[cell] = true;

    int minCx = cx0, maxCx = cx0, minCz = cz0, maxCz = cz0;
    int minY = map.minY()[cell], maxY = map.maxY()[cell];
    while (!todo.isEmpty()) {
      int i = todo.poll();
      int cx = i % cells;
      int cz = i / cells;
      minCx = Math.min(minCx, cx);
      maxCx = Math.max(maxCx, cx);
      minCz = Math.min(minCz, cz);
      maxCz = Math.max(maxCz, cz);
      minY = Math.min(minY, map.minY()[i]);
      maxY = Math.max(maxY, map.maxY()[i]);

      int[][] around = {{cx + 1, cz}, {cx - 1, cz}, {cx, cz + 1}, {cx, cz - 1}};
      for (int[] n : around) {
        if (n[0] < 0 || n[1] < 0 || n[0] >= cells || n[1] >= cells) continue;
        // Rejects neighbours 4 or more cells from the start in either axis, so the area is at most
        // a 7x7 block of cells.
        if (Math.abs(n[0] - cx0) >= 4 || Math.abs(n[1] - cz0) >= 4) continue;
        int j = n[1] * cells + n[0];
        // The start cell is seeded unconditionally, but neighbours join only if they have changes.
        if (!seen[j] && map.count()[j] != 0) {
          seen[j] = true;
          todo.add(j);
        }
      }
    }

    // Converts cell columns to inclusive world coordinates. For example, origin 0, cell size 8 and
    // columns 2..4 give x from 16 to 39.
    int cs = map.cell();
    return new Box(
        map.originX() + minCx * cs,
        minY - 1,
        map.originZ() + minCz * cs,
        map.originX() + (maxCx + 1) * cs - 1,
        maxY + 1,
        map.originZ() + (maxCz + 1) * cs - 1);
  }

  /**
   * Request the timelapse of the area around the selected patch.
   *
   * <p>If the area lies beyond the render distance, say so in chat instead of sending the request.
   */
  public void timelapseHere() {
    // Mirrors the button's enabled rule, so a call made with no usable selection does nothing.
    if (selected < 0 || map.count()[selected] == 0) return;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null) return;

    Box box = areaAround(selected);
    double dx = box.centerX() - mc.field_1724.method_23317();
    double dz = box.centerZ() - mc.field_1724.method_23321();
    // Horizontal distance only, truncated to whole blocks.
    int distance = (int) Math.sqrt(dx * dx + dz * dz);
    // The options value times 16, less one chunk's worth; for example, 12 gives 176 blocks.
    int loaded = mc.field_1690.method_42503().method_41753() * 16 - 16;
    if (distance > loaded) {
      McClient.chat(
          class_2561.method_43469("hindsight.map.far", (int) box.centerX(), (int) box.centerZ(), distance));
      return;
    }

    // The screen is closed before the request is sent.
    McClient.setScreen(null);
    HindsightClient.send(new Payloads.CMapArea(box));
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  @Override
  public void method_25419() {
    McClient.setScreen(null);
  }

  private int colour(int i) {
    int age = map.age()[i];
    int c = map.count()[i];
    int rgb =
        age < 60 ? 0xFF7A1E // under an hour: orange
            : age < 1440 ? 0xFFD23C // under a day: yellow
                : age < 10080 ? 0x3CC878 // under a week: green
                    : 0x3C78DC; // older: blue
    // Alpha grows with log2 of the count: 1 change gives 150, 7 give 230, and 12 or more are
    // capped at 255.
    int alpha = Math.min(255, 110 + (int) (40 * Math.log(c + 1) / Math.log(2)));
    // Alpha occupies the top byte above the 24-bit colour.
    return (alpha << 24) | rgb;
  }

  private String ago(int minutes) {
    if (minutes < 1) return class_2561.method_43471("hindsight.map.ago.now").getString();
    if (minutes < 60) return class_2561.method_43469("hindsight.map.ago.min", minutes).getString();
    // Below 2880 minutes the age shows in hours, so 47 hours reads as 47 hours and 2880 minutes
    // reads as 2 days.
    if (minutes < 2880) return class_2561.method_43469("hindsight.map.ago.hours", minutes / 60).getString();
    return class_2561.method_43469("hindsight.map.ago.days", minutes / 1440).getString();
  }

  private void draw(Gfx g, int mouseX, int mouseY) {
    g.fill(0, 0, field_22789, field_22790, 0xC0101010);
    int l = left();
    int t = top();
    int s = side();
    double cs = (double) s / cells;
    // A border one pixel wider than the map on every side.
    g.fill(l - 1, t - 1, l + s + 1, t + s + 1, 0xFF303040);

    for (int i = 0; i < map.count().length; i++) {
      if (map.count()[i] == 0) continue;
      int cx = i % cells;
      int cz = i / cells;
      int x1 = l + (int) (cx * cs);
      int y1 = t + (int) (cz * cs);
      int x2 = l + (int) ((cx + 1) * cs);
      int y2 = t + (int) ((cz + 1) * cs);
      // Forces at least one pixel when cells are narrower than a pixel.
      g.fill(x1, y1, Math.max(x1 + 1, x2), Math.max(y1 + 1, y2), colour(i));
    }
    if (selected >= 0) {
      int cx = selected % cells;
      int cz = selected / cells;
      int x1 = l + (int) (cx * cs);
      int y1 = t + (int) (cz * cs);
      int x2 = l + (int) ((cx + 1) * cs);
      int y2 = t + (int) ((cz + 1) * cs);
      // Four one-pixel white strips outline the selected cell just outside its edges.
      g.fill(x1 - 1, y1 - 1, x2 + 1, y1, 0xFFFFFFFF);
      g.fill(x1 - 1, y2, x2 + 1, y2 + 1, 0xFFFFFFFF);
      g.fill(x1 - 1, y1, x1, y2, 0xFFFFFFFF);
      g.fill(x2, y1, x2 + 1, y2, 0xFFFFFFFF);
    }
    // A 4x4 white marker at the centre of the map square.
    int px = l + s / 2;
    int pz = t + s / 2;
    g.fill(px - 2, pz - 2, px + 2, pz + 2, 0xFFFFFFFF);

    String when = DATE.format(Instant.ofEpochMilli(map.since()));
    String since =
        class_2561.method_43469(map.sinceVisit() ? "hindsight.map.since_visit" : "hindsight.map.since", when)
            .getString();
    g.centered(field_22793, field_22785.getString() + " " + since, field_22789 / 2, 8, 0xFFFFFFFF);
    g.centered(
        field_22793, class_2561.method_43471("hindsight.map.legend").getString(), field_22789 / 2, 18, 0xFF909090);

    int hover = cellAt(mouseX, mouseY);
    // Hovering over a changed cell takes priority; otherwise the selected cell's details are
    // shown.
    int show = hover >= 0 && map.count()[hover] > 0 ? hover : selected;
    String line;
    if (total == 0) {
      line = class_2561.method_43471("hindsight.map.empty").getString();
    } else if (show >= 0 && map.count()[show] > 0) {
      int cx = show % cells;
      int cz = show / cells;
      // Reports the world coordinates of the cell's centre rather than its corner.
      int half = map.cell() / 2;
      // A negative actor index has no entry in the actors list, so it is shown as "?".
      String who = map.actor()[show] >= 0 ? map.actors().get(map.actor()[show]) : "?";
      line =
          class_2561.method_43469(
                  "hindsight.map.cell",
                  map.originX() + cx * map.cell() + half,
                  map.originZ() + cz * map.cell() + half,
                  map.count()[show],
                  who,
                  ago(map.age()[show]))
              .getString();
    } else {
      line = class_2561.method_43469("hindsight.map.cell_pick", total).getString();
    }
    g.centered(field_22793, line, field_22789 / 2, t + s + 32, 0xFFE0E0E0);
  }

  public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    draw(new Gfx(graphics), mouseX, mouseY);
  }
}
