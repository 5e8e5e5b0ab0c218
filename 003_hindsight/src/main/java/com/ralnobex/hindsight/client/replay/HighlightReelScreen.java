/*
 * Offers four ways to film the highlight reel: two styles for this recording and two that also
 * cover other recordings of the same span. The plan and the count of those other recordings are
 * computed once in the constructor and reused for the note, the enabled states and the layout. The
 * note is wrapped to the panel width, and top(), buttonsTop() and panelHeight() each re-wrap it,
 * so every position shifts with its line count. Each choice switches back to the parent screen,
 * then posts HighlightReel's returned message to chat.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Asks how the highlight reel should be filmed before building it. */
public final class HighlightReelScreen extends class_437 {

  /**
   * Panel width in pixels, used both for the buttons and as the wrap width of the note.
   */
  private static final int W = 260;

  private final class_437 parent;
  private final ReplayViewer viewer;
  /**
   * Fixed at construction, so markers added while the screen is open are not reflected.
   */
  private final HighlightReel.Plan plan;

  /** Other recordings covering the reel's span. Worked out once, because it
   *  decides whether the everyone-shots are offered at all. */
  private final int others;

  public HighlightReelScreen(class_437 parent, ReplayViewer viewer) {
    super(class_2561.method_43471("hindsight.reel.title"));
    this.parent = parent;
    this.viewer = viewer;
    this.plan = HighlightReel.plan(viewer);
    // Searches from the first clip's start to the last clip's end; an empty plan skips the search
    // and counts zero.
    this.others = plan.clips().isEmpty() ? 0
            : SyncedViews.find(viewer,
                    plan.clips().getFirst()[0], plan.clips().getLast()[1]).size();
  }

  private String note() {
    return plan.clips().isEmpty()
            ? class_2561.method_43471("hindsight.reel.none").getString()
            : class_2561.method_43469("hindsight.reel.note", plan.clips().size(),
                    ReplayHud.time(plan.totalMs())).getString() + " "
              + class_2561.method_43469(others > 0
                      ? "hindsight.reel.others" : "hindsight.reel.no_others", others).getString();
  }

  // The note can run to two lines, so everything below it moves with it.
  private int buttonsTop() {
    // Title gap of 18, then 10 pixels per wrapped note line, then 8; a two-line note puts the
    // buttons at top+46.
    return top() + 18 + wrap(note(), W).size() * 10 + 8;
  }

  private int panelHeight() {
    // The Cancel button ends 116 below buttonsTop, so 110 + 8 leaves a small margin under it.
    return buttonsTop() - top() + 110 + 8;
  }

  /**
   * Uses the guess because panelHeight calls buttonsTop, which calls top; the guess works out to
   * the same value without that loop.
   */
  private int top() { return Math.max(8, (field_22790 - panelHeightGuess()) / 2); }
  private int panelHeightGuess() { return 18 + wrap(note(), W).size() * 10 + 8 + 110 + 8; }

  @Override
  protected void method_25426() {
    int x = (field_22789 - W) / 2;
    int y = buttonsTop();
    boolean any = !plan.clips().isEmpty();

    class_4185 eyes = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.reel.eyes"),
            b -> make(HighlightReel.Style.EYES)).method_46434(x, y, W, 20).method_46431());
    class_4185 beside = method_37063(class_4185.method_46430(class_2561.method_43471("hindsight.reel.beside"),
            b -> make(HighlightReel.Style.BESIDE)).method_46434(x, y + 22, W, 20).method_46431());
    // These flags are turned off when the plan has no clips.
    eyes.field_22763 = any;
    beside.field_22763 = any;

    // Everyone, from inside the replay. Disabled when no other recording
    // covers the reel.
    class_4185 everyoneEyes = method_37063(class_4185.method_46430(
            class_2561.method_43469("hindsight.reel.everyone_eyes", others),
            b -> makeEveryone(HighlightReel.Style.EYES)).method_46434(x, y + 48, W, 20).method_46431());
    class_4185 everyoneBeside = method_37063(class_4185.method_46430(
            class_2561.method_43471("hindsight.reel.everyone_beside"),
            b -> makeEveryone(HighlightReel.Style.BESIDE)).method_46434(x, y + 70, W, 20).method_46431());
    // Also off when no other recording covers the span, so the everyone-shots only appear usable
    // if there is someone else to film.
    everyoneEyes.field_22763 = any && others > 0;
    everyoneBeside.field_22763 = any && others > 0;

    method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> method_25419())
            .method_46434(x, y + 96, W, 20).method_46431());
  }

  private void make(HighlightReel.Style style) {
    // The parent screen is restored first; make then builds and queues the reel, and its result or
    // refusal goes to chat.
    McClient.setScreen(parent);
    McClient.chat(HighlightReel.make(viewer, style));
  }

  private void makeEveryone(HighlightReel.Style style) {
    McClient.setScreen(parent);
    McClient.chat(HighlightReel.makeEveryone(viewer, style));
  }

  @Override
  public boolean method_25421() { return false; }

  @Override
  public void method_25419() { McClient.setScreen(parent); }

  private void draw(Gfx g) {
    int x = (field_22789 - W) / 2;
    int top = top();
    // The panel runs from just above the title to panelHeight below top, covering the note and all
    // five buttons.
    g.fill(x - 8, top - 6, x + W + 8, top + panelHeight(), 0xC0101010);
    g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);
    int y = top + 18;
    // Lines step 10 pixels, matching the 10 per line that buttonsTop reserves.
    for (String line : wrap(note(), W))
    {
      g.centered(field_22793, line, field_22789 / 2, y, 0xFFB0B0B0);
      y += 10;
    }
  }

  /**
   * Greedy wrap by rendered pixel width. A single word wider than maxWidth still gets its own
   * line, and empty text yields no lines.
   */
  private List<String> wrap(String text, int maxWidth) {
    List<String> lines = new ArrayList<>();
    StringBuilder line = new StringBuilder();
    for (String word : text.split(" ")) {
      String candidate = line.isEmpty() ? word : line + " " + word;
      // A line is only broken when it already holds a word, so the first word always fits into an
      // empty line.
      if (!line.isEmpty() && field_22793.method_1727(candidate) > maxWidth) {
        lines.add(line.toString());
        line = new StringBuilder(word);
      } else {
        line = new StringBuilder(candidate);
      }
    }
    if (!line.isEmpty()) lines.add(line.toString());
    return lines;
  }

  @Override
  public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    draw(new Gfx(graphics));
  }
}
