/*
 * Renders a box of the server world into PNG bytes in two ways. map builds a top-down plan of the
 * box plus a margin, shading each column against its north neighbour and outlining the box in
 * white. isometric paints the box's blocks as three-faced tiles with a painter's algorithm, and
 * lets override states take precedence over the live world. The isometric image is trimmed to its
 * painted pixels by crop, and both results are encoded by png. The shade, colour, fill and face
 * helpers keep no state, so calls need no particular order.
 */
package com.ralnobex.hindsight.server.admin;

import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3620;

/** Server-side plan map and isometric picture of a box in the world. */
final class Pictures {
    /**
     * MAP_MARGIN is the number of blocks of land added on every side of the box, and MAP_SCALE is
     * the number of pixels per block on each axis. For example, a 10x10 box becomes 26x26 blocks
     * and a 78x78 image.
     */
    private static final int MAP_MARGIN = 8;
    private static final int MAP_SCALE = 3;
    // Isometric render: block size in pixels, and how many layers above/below
    // the bounding box are kept so ground and roofline survive the clipping.
    private static final int ISO = 6;
    private static final int ISO_ABOVE = 3;
    private static final int ISO_BELOW = 2;
    // Most layers the isometric picture shows.
    private static final int ISO_MAX_HEIGHT = 64;
    /**
     * crop treats any fully opaque pixel of this colour as unpainted.
     */
    private static final int BACKGROUND = 0x181B2B;

    private Pictures() {}

    /** Top-down land map: three pixels per block, height shaded like the vanilla map. */
    static byte[] map(class_3218 level, Box box) {
        // w and d are inclusive block counts. A box spanning 0 to 9 gives x0 = -8, x1 = 17 and w =
        // 26.
        int x0 = box.minX() - MAP_MARGIN;
        int z0 = box.minZ() - MAP_MARGIN;
        int x1 = box.maxX() + MAP_MARGIN;
        int z1 = box.maxZ() + MAP_MARGIN;
        int w = x1 - x0 + 1;
        int d = z1 - z0 + 1;
        int minY = Mc.minY(level);
        int maxY = Mc.maxY(level);

        // Both arrays are row-major with index z * w + x. In heights, Integer.MIN_VALUE marks a
        // column where the scan found no coloured block.
        int[] heights = new int[w * d];
        int[] colours = new int[w * d];
        // One mutable position is reused for every lookup instead of creating one per block.
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int z = 0; z < d; z++) {
            for (int x = 0; x < w; x++) {
                int bx = x0 + x;
                int bz = z0 + z;
                // Load the chunk before asking for heights.
                level.method_8497(bx >> 4, bz >> 4);
                // The scan starts one below the reported height, capped at the world top. For
                // example, a reported height of 70 starts the scan at 69.
                int top = Math.min(maxY, level.method_8624(class_2902.class_2903.field_13202, bx, bz) - 1);
                int colour = 0;
                // The scan walks down at most 13 layers without going below minY, and it stops at
                // the first colour other than field_16008. top moves to that block so the relief
                // uses the visible block's height.
                for (int y = top; y >= Math.max(minY, top - 12) && colour == 0; y--) {
                    pos.method_10103(bx, y, bz);
                    class_3620 mapColour = level.method_8320(pos).method_26205(level, pos);
                    if (mapColour != class_3620.field_16008) {
                        colour = mapColour.field_16011;
                        top = y;
                    }
                }
                // A column where the scan found nothing stays background and is skipped when
                // drawing.
                heights[z * w + x] = colour == 0 ? Integer.MIN_VALUE : top;
                colours[z * w + x] = colour;
            }
        }
        int width = w * MAP_SCALE;
        int height = d * MAP_SCALE;
        int[] px = new int[width * height];
        Arrays.fill(px, 0xFF000000 | BACKGROUND); // untouched background
        for (int z = 0; z < d; z++) {
            for (int x = 0; x < w; x++) {
                int elevation = heights[z * w + x];
                if (elevation == Integer.MIN_VALUE) {
                    continue;
                }
                // Compare with the north pixel: higher than north brightens,
                // lower darkens - the same relief trick the vanilla map uses.
                int northHeight = z > 0 ? heights[(z - 1) * w + x] : elevation;
                // A missing north neighbour counts as level ground, which gives the middle
                // brightness rather than a false edge.
                if (northHeight == Integer.MIN_VALUE) {
                    northHeight = elevation;
                }
                // For example, elevation 65 with a north neighbour at 64 gives 1.0, while 63
                // against 64 gives 0.71.
                double light = elevation > northHeight ? 1.0 : elevation < northHeight ? 0.71 : 0.86;
                fill(px, width, x * MAP_SCALE, z * MAP_SCALE, MAP_SCALE, MAP_SCALE, shade(colours[z * w + x], light));
            }
        }
        // Bounding-box rectangle in white.
        int ox = (box.minX() - x0) * MAP_SCALE;
        int oz = (box.minZ() - z0) * MAP_SCALE;
        int ow = (box.maxX() - box.minX() + 1) * MAP_SCALE;
        int od = (box.maxZ() - box.minZ() + 1) * MAP_SCALE;
        int white = 0xFFFFFFFF;
        int line = 2;
        fill(px, width, ox, oz, ow, line, white);
        fill(px, width, ox, oz + od - line, ow, line, white);
        fill(px, width, ox, oz, line, od, white);
        fill(px, width, ox + ow - line, oz, line, od, white);

        // The packed ARGB array is copied in with a row stride of width.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, px, 0, width);
        return png(img);
    }

    /**
     * Isometric picture of the structure: block states from {@code overrides}
     * win over the live world. {@code yLow}/{@code yHigh} widen the vertical range.
     */
    static byte[] isometric(class_3218 level, Box box, int yLow, int yHigh, Map<Long, class_2680> overrides) {
        // w and d are the inclusive block counts of the box.
        int w = box.maxX() - box.minX() + 1;
        int d = box.maxZ() - box.minZ() + 1;
        int minY = Mc.minY(level);
        int maxY = Mc.maxY(level);

        // Clip the vertical extent to the actual geometry so the ground
        // and the roofline both fit in frame.
        int ground = Integer.MAX_VALUE;
        int surfaceTop = Integer.MIN_VALUE;
        for (int z = 0; z < d; z++) {
            for (int x = 0; x < w; x++) {
                level.method_8497((box.minX() + x) >> 4, (box.minZ() + z) >> 4);
                int top = level.method_8624(class_2902.class_2903.field_13202, box.minX() + x, box.minZ() + z) - 1;
                // ground is the lowest column top across the box's footprint, and surfaceTop is
                // the highest.
                ground = Math.min(ground, top);
                surfaceTop = Math.max(surfaceTop, top);
            }
        }
        // The range is widened to cover both yLow..yHigh and the terrain, padded below and above,
        // then clamped to the world limits. For example, yLow 64, ground 62, yHigh 80 and
        // surfaceTop 75 give y0 = 60 and y1 = 83.
        int y0 = Math.max(minY, Math.min(yLow, ground) - ISO_BELOW);
        int y1 = Math.min(maxY, Math.max(yHigh, surfaceTop) + ISO_ABOVE);
        // Only the difference is capped, so h can reach ISO_MAX_HEIGHT + 1 layers. For example, y1
        // = 200 with y0 = 100 becomes y0 = 136.
        if (y1 - y0 > ISO_MAX_HEIGHT) {
            y0 = y1 - ISO_MAX_HEIGHT; // too tall: keep the top, clip the bottom
        }
        int h = y1 - y0 + 1;

        // The grid is indexed (z * h + y) * w + x. Skipped blocks stay 0, so the face tests below
        // treat them as open space.
        int[] colour = new int[w * h * d]; // 0 => empty
        boolean[] glass = new boolean[w * h * d];
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int z = 0; z < d; z++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int bx = box.minX() + x;
                    int by = y0 + y;
                    int bz = box.minZ() + z;
                    pos.method_10103(bx, by, bz);
                    // Overrides are looked up by the method_10064 packing of the coordinates, so
                    // the keys in the map must use the same packing to match.
                    class_2680 state = overrides.get(class_2338.method_10064(bx, by, bz));
                    if (state == null) {
                        state = level.method_8320(pos);
                    }
                    if (state.method_26215() || state.method_26220(level, pos).method_1110()) {
                        continue;
                    }
                    class_3620 mapColour = state.method_26205(level, pos);
                    int index = (z * h + y) * w + x;
                    // Blocks with colour field_16008 get a fixed pale colour and the glass flag.
                    // They are drawn translucent, and they leave their neighbours' faces exposed.
                    if (mapColour == class_3620.field_16008) {
                        colour[index] = 0xC8D8E8;
                        glass[index] = true;
                    } else {
                        colour[index] = mapColour.field_16011;
                    }
                }
            }
        }

        // Painter's algorithm: bottom layer first, far blocks before near ones.
        // Builds wider than 96 blocks use a smaller block size.
        int scale = Math.max(w, d) > 96 ? 4 : ISO;
        int width = (w + d) * scale + 2;
        int height = (w + d) * scale / 2 + h * scale + 2;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = img.createGraphics();
        graphics.setColor(new Color(BACKGROUND));
        graphics.fillRect(0, 0, width, height);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);

        int originU = d * scale + 1; // room for the left face of block (0,0)
        for (int y = 0; y < h; y++) {
            // Within a layer, cells are visited by diagonal sum = x + z. x is clamped so that z
            // stays in 0..d-1. Higher sums sit lower on screen and nearer the viewer, so they are
            // painted later and cover what lies behind.
            for (int sum = 0; sum <= w + d - 2; sum++) {
                for (int x = Math.max(0, sum - d + 1); x <= Math.min(w - 1, sum); x++) {
                    int z = sum - x;
                    int index = (z * h + y) * w + x;
                    int rgb = colour[index];
                    if (rgb == 0) {
                        continue;
                    }
                    // Draw only the top, south and east faces, and only where
                    // they are exposed - interior surfaces would just be overdraw.
                    boolean topOpen = y + 1 >= h || colour[(z * h + y + 1) * w + x] == 0 || glass[(z * h + y + 1) * w + x];
                    boolean southOpen = z + 1 >= d || colour[((z + 1) * h + y) * w + x] == 0 || glass[((z + 1) * h + y) * w + x];
                    boolean eastOpen = x + 1 >= w || colour[(z * h + y) * w + x + 1] == 0 || glass[(z * h + y) * w + x + 1];
                    if (!topOpen && !southOpen && !eastOpen) {
                        continue;
                    }
                    // (u, v) is the top corner of the top diamond. x - z shifts it sideways, x + z
                    // moves it down half a block per step, and each layer raises it by scale. For
                    // example, x = 2, z = 0, y = h - 1, d = 10 at scale 6 give u = 73, v = 7.
                    int u = originU + (x - z) * scale;
                    int v = 1 + (x + z) * scale / 2 + (h - 1 - y) * scale;
                    // Glass faces use alpha 150, so earlier paint shows through them.
                    int alpha = glass[index] ? 150 : 255;
                    if (topOpen) {
                        // The top face is drawn at full brightness, the south face at 0.80 and the
                        // east face at 0.62, so each visible side gets its own shade.
                        graphics.setColor(colour(rgb, 1.0, alpha));
                        face(graphics, new int[]{u, u + scale, u, u - scale},
                                new int[]{v, v + scale / 2, v + scale, v + scale / 2});
                    }
                    if (southOpen) {
                        graphics.setColor(colour(rgb, 0.80, alpha));
                        face(graphics, new int[]{u - scale, u, u, u - scale},
                                new int[]{v + scale / 2, v + scale, v + 2 * scale, v + scale + scale / 2});
                    }
                    if (eastOpen) {
                        graphics.setColor(colour(rgb, 0.62, alpha));
                        face(graphics, new int[]{u, u + scale, u + scale, u},
                                new int[]{v + scale, v + scale / 2, v + scale + scale / 2, v + 2 * scale});
                    }
                }
            }
        }
        graphics.dispose();
        // The image is trimmed to its painted pixels plus a 12-pixel border before encoding.
        return png(crop(img, BACKGROUND, 12));
    }

    /** Cropped to the painted content so small builds fill the frame. */
    private static BufferedImage crop(BufferedImage img, int background, int margin) {
        // The scan finds the bounding rectangle of every pixel that differs from the opaque
        // background. If x1 is still -1 afterwards, nothing was painted and the image is returned
        // unchanged.
        int bg = 0xFF000000 | background;
        int x0 = img.getWidth();
        int y0 = img.getHeight();
        int x1 = -1;
        int y1 = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != bg) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 < 0) {
            return img;
        }
        // The margin is clamped to the image edges. getSubimage shares pixel data with the source
        // image rather than copying it.
        x0 = Math.max(0, x0 - margin);
        y0 = Math.max(0, y0 - margin);
        x1 = Math.min(img.getWidth() - 1, x1 + margin);
        y1 = Math.min(img.getHeight() - 1, y1 + margin);
        return img.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    private static void face(Graphics2D g, int[] xs, int[] ys) {
        g.fillPolygon(xs, ys, 4);
        g.drawPolygon(xs, ys, 4); // outline in the same colour closes gaps between faces
    }

    /**
     * Each channel is scaled by light and truncated. A light of at most 1.0 keeps the channels
     * within 0..255, which Color requires; for example, 200 at 0.62 gives 124.
     */
    private static Color colour(int rgb, double light, int alpha) {
        int r = (int) (((rgb >> 16) & 0xFF) * light);
        int g = (int) (((rgb >> 8) & 0xFF) * light);
        int b = (int) ((rgb & 0xFF) * light);
        return new Color(r, g, b, alpha);
    }

    /**
     * The channel scaling matches colour, but the result is packed as an opaque ARGB int. For
     * example, 0x808080 at 0.86 gives 0xFF6E6E6E.
     */
    private static int shade(int rgb, double light) {
        int r = (int) (((rgb >> 16) & 0xFF) * light);
        int g = (int) (((rgb >> 8) & 0xFF) * light);
        int b = (int) ((rgb & 0xFF) * light);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * The height is recovered from the array length. The rectangle is clipped on every side, so
     * overhanging coordinates draw only the visible part, and a zero or negative size draws
     * nothing.
     */
    private static void fill(int[] px, int width, int x, int y, int w, int h, int argb) {
        int height = px.length / width;
        for (int yy = Math.max(0, y); yy < Math.min(height, y + h); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(width, x + w); xx++) {
                px[yy * width + xx] = argb;
            }
        }
    }

    /**
     * The image is encoded in memory, and IOException is rethrown unchecked so callers need no
     * throws clause.
     */
    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
