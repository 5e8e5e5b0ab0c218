package com.ralnobex.hindsight.client.replay;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Reads the frame the main framebuffer currently holds, for the exporter.
 *
 * <p>Frames are handed out as raw four-byte-per-pixel bytes; {@link #writePng} saves the
 * same data as a PNG when frames need to be inspected.
 */
public final class FrameGrabber {
  private FrameGrabber() {}

  private static class_276 target() {
    // The client's main framebuffer, looked up on each call rather than kept.
    return class_310.method_1551().method_1522();
  }

  /** Width x height of the next {@link #grab} target, full-resolution framebuffer pixels. */
  public static int[] size() {
    class_276 t = target();
    // Width first, then height.
    return new int[]{t.field_1482, t.field_1481};
  }

  /** Reads the main framebuffer's colour and hands {@code width * height * 4} bytes to {@code done}. */
  public static void grab(Consumer<byte[]> done) {
    class_276 t = target();
    int w = t.field_1482;
    int h = t.field_1481;

    // Four bytes per pixel, filled in R, G, B, A order below.
    byte[] out = new byte[w * h * 4];
    try (class_1011 image = new class_1011(w, h, false)) {
      // The framebuffer's colour texture has to be bound before the read below.
      RenderSystem.bindTexture(t.method_30277());
      // Reads mip level 0 of the bound texture into the image.
      image.method_4327(0, false);
      image.method_4319();   // stop tracking the image
      // The image holds ABGR ints (one per pixel); write them out little-endian
      // so the bytes land in R, G, B, A order.
      ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(image.method_48463());
    }
    done.accept(out);
  }

  /** Turns a readback buffer of {@code px}-byte pixels upside down into four-byte pixels. */
  static byte[] flip(java.nio.ByteBuffer src, int w, int h, int px) {
    byte[] out = new byte[w * h * 4];
    // Duplicated so the caller's buffer keeps its own byte order and position. Only absolute reads
    // are used.
    java.nio.ByteBuffer in = src.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
    if (px == 4) {
      // Whole rows are copied in reverse. With h = 3, output row 0 comes from source row 2.
      for (int y = 0; y < h; y++)
        in.get((h - 1 - y) * w * 4, out, y * w * 4, w * 4);
    } else {
      // Any other stride: copy up to the first four bytes of each pixel; missing bytes become 0xFF.
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
          // Reads at each px-byte stride. With w = 2 and px = 3, output pixel (1, 0)
          // starts at source byte 9 when h = 2.
          int s = ((h - 1 - y) * w + x) * px;
          int o = (y * w + x) * 4;
          // Bytes are copied one at a time, keeping the source byte order.
          for (int c = 0; c < 4; c++)
            out[o + c] = c < px ? in.get(s + c) : (byte) 0xFF;
        }
    }
    return out;
  }
  /** Writes RGBA bytes (as handed out by {@link #grab}) to a PNG file. For frame inspection. */
  public static void writePng(byte[] rgba, int w, int h, Path file) throws IOException {
    try (class_1011 image = new class_1011(w, h, false)) {
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int o = (y * w + x) * 4;
          int abgr = (rgba[o] & 0xFF)             // R -> ABGR low byte
              | ((rgba[o + 1] & 0xFF) << 8)       // G
              | ((rgba[o + 2] & 0xFF) << 16)      // B
              | ((rgba[o + 3] & 0xFF) << 24);     // A -> high byte
          // The image takes one ABGR int per pixel.
          image.method_4305(x, y, abgr);
        }
      }
      // The image is written to the file before try-with-resources closes it.
      image.method_4314(file);
    }
  }
}
