package com.ralnobex.hindsight.client.ui;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** A thin wrapper over the game's draw context for filling rectangles and drawing text. */
public final class Gfx {
  /**
   * Every call passes straight through to this context; the wrapper keeps no other state.
   */
  private final class_332 g;

  public Gfx(class_332 g) {
    this.g = g;
  }

  public void fill(int x1, int y1, int x2, int y2, int argb) {
    g.method_25294(x1, y1, x2, y2, argb);
  }

  public void text(class_327 font, String s, int x, int y, int argb) {
    g.method_51433(font, s, x, y, argb, true);
  }

  public void centered(class_327 font, String s, int cx, int y, int argb) {
    g.method_25300(font, s, cx, y, argb);
  }
}
