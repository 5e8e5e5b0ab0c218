/*
 * Builds a two-column grid of buttons over static ClientConfig export fields and repaints the
 * panel and the warning notes under them. Each button pairs a label supplier with a change action.
 * A click runs the change, saves the config and calls rebuild(), which clears every widget and
 * runs method_25426 again so labels, layout and notes match the new values. method_25426 sizes the
 * warning block from notes() before it places anything, then lays out the setting cells and a
 * bottom row of Done plus optional export and queue buttons. It records top and bottom, and draw
 * uses them with rows.size() to paint the panel and notes.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.ui.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Every export setting as a switchable button, applying (and saving) as it changes. */
public final class ExportSettingsScreen extends class_437 {

  /**
   * Only rows.size() is read back, in draw, to find where the notes start under the grid.
   */
  private record Row(class_4185 button, Supplier<class_2561> label) {}

  /**
   * Panel width in pixels, shared by the two setting columns and the bottom button row.
   */
  private static final int W = 400;

  private final class_437 parent;
  /**
   * May be null, in which case no Export button is added to the bottom row.
   */
  private final Runnable export;
  // When set, this viewer's export can be added to the queue from here too.
  private ReplayViewer queueFrom;
  /**
   * Cleared and refilled on every init, so its size always matches the buttons currently on
   * screen.
   */
  private final List<Row> rows = new ArrayList<>();
  /**
   * Looked up again on each init; null makes notes() report it missing and enables the WEBM note.
   */
  private String ffmpeg;

  /** Rows of setting buttons, in two columns. */
  private static final int SETTING_ROWS = 8;
  /**
   * Set by method_25426 and read by draw for the panel edges; bottom sits 24 pixels below the
   * bottom-row buttons.
   */
  private int top;
  private int bottom;

  public ExportSettingsScreen(class_437 parent, Runnable export) {
    super(class_2561.method_43471("hindsight.export.settings"));
    this.parent = parent;
    this.export = export;
  }

  public ExportSettingsScreen(class_437 parent, Runnable export, ReplayViewer queueFrom) {
    this(parent, export);
    this.queueFrom = queueFrom;
  }

  @Override
  protected void method_25426() {
    // Must run before notes() below, which reads ffmpeg to choose its lines.
    ffmpeg = VideoExporter.findFfmpeg();
    rows.clear();
    // The warning block below the buttons grows with the setup, so make room
    // for it before deciding where the buttons sit.
    int warn = notes().size() * 11 + 6;
    // Height estimate: eight setting rows plus the bottom row at 22 each, then the notes and a
    // margin; with two notes, warn = 28 and height = 9*22+28+20 = 246.
    int height = (SETTING_ROWS + 1) * 22 + warn + 20;
    // Prefers 100 pixels above centre, lifts the panel so its estimated height fits, and never
    // goes above 6; on a 240-high screen min(20, -12) = -12, clamped to 6.
    top = Math.max(6, Math.min(field_22790 / 2 - 100, field_22790 - height - 6));
    int x = (field_22789 - W) / 2;
    int y0 = top + 22;
    int col = (W - 4) / 2;
    // A one-element array so the lambda below can advance the shared cell counter.
    int[] at = {0};

    // Add a button to the next free cell, reading across and then down.
    BiConsumer<Supplier<class_2561>, Runnable> setting =
            (label, change) -> {
              // Even cells go left and odd cells right; cell 5 lands in the right column of the
              // third row, 44 pixels below y0.
              int i = at[0]++;
              add(x + i % 2 * (col + 4), y0 + i / 2 * 22, col, label, change);
            };

    // Shows the current preset's name, or the custom label when current() matches none.
    setting.accept(() -> {
      ExportPresets.Preset p = ExportPresets.current();
      return class_2561.method_43469("hindsight.export.preset",
              p != null ? p.name() : class_2561.method_43471("hindsight.export.preset.custom").getString());
    }, () -> {
      // Cycles presets. With no current preset it starts at the first, and the last wraps to the
      // first. An empty list leaves everything unchanged.
      List<ExportPresets.Preset> presets = ExportPresets.all();
      if (presets.isEmpty()) return;
      ExportPresets.Preset p = ExportPresets.current();
      ExportPresets.apply(
              presets.get(p == null ? 0 : (presets.indexOf(p) + 1) % presets.size()));
    });
    // Save the combination you dialed in, so you don't have to re-set it for
    // the next export.
    setting.accept(() -> class_2561.method_43471("hindsight.export.preset.save"),
            () -> McClient.setScreen(new PresetNameScreen(this)));
    setting.accept(() -> class_2561.method_43469("hindsight.export.size", sizeName(ClientConfig.exportSize)),
            () -> ClientConfig.exportSize = ExportSettings.next(ClientConfig.exportSize));
    setting.accept(() -> class_2561.method_43469("hindsight.export.fps", ClientConfig.exportFps),
            () -> ClientConfig.exportFps = ExportSettings.nextFrameRate(ClientConfig.exportFps));
    setting.accept(() -> class_2561.method_43469("hindsight.export.format", name("format", ClientConfig.exportFormat)),
            () -> ClientConfig.exportFormat = ExportSettings.next(ClientConfig.exportFormat));
    setting.accept(() -> class_2561.method_43469("hindsight.export.quality", name("quality", ClientConfig.exportQuality)),
            () -> ClientConfig.exportQuality = ExportSettings.next(ClientConfig.exportQuality));
    setting.accept(() -> class_2561.method_43469("hindsight.export.projection", name("projection", ClientConfig.exportProjection)),
            () -> ClientConfig.exportProjection = ExportSettings.next(ClientConfig.exportProjection));
    setting.accept(() -> class_2561.method_43469("hindsight.export.background", name("background", ClientConfig.exportBackground)),
            () -> ClientConfig.exportBackground = ExportSettings.next(ClientConfig.exportBackground));
    setting.accept(() -> class_2561.method_43469("hindsight.export.blur", name("blur", ClientConfig.exportMotionBlur)),
            () -> ClientConfig.exportMotionBlur = ExportSettings.next(ClientConfig.exportMotionBlur));
    setting.accept(() -> class_2561.method_43469("hindsight.export.encoder", name("encoder", ClientConfig.exportEncoder)),
            () -> ClientConfig.exportEncoder = ExportSettings.next(ClientConfig.exportEncoder));

    // Sound: off, on, or on with the voices on separate tracks.
    setting.accept(() -> class_2561.method_43469("hindsight.export.sound", class_2561.method_43471(
                    !ClientConfig.exportSound ? "options.off"
                            : ClientConfig.exportVoiceTracks
                            ? "hindsight.export.sound.separate" : "options.on")),
            () -> {
              // off -> on -> separate -> off
              if (!ClientConfig.exportSound)           ClientConfig.exportSound = true;
              else if (!ClientConfig.exportVoiceTracks) ClientConfig.exportVoiceTracks = true;
              else                                     { ClientConfig.exportSound = ClientConfig.exportVoiceTracks = false; }
            });

    setting.accept(() -> class_2561.method_43469("hindsight.export.subtitles",
                    class_2561.method_43471(ClientConfig.exportSubtitles ? "options.on" : "options.off")),
            () -> ClientConfig.exportSubtitles = !ClientConfig.exportSubtitles);
    setting.accept(() -> class_2561.method_43469("hindsight.export.captions",
                    class_2561.method_43471(ClientConfig.exportCaptions ? "options.on" : "options.off")),
            () -> ClientConfig.exportCaptions = !ClientConfig.exportCaptions);

    setting.accept(() -> class_2561.method_43469("hindsight.export.overlay",
                    class_2561.method_43471(ClientConfig.timelapseOverlay ? "options.on" : "options.off")),
            () -> ClientConfig.timelapseOverlay = !ClientConfig.timelapseOverlay);

    // Rounds up so a half-filled last row still counts; the 14 settings above give (14+1)/2 = 7
    // rows.
    int filled = (at[0] + 1) / 2;         // used cells, two to a row

    // The warning block lays itself out below; the buttons come after it.
    int y = y0 + filled * 22 + warn;

    // A row of buttons: Done, plus the job actions if there are any.
    List<class_4185> buttons = new ArrayList<>();
    // Done goes through method_25419, which returns to the parent screen.
    buttons.add(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
            .method_46431());
    if (export != null) {
      buttons.add(class_4185.method_46430(class_2561.method_43471("hindsight.editor.export"),
                      b -> {
                        // The parent screen is shown first, and the export starts only after that.
                        method_25419();
                        export.run();
                      })
              .method_46431());
    }
    if (queueFrom != null) {
      buttons.add(class_4185.method_46430(class_2561.method_43471("hindsight.queue.add"),
                      b -> {
                        // The chat line is whatever ExportQueue.add returns; rebuilding refreshes
                        // the queue-count label on the next button.
                        McClient.chat(ExportQueue.add(queueFrom));
                        rebuild();
                      }).method_46431());
      // The job count is read when the button is built, which is why adding to the queue triggers
      // a rebuild.
      buttons.add(class_4185.method_46430(
                      class_2561.method_43469("hindsight.queue.open", ExportQueue.jobs().size()),
                      b -> McClient.setScreen(new ExportQueueScreen(this)))
              .method_46431());
    }
    // Equal widths with 3-pixel gaps. With four buttons bw = (400-9)/4 = 97, and the last button
    // gets 400-3*100 = 100, absorbing the rounding remainder.
    int bw = (W - 3 * (buttons.size() - 1)) / buttons.size();
    for (int i = 0; i < buttons.size(); i++) {
      class_4185 b = buttons.get(i);
      b.method_46421(x + i * (bw + 3));
      b.method_46419(y);
      b.method_25358(i == buttons.size() - 1 ? W - i * (bw + 3) : bw);
      method_37063(b);
    }
    bottom = y + 24;
  }

  /**
   * Every setting change is written to the config at once, and the screen is rebuilt after the
   * save.
   */
  private void add(int x, int y, int w, Supplier<class_2561> label, Runnable change) {
    class_4185 b = class_4185.method_46430(label.get(), btn -> {
      change.run();
      ClientConfig.save();
      rebuild();   // refresh the label
    }).method_46434(x, y, w, 20).method_46431();
    rows.add(new Row(b, label));
    method_37063(b);
  }

  /**
   * Clears all widgets before re-running init; without the clear, init would add a second copy of
   * every button.
   */
  private void rebuild() {
    method_37067();
    method_25426();
  }

  private static class_2561 name(String prefix, Enum<?> e) {
    // Builds the key from the prefix and the lower-cased constant name, so a constant FOO under
    // format becomes hindsight.export.format.foo.
    return class_2561.method_43471("hindsight.export." + prefix + "." + e.name().toLowerCase(Locale.ROOT));
  }

  private static class_2561 sizeName(ExportSettings.Size s) {
    if (s == ExportSettings.Size.WINDOW) return class_2561.method_43471("hindsight.export.size.window");
    // Sizes other than WINDOW get their translated name plus pixel dimensions, such as "name
    // (1280x720)".
    return class_2561.method_43470(name("size", s).getString() + " (" + s.width + "x" + s.height + ")");
  }

  /** Everything the current combination costs you, as lines under the buttons. */
  private List<String> notes() {
    // The ffmpeg status line is always first, so the list is never empty and warn is at least
    // 1*11+6 = 17.
    List<String> out = new ArrayList<>();
    out.add((ffmpeg != null
            ? class_2561.method_43471("hindsight.export.ffmpeg_found")
            : class_2561.method_43471("hindsight.export.ffmpeg_missing")).getString());

    if (ClientConfig.exportFormat == ExportSettings.Format.WEBM && ffmpeg == null)
      out.add(class_2561.method_43471("hindsight.export.note.webm").getString());
    if (ClientConfig.exportFormat == ExportSettings.Format.GIF)
      out.add(class_2561.method_43471("hindsight.export.gif_note").getString());
    if (ClientConfig.exportBackground == ExportSettings.Background.TRANSPARENT
            && ClientConfig.exportFormat == ExportSettings.Format.MP4)
      out.add(class_2561.method_43471("hindsight.export.note.transparent").getString());
    if (ClientConfig.exportMotionBlur != ExportSettings.MotionBlur.OFF)
      out.add(class_2561.method_43471("hindsight.export.note.blur").getString());
    if (ClientConfig.exportProjection == ExportSettings.Projection.EQUIRECTANGULAR)
      out.add(class_2561.method_43471("hindsight.export.note.360").getString());
    return out;
  }

  /**
   * Returns false unconditionally.
   */
  @Override
  public boolean method_25421() { return false; }

  /**
   * Closing goes back to the screen this one was opened from.
   */
  @Override
  public void method_25419() { McClient.setScreen(parent); }

  private void draw(Gfx g) {
    // Recomputed the same way as in method_25426, so the panel lines up with the buttons.
    int x = (field_22789 - W) / 2;

    // A panel behind everything.
    g.fill(x - 8, top - 6, x + W + 8, bottom + 4, 0xC0101010);
    g.centered(field_22793, field_22785.getString(), field_22789 / 2, top + 4, 0xFFFFFFFF);

    // Mirrors the grid height from init. With 14 rows of buttons, (14+1)/2 = 7 rows, and notes
    // start at top+22+154+4 = top+180.
    int y = top + 22 + 22 * ((rows.size() + 1) / 2) + 4;
    // notes() runs every frame, so the lines follow the current config even between rebuilds.
    for (String line : notes()) {
      g.centered(field_22793, line, field_22789 / 2, y, 0xFFFFD27A);
      y += 11;
    }
  }

  @Override
  public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    draw(new Gfx(graphics));
  }
}
