package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.ClientConfig;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Captions stamped onto <i>video</i> exports only: the recent chat and the big centered titles.
 * Everything is timed on the export's own clock: chat messages older than {@value #CHAT_MS} ms and
 * titles past their fade-out never draw.
 */
public final class ExportCaptions {
  private static final int CHAT_MS = 8000;
  private static final int FADE_MS = 1000;
  private static final int MAX_LINES = 6;

  private ExportCaptions() {}

  // The newest title, and when it appeared on the export's own clock.
  private static String title;
  private static String subtitle;
  private static long titleShownAt;
  /**
   * Title timings are in ticks of 50 ms; the defaults total 5000 ms.
   */
  private static int fadeIn = 10;
  private static int stay = 70;
  private static int fadeOut = 20;

  /** Counts the chat lines drawn by {@link #draw}. */
  public static int drawn;

  /** As {@link #drawn}, for the titles */
  public static int drawnTitles;

  public static void onTitle(class_2561 text) {
    title = text == null ? null : text.getString();
    // Only a new title resets the clock; a subtitle joins whatever title is standing.
    titleShownAt = VideoExporter.exportVideoMs();
  }

  public static void onSubtitle(class_2561 text) {
    subtitle = text == null ? null : text.getString();
  }

  public static void onTimes(int in, int keep, int out) {
    // Negative timings are clamped to zero.
    fadeIn = Math.max(0, in);
    stay = Math.max(0, keep);
    fadeOut = Math.max(0, out);
  }

  public static void onClear() {
    title = null;
    subtitle = null;
  }

  /**
   * Stamp the recent chat and the standing title onto the frame, in the export's own time.
   *
   * <p>Only draws while a video export is active and not filming, and only when
   * {@link ClientConfig#exportCaptions} is set.
   */
  public static void draw(Gfx g) {
    if (!VideoExporter.active() || VideoExporter.filming() || !ClientConfig.exportCaptions) return;
    class_310 mc = class_310.method_1551();
    class_327 font = mc.field_1772;
    int w = mc.method_22683().method_4486();
    int h = mc.method_22683().method_4502();
    long now = VideoExporter.exportVideoMs();

    // the chat: newest at the bottom, fading out over its last second
    List<Object[]> chat = VideoExporter.recentChat();
    int maxWidth = Math.max(120, w * 45 / 100);
    int y = h - 48;
    int lines = 0;
    // Walks from the newest message upward. The six-line cap counts wrapped lines, so an older
    // long message may be cut at the top.
    for (int i = chat.size() - 1; i >= 0 && lines < MAX_LINES; i--) {
      long age = now - (long) chat.get(i)[0];
      // A negative age means the message comes after the current export time, so it is skipped.
      if (age < 0 || age > CHAT_MS) continue;
      // Fades over the last 1000 ms; an age of 7500 gives 255 × 500 / 1000 = 127.
      int alpha = age > CHAT_MS - FADE_MS ? (int) (255 * (CHAT_MS - age) / FADE_MS) : 255;
      if (alpha < 8) continue;
      List<String> wrapped = wrap(font, (String) chat.get(i)[1], maxWidth - 8);
      for (int j = wrapped.size() - 1; j >= 0 && lines < MAX_LINES; j--) {
        // The backing box scales to at most 112 alpha, so it stays fainter than the text.
        g.fill(4, y - 1, 4 + maxWidth, y + 10, ((alpha * 112 / 255) << 24));
        g.text(font, wrapped.get(j), 8, y, (alpha << 24) | 0xFFFFFF);
        y -= 11;
        lines++;
        drawn++;
      }
    }

    // the standing title: fade in, hold, fade out, on the export's own clock (ticks of 50 ms)
    if (title == null) return;
    long in = fadeIn * 50L;
    long keep = stay * 50L;
    long out = fadeOut * 50L;
    long age = now - titleShownAt;
    if (age < 0 || age > in + keep + out) return;
    // Zero-length fades use fixed values instead of dividing by zero.
    double a =
        age < in
            ? (in == 0 ? 1.0 : (double) age / in)
            : age <= in + keep ? 1.0 : (out == 0 ? 0.0 : (double) (in + keep + out - age) / out);
    int alpha = (int) (255 * Math.max(0.0, Math.min(1.0, a)));
    if (alpha <= 8) return;
    int tw = font.method_1727(title) + 24;
    g.fill(w / 2 - tw / 2, h / 2 - 36, w / 2 + tw / 2, h / 2 - 18, (alpha * 144 / 255) << 24);
    g.centered(font, title, w / 2, h / 2 - 31, (alpha << 24) | 0xFFFFFF);
    if (subtitle != null && !subtitle.isEmpty()) {
      int sw = font.method_1727(subtitle) + 24;
      g.fill(w / 2 - sw / 2, h / 2 - 16, w / 2 + sw / 2, h / 2 - 2, (alpha * 144 / 255) << 24);
      g.centered(font, subtitle, w / 2, h / 2 - 12, (alpha << 24) | 0xE0E0E0);
    }
    drawnTitles++;
  }

  private static List<String> wrap(class_327 font, String text, int maxWidth) {
    List<String> lines = new ArrayList<>();
    for (String paragraph : text.split("\n")) {
      StringBuilder line = new StringBuilder();
      for (String word : paragraph.split(" ")) {
        // A single word wider than the limit still gets its own line; words are never broken.
        String candidate = line.isEmpty() ? word : line + " " + word;
        if (!line.isEmpty() && font.method_1727(candidate) > maxWidth) {
          lines.add(line.toString());
          line = new StringBuilder(word);
        } else {
          line = new StringBuilder(candidate);
        }
      }
      if (!line.isEmpty()) lines.add(line.toString());
    }
    return lines;
  }
}
