// Stand-in for Minecraft's NativeImage (class_1011): an image of ABGR pixels in memory that can be read
// from the bound framebuffer texture and written as a PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }



    public void method_4305(int x, int y, int color) { pixels()[index(x, y)] = color; }

    /** Flips the rows: a texture read back from GL is bottom-up. */
    public void method_4319() {
        int[] p = pixels();
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(p, top * width, row, 0, width);
            System.arraycopy(p, bottom * width, p, top * width, width);
            System.arraycopy(row, 0, p, bottom * width, width);
        }
    }

    /** Reads the bound texture, bottom row first (a texture of another size gives its first pixel). */
    public void method_4327(int level, boolean removeAlpha) {
        class_276 source = class_276.bound();
        int[] from = source == null ? new int[1] : source.pixels();
        int[] p = pixels();
        if (from.length == p.length) System.arraycopy(from, 0, p, 0, p.length);
        else Arrays.fill(p, from[0]);
        if (removeAlpha) for (int i = 0; i < p.length; i++) p[i] |= 0xFF000000;
    }

    public int[] method_48463() { return pixels().clone(); }

    public void method_4314(Path path) throws IOException {
        int[] p = pixels();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            image.setRGB(i % width, i / width, c & 0xFF00FF00 | (c & 0xFF) << 16 | (c >> 16) & 0xFF);
        }
        if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }
}
