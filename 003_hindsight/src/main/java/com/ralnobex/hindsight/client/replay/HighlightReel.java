package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.core.replay.CameraPath;
import com.ralnobex.hindsight.core.replay.Markers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;

/** Builds a highlight reel from the markers already on the timeline.
 *
 *  <p>Each marked moment is padded on both sides, so you see what led to it and
 *  a little of what followed. Nearby moments are merged into one clip, and the
 *  whole reel is capped in length. */
public final class HighlightReel {

  /** The camera shot it writes, and what that shot is called. */
  public static final String SHOT = "Highlights";

  /**
   * Each marker is padded on both sides. A marker at 10 000 ms covers 6 000 to 12 500.
   */
  public static final int BEFORE_MS = 4_000;
  public static final int AFTER_MS  = 2_500;
  /** Highlights closer together than this share one clip. */
  private static final int MERGE_GAP_MS = 1_500;

  /** The longest the whole reel may run. */
  public static final int MAX_MS = 120_000;

  /** Where the camera watches the highlights from. */
  public enum Style {
    /** From the player's own eyes -- you see what they saw. */
    EYES,
    /** To their side, following them -- you see them make it. */
    BESIDE
  }

  private HighlightReel() {}

  /** Where the clips fall on the clock, as start/end pairs, and how long the
   *  whole reel runs once they're joined. */
  public record Plan(List<int[]> clips, int totalMs) {}

  /** Works out which moments deserve to be shown -- what {@link #make} would
   *  build, without building anything. */
  public static Plan plan(ReplayViewer v) {

    List<Markers.Marker> marked = new ArrayList<>();
    for (Markers.Marker m : v.markers) {
      // The two cut markers are excluded from the reel.
      if ("_RM_START_CUT".equals(m.name()) || "_RM_END_CUT".equals(m.name())) continue;
      marked.add(m);
    }
    // The merge step only compares against the last clip, so the markers have to be in time order.
    marked.sort(Comparator.comparingInt(Markers.Marker::time));

    List<int[]> clips = new ArrayList<>();
    int total = 0;
    for (Markers.Marker m : marked) {
      // Clamped to the recording. A marker at 1 000 ms gives 0 to 3 500.
      int start = Math.max(0, m.time() - BEFORE_MS);
      int end   = Math.min(v.duration(), m.time() + AFTER_MS);
      // Spans under half a second are dropped, including a marker past the end, where end falls
      // below start.
      if (end - start < 500) continue;

      // Merges when the new start is within 1.5 s of the last end. An end at 12 500 and a start at
      // 13 000 become one clip.
      if (!clips.isEmpty() && start <= clips.getLast()[1] + MERGE_GAP_MS) {
        // Close enough to the last one: run them together instead.
        int[] last = clips.getLast();
        // Only the part beyond the old end is added to the total. A part that would not fit
        // stops the reel, as a clip does.
        if (end > last[1] && total + (end - last[1]) > MAX_MS) break;
        if (end > last[1]) { total += end - last[1]; last[1] = end; }
        continue;
      }
      // Stops entirely: no later marker is considered once one clip would not fit.
      if (total + (end - start) > MAX_MS) break;
      clips.add(new int[]{start, end});
      total += end - start;
    }

    return new Plan(clips, total);
  }

  /** Builds the reel, or says why it can't. */
  public static class_2561 make(ReplayViewer v, Style style) {
    Plan plan = plan(v);
    if (plan.clips().isEmpty())
      return class_2561.method_43471("hindsight.reel.none");

    // Nothing is started while another export is running.
    if (ExportQueue.running() || VideoExporter.active())
      return class_2561.method_43471("hindsight.export.busy");

    CameraPath path = build(plan, v.recordedPlayerId(), style);

    // Put it on the timeline as a shot of its own.
    v.timelines.paths.put(SHOT, path);
    v.markDirty();

    // Queue it for export.
    ExportQueue.add(v.file, path, SHOT);
    // Queued jobs only run once the queue is started.
    ExportQueue.start();

    return class_2561.method_43469("hindsight.reel.started", plan.clips().size(),
            ReplayHud.time(plan.totalMs()));
  }

  /**
   * The same reel, queued for your own recording and for every other recording
   * of the same stretch that {@link SyncedViews} finds, with the clips shifted
   * onto each recording's own clock.
   */
  public static class_2561 makeEveryone(ReplayViewer v, Style style) {
    Plan plan = plan(v);
    if (plan.clips().isEmpty())
      return class_2561.method_43471("hindsight.reel.none");
    if (ExportQueue.running() || VideoExporter.active())
      return class_2561.method_43471("hindsight.export.busy");

    // The whole reel span, from the first clip's start to the last clip's end, is used to find
    // other recordings.
    int from = plan.clips().getFirst()[0], to = plan.clips().getLast()[1];

    // One angle per person.
    Map<String, SyncedViews.View> byWho = new LinkedHashMap<>();
    for (SyncedViews.View view : SyncedViews.find(v, from, to))
      byWho.putIfAbsent(view.who().toLowerCase(Locale.ROOT), view);

    // Our own pass runs in our own file, and travels with it.
    CameraPath own = build(plan, v.recordedPlayerId(), style);
    v.timelines.paths.put(SHOT, own);
    v.markDirty();
    ExportQueue.add(v.file, own, SHOT);

    int others = 0;
    for (SyncedViews.View view : byWho.values()) {
      // Move the clips onto that recording's clock.
      Plan theirs = shift(plan, v.recording.date - view.date(), view.duration());
      if (theirs.clips().isEmpty()) continue;

      // Other recordings pass -1 as the player.
      ExportQueue.addView(view.file(), build(theirs, -1, style), view.who() + " " + SHOT,
              style == Style.BESIDE);
      others++;
    }

    ExportQueue.start();
    return class_2561.method_43469("hindsight.reel.everyone_started",
            plan.clips().size(), others + 1);
  }

  /** Moves a plan along the clock by {@code offset}, keeping it inside
   *  {@code duration}. Clips are clamped to it, and dropped when less than
   *  half a second of them is left. */
  static Plan shift(Plan plan, long offset, int duration) {
    List<int[]> out = new ArrayList<>();
    int total = 0;
    for (int[] c : plan.clips()) {
      // The sum stays a long and is clamped before the cast, so large offsets can't wrap around.
      int start = (int) Math.max(0, Math.min(duration, c[0] + offset));
      int end   = (int) Math.max(0, Math.min(duration, c[1] + offset));
      if (end - start < 500) continue;
      out.add(new int[]{start, end});
      total += end - start;
    }
    return new Plan(out, total);
  }

  /** The highlights as one continuous shot: each clip keys both ends, so the
   *  camera holds through the clip, then the cursor leaps to the next one.
   *
   *  {@code player} is who the camera watches; the other recordings pass -1. */
  public static CameraPath build(Plan plan, int player, Style style) {
    CameraPath path = new CameraPath();
    // Linear interpolation keeps the cut between clips instant instead of easing into it.
    path.interp = CameraPath.Interp.LINEAR;   // a jump has to be a jump

    long video = 0;
    for (int[] c : plan.clips()) {
      int length = c[1] - c[0];
      // Maps video time to replay time at both ends of the clip.
      path.putTime(video, c[0]);
      path.putTime(video + length, c[1]);

      // Pin the camera at both ends of the clip.
      for (long at : new long[]{video, video + length}) {
        CameraPath.CamKey k = path.putCamera(at, 0, 0, 0, 0, 0);
        if (style == Style.EYES) k.spectate = player;
        else {
          // Behind and to the side: far enough out to actually see the action,
          // close enough that it still reads as filming that person.
          k.follow = player;
          k.followRelative = true;
          k.fx = 2.5;
          k.fy = 1.8;
          k.fz = -3.5;
        }
      }
      // The extra millisecond keeps the next clip's first key off the previous clip's last key.
      // Clips of 5 000 and 3 000 ms sit at 0–5 000 and 5 001–8 001.
      video += length + 1;
    }
    return path;
  }
}
