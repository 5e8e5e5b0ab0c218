/*
 * Checks that a server recording can be downloaded by issuing commands at fixed tick counts. It
 * sends "hindsight recordings" at tick 100, then "hindsight recordings 1" at tick 140, and then
 * polls RecordingDownload.lastSaved. Once a file is saved it opens it as an Hsr.Archive, counts
 * its packet records and checks its metadata and dimensions entry. Step 3 ends the test after a
 * pass, a failure or a timeout.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.replay.RecordingDownload;
import com.ralnobex.hindsight.core.replay.Hsr;

/**
 * Asks the server for its recordings, downloads the first one and checks that it is complete. Fails if nothing
 * arrives within five minutes. Enabled by running with -Dhindsight.downloadtest=true.
 */
public final class DownloadTest {
  public static final boolean ENABLED = Boolean.getBoolean("hindsight.downloadtest");

  /**
   * ticks counts only calls made while a player and method_1562 are present, so every threshold is
   * measured from that point.
   */
  private static int ticks, step;

  private DownloadTest() {}

  public static void tick() {
    if (!ENABLED || step > 2) return;
    var mc = net.minecraft.class_310.method_1551();
    if (mc.field_1724 == null || mc.method_1562() == null) return;
    ticks++;
    switch (step) {
      case 0 -> { if (ticks >= 100) { mc.field_1724.field_3944.method_45730("hindsight recordings"); step = 1; } }
      case 1 -> { if (ticks >= 140) { mc.field_1724.field_3944.method_45730("hindsight recordings 1"); step = 2; } }
      case 2 -> {
        var file = RecordingDownload.lastSaved;
        if (file == null) {
          // 6000 calls is five minutes at 20 ticks a second.
          if (ticks > 6000) {
            Hindsight.LOGGER.error("HINDSIGHT DOWNLOAD FAIL: no recording arrived in five minutes");
            step = 3;
            mc.method_1592();
          }
          return;
        }
        check(file);
        step = 3;
        mc.method_1592();
      }
    }
  }
  private static void check(java.nio.file.Path file) {
    try (var arch = new Hsr.Archive(file)) {
      int records = 0, last = 0;
      try (var r = arch.packets()) {
        Hsr.Rec rec;
        // Reads every record, so records is the full count and last holds the time of the final
        // one.
        while ((rec = r.next()) != null) { records++; last = rec.time(); }
      }
      boolean dims = arch.entry("dimensions.bin") != null;
      Hindsight.LOGGER.info("Download test: {} by {}, {} s, {} records (last at {} ms), dimensions {}, {} bytes",
          file.getFileName(), arch.meta.recordedBy, arch.meta.duration / 1000, records, last, dims,
          java.nio.file.Files.size(file));
      // A pass needs a recorder name, at least 10000 ms of duration, at least 100 records and a
      // dimensions.bin entry.
      if (arch.meta.recordedBy == null || arch.meta.duration < 10000 || records < 100 || !dims)
        Hindsight.LOGGER.error("HINDSIGHT DOWNLOAD FAIL: the recording is incomplete");
      else
        Hindsight.LOGGER.info("HINDSIGHT DOWNLOAD PASS");
    } catch (Exception e) {
      Hindsight.LOGGER.error("HINDSIGHT DOWNLOAD FAIL: couldn't read the recording", e);
    }
  }
}
