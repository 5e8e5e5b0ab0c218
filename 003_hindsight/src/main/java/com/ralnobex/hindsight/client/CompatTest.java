/*
 * Runs a client self-test as a step machine that advances at most one step per call to tick. It
 * waits for the world, builds a bearing machine, a sign and a windmill on the server, and records
 * the contraption count and windmill angle. It then opens a timelapse, seeks playback to the
 * middle and the end, and stops it. Afterwards it compares client blocks, contraptions and sign
 * text with the server and checks a see-through photo. The static fields step, wait and timeout
 * carry progress between calls, fail collects problems, and finish reports them.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.server.HistoryManager;
import com.ralnobex.hindsight.server.Recorder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_318;

/**
 * Builds a small Create machine and a windmill, replays them, and checks that the blocks, contraptions, sign text,
 * shaders and the see-through photo come out right. Enabled by running with -Dhindsight.compattest=true.
 */
public final class CompatTest {
  /**
   * Boolean.getBoolean is true only when the property is set to "true" in any case; otherwise tick
   * returns at once and nothing else here runs.
   */
  public static final boolean ENABLED = Boolean.getBoolean("hindsight.compattest");

  private static final int G = -60; // ground level of the test build
  /**
   * Lies inside the -6..6 box compared in step 7, so the restored sign is checked there along with
   * the blocks.
   */
  private static final class_2338 SIGN = new class_2338(3, G, -2);

  /**
   * Each row is x, y above G, z and a block-state string; the numbers are parsed with
   * Integer.parseInt inside the server task, so a non-numeric entry throws there.
   */
  private static final String[][] BUILD = {
    {"-2", "0", "0", "create:andesite_casing"},
    {"2", "0", "0", "create:andesite_casing"},
    {"0", "0", "0", "create:creative_motor[facing=up]"},
    {"0", "1", "0", "create:mechanical_bearing[facing=up]"},
    {"0", "2", "0", "minecraft:oak_planks"},
    {"-1", "1", "0", "create:shaft[axis=x]"},
    {"-2", "1", "0", "create:cogwheel[axis=x]"},
    {"1", "1", "0", "create:large_cogwheel[axis=x]"},
  };

  /**
   * step selects the case in run, wait is how many calls to skip before run is called again,
   * timeout counts polling calls within a step, and contraptionsBefore is step 2's count that step
   * 7 compares against.
   */
  private static int step, wait, timeout, contraptionsBefore;
  /**
   * Stays NaN when no windmill contraption was found, and step 5 then skips the turning check.
   */
  private static float windmillAngle = Float.NaN;

  /**
   * Takes the first entity whose class name contains "Contraption" and whose method_5649 value for
   * the hub point is at most 25. It calls a public getAngle(float) on it by reflection with 1f and
   * returns NaN when no entity matches.
   */
  private static float windmillAngle(net.minecraft.class_310 mc) {
    for (var e : mc.field_1687.method_18112()) {
      if (!e.getClass().getName().contains("Contraption")) continue;
      // Only the contraption at the windmill's hub counts.
      if (e.method_5649(12.5, G + 4, 2.5) > 25) continue;
      try {
        var m = e.getClass().getMethod("getAngle", float.class);
        return ((Number) m.invoke(e, 1f)).floatValue();
      } catch (ReflectiveOperationException ex) {
        // getMethod sees only public methods, so a class without a public getAngle falls back to
        // the sum of these two values.
        return e.method_36454() + e.method_36455();
      }
    }
    return Float.NaN;
  }
  /**
   * Counts contraption-named entities whose method_5649 value for the point above the first
   * machine's motor is under 36.
   */
  private static int contraptions(net.minecraft.class_310 mc) {
    int n = 0;
    for (var e : mc.field_1687.method_18112()) {
      if (e.getClass().getName().contains("Contraption")
          && e.method_5649(.5, G + 2, .5) < 36) n++;
    }
    return n;
  }
  private static final List<String> failures = new ArrayList<>();

  private CompatTest() {}

  /**
   * While wait is positive, each call only counts it down, so next(100) leaves 100 calls idle
   * before the next step runs. Any Throwable from run is recorded and ends the test through
   * finish, so a crash can't leave a step retrying forever.
   */
  public static void tick() {
    if (!ENABLED) return;
    var mc = net.minecraft.class_310.method_1551();
    if (wait > 0) { wait--; return; }
    try {
      run(mc);
    } catch (Throwable t) {
      Hindsight.LOGGER.error("Compat test crashed", t);
      fail("crashed: " + t);
      finish(mc);
    }
  }

  private static void run(net.minecraft.class_310 mc) {
    var server = mc.method_1576();
    // Read fresh on every call, so step 4 can poll until playback exists.
    var pb = ClientPlayback.active();
    switch (step) {
      case 0 -> { // let the world load
        if (mc.field_1724 == null || mc.field_1687 == null || server == null
            || server.method_3760().method_14571().isEmpty()) {
          // Gives up after 3600 calls spent waiting for a player, a level, a server and a
          // non-empty player list.
          if (++timeout > 3600) { fail("world never loaded"); finish(mc); }
          return;
        }
        next(100);
      }

      case 1 -> {
        // The edits run on the server's thread and this step doesn't wait for them; the 100-call
        // delay below gives them and the machines time.
        server.execute(() -> {
          var player = server.method_3760().method_14571().get(0);
          player.method_5859(.5, G, -7.5);
          var level = server.method_30002();
          level.method_29199(6000); // noon
          // Everything placed between push and pop is attributed to this player as the cause.
          Recorder.push(Cause.PLAYER, Recorder.actor(player));
          // The machine: casings, a motor with a bearing above it, a plank for it to turn, and gears on the sides.
          for (var b : BUILD) {
            // For example, the row {"-2", "1", "0", ...} gives (-2, -59, 0).
            var pos = new class_2338(Integer.parseInt(b[0]), G + Integer.parseInt(b[1]), Integer.parseInt(b[2]));
            level.method_8652(pos, Mc.parseState(b[3]), 3);
            // Only logs, without calling fail, so a state that reads back empty doesn't fail the
            // test by itself.
            if (level.method_8320(pos).method_26215())
              Hindsight.LOGGER.error("Compat test: {} isn't a block here", b[3]);
          }
          level.method_8652(SIGN, class_2246.field_10121.method_9564(), 3);
          // The windmill: a column of casings, a motor behind a north-facing bearing, a plank hub and a cross of sails.
          int wx = 12, hub = -56;
          for (int y = G; y < hub; y++)
            level.method_8652(new class_2338(wx, y, 4), Mc.parseState("create:andesite_casing"), 3);
          level.method_8652(new class_2338(wx, hub, 4), Mc.parseState("create:creative_motor[facing=north]"), 3);
          level.method_8652(new class_2338(wx, hub, 3), Mc.parseState("create:mechanical_bearing[facing=north]"), 3);
          level.method_8652(new class_2338(wx, hub, 2), class_2246.field_10161.method_9564(), 3);
          // Two rings of four directions place eight sails in a cross at z 2, such as (13, -56, 2)
          // and (12, -54, 2).
          for (int i = 1; i <= 2; i++)
            for (var d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
              level.method_8652(new class_2338(wx + d[0] * i, hub + d[1] * i, 2),
                  Mc.parseState("create:white_sail[facing=north]"), 3);
          Recorder.pop();
          if (level.method_8321(SIGN) instanceof net.minecraft.class_2625 sign) {
            sign.method_49840(sign.method_49853().method_49857(0,
                net.minecraft.class_2561.method_43470("Hindsight")), true);
          }
        });
        mc.field_1724.method_36456(0f);
        mc.field_1724.method_36457(15f);
        next(100); // let the machines run
      }

      case 2 -> {
        screenshot(mc);
        // This count, taken before any replay, must match the count step 7 takes after playback
        // stops.
        contraptionsBefore = contraptions(mc);
        if (contraptionsBefore == 0)
          fail("the bearing didn't turn the plank into a contraption");
        windmillAngle = windmillAngle(mc);
        if (Float.isNaN(windmillAngle))
          fail("the windmill (motor behind a north-facing bearing) didn't become a contraption");
        // (14, G + 4, 2) is the outer east sail, so a block still there on the client means it
        // stayed put instead of joining the turning contraption.
        if (!mc.field_1687.method_8320(new class_2338(14, G + 4, 2)).method_26215())
          fail("the windmill's sails were left behind (only the hub turns)");
        var m = HistoryManager.get();
        if (m == null) { fail("history not running"); finish(mc); return; }
        // The query is asynchronous and its result is only logged; the test neither waits for it
        // nor fails on it.
        m.level(server.method_30002()).query(
                new Box(-6, G - 2, -6, 6, G + 6, 6),
                c -> c.cause() == Cause.MACHINE)
            .thenAccept(q -> Hindsight.LOGGER.info(
                "Compat test: {} changes by Create contraptions recorded", q.changes().size()));
        // timeout is reset because steps 3 and 4 each poll with a budget of 200 calls.
        HindsightClient.requestTimelapse();
        timeout = 0;
        next(0);
      }

      case 3 -> {
        if (McClient.screen() instanceof SetupScreen setup) {
          setup.start();
          timeout = 0;
          next(0);
        } else if (++timeout > 200) { fail("setup screen never opened"); finish(mc); }
      }

      case 4 -> { // playback is running: go to its halfway point and look
        if (pb == null) {
          if (++timeout > 200) { fail("playback never started"); finish(mc); }
          return;
        }
        // Half of length puts playback at its midpoint, and the 20-call wait lets it render before
        // step 5 measures.
        pb.seek(pb.length() * .5);
        next(20);
      }

      case 5 -> { // halfway through, the windmill should have turned
        screenshot(mc);
        float now = windmillAngle(mc);
        Hindsight.LOGGER.info("Compat test: windmill angle {} then {}", windmillAngle, now);
        // A change under 1 from step 2's live angle fails, for example 30.2 then 30.9. If now is
        // NaN the difference is NaN and the test is false, so no failure is recorded.
        if (!Float.isNaN(windmillAngle) && Math.abs(now - windmillAngle) < 1f)
          fail("the windmill isn't turning (angle " + windmillAngle + " then " + now + ")");
        pb.seek(pb.length());
        next(20);
      }

      case 6 -> {
        screenshot(mc);
        pb.stop();
        next(40);
      }

      case 7 -> { // do the live blocks, contraptions and sign match what they were before the replay?
        // timeout++ < 1 holds only while timeout is 0, which adds one 20-call pause on the first
        // visit and falls through on the next. If step 4 had to poll, timeout is already above 0
        // and no pause is added.
        if (wait == 0 && step == 7 && timeout++ < 1) { wait = 20; return; } // let the terrain catch up
        if (ClientPlayback.active() != null) fail("playback still running after stop");
        var sl = server.method_30002();
        int wrong = 0;
        // Compares 13 × 7 × 13 = 1183 positions, the client's state against the server's by
        // equals.
        for (int x = -6; x <= 6; x++) for (int y = G - 1; y <= G + 5; y++) for (int z = -6; z <= 6; z++) {
          var p = new class_2338(x, y, z);
          if (!mc.field_1687.method_8320(p).equals(sl.method_8320(p))) wrong++;
        }
        if (wrong > 0) fail(wrong + " blocks differ from the server after the replay");
        int after = contraptions(mc);
        if (after != contraptionsBefore)
          fail("contraptions on screen: " + contraptionsBefore + " before the replay, " + after + " after");
        if (!(mc.field_1687.method_8321(SIGN) instanceof net.minecraft.class_2625 sign)
            || !sign.method_49853().method_49859(0, false).getString().equals("Hindsight"))
          fail("sign text not restored");
        screenshot(mc);
        // The photo checks only mean something with a shader pack active, so its absence is itself
        // a failure.
        if (!shadersInUse()) fail("the shader pack isn't in use, so the shader checks prove nothing");
        // Step 8 sets photoSubject back to EVERYTHING, but photoSize stays FULL_HD afterwards.
        com.ralnobex.hindsight.client.ClientConfig.photoSubject = com.ralnobex.hindsight.client.replay.PhotoMode.Subject.NO_SKY;
        com.ralnobex.hindsight.client.ClientConfig.photoSize = com.ralnobex.hindsight.client.replay.PhotoMode.Size.FULL_HD;
        mc.field_1724.method_36457(-35f); // up, into the sky, or there's no sky to see through
        Hindsight.LOGGER.info("Compat test: photo {}", com.ralnobex.hindsight.client.replay.PhotoMode.take("compat").getString());
        timeout = 0;
        next(5);
      }
      case 8 -> {
        // Polls for up to 1200 calls while the photo is still being taken.
        if (com.ralnobex.hindsight.client.replay.PhotoMode.active()) {
          if (++timeout > 1200) { fail("the see-through photo never finished"); finish(mc); }
          return;
        }
        com.ralnobex.hindsight.client.ClientConfig.photoSubject = com.ralnobex.hindsight.client.replay.PhotoMode.Subject.EVERYTHING;
        next(40);
      }
      case 9 -> {
        checkPhoto(mc);
        if (!shadersInUse()) fail("shaders weren't switched back on after the see-through photo");
        finish(mc);
      }
    }
  }

  /**
   * Reflection keeps this class loadable without Iris; any reflective failure, such as the class
   * being absent, counts as not in use.
   */
  private static boolean shadersInUse() {
    try {
      Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
      return (Boolean) api.getMethod("isShaderPackInUse")
          .invoke(api.getMethod("getInstance").invoke(null));
    } catch (ReflectiveOperationException e) { return false; }
  }
  private static void checkPhoto(net.minecraft.class_310 mc) {
    // Picks the newest file named compat_* in hindsight/photos under mc.field_1697, by
    // last-modified time.
    try (var files = java.nio.file.Files.list(mc.field_1697.toPath().resolve("hindsight/photos"))) {
      var newest = files.filter(f -> f.getFileName().toString().startsWith("compat_"))
          .max(java.util.Comparator.comparing(f -> f.toFile().lastModified())).orElse(null);
      if (newest == null) { fail("the see-through photo wasn't saved"); return; }
      var im = javax.imageio.ImageIO.read(newest.toFile());
      int clear = 0, total = 0;
      // The top fifth of the photo is taken to be sky.
      for (int y = 0; y < im.getHeight() / 5; y += 4) for (int x = 0; x < im.getWidth(); x += 4) {
        total++;
        if ((im.getRGB(x, y) >>> 24) < 128) clear++;
      }
      Hindsight.LOGGER.info("Compat test: {} of {} sky pixels see-through in {}",
          clear, total, newest.getFileName());
      if (clear < total / 2) fail("the see-through photo's sky isn't see-through with shaders on (" + clear + " of " + total + ")");
    } catch (java.io.IOException e) { fail("couldn't read the see-through photo: " + e); }
  }

  /**
   * The new step runs once tick has skipped delay calls; next(0) runs it on the following call.
   */
  private static void next(int delay) { step++; wait = delay; }
  private static void fail(String s) { failures.add(s); Hindsight.LOGGER.error("HINDSIGHT COMPATTEST FAIL: {}", s); }
  private static void screenshot(net.minecraft.class_310 mc) { class_318.method_1659(mc.field_1697, mc.method_1522(), c -> {}); }

  /**
   * Step 99 matches no case, so later calls to run do nothing.
   */
  private static void finish(net.minecraft.class_310 mc) {
    if (failures.isEmpty()) Hindsight.LOGGER.info("HINDSIGHT COMPATTEST PASS");
    else Hindsight.LOGGER.error("HINDSIGHT COMPATTEST FAILED with {} problem(s)", failures.size());
    step = 99;
    mc.method_1592();
  }
}
