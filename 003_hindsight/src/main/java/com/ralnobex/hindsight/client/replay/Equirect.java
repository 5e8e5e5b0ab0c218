package com.ralnobex.hindsight.client.replay;

/**
 * The cube to sphere projection, worked once: for every pixel of the equirectangular
 * frame, which cube face it samples and where. Stitching a frame is then a lookup per
 * pixel.
 */
public final class Equirect {

    private final int width;
    private final int height;
    private final int faceSize;
    /** Per pixel, the source: face * size^2 + faceY * size + faceX. */
    private final int[] from;

    public Equirect(int width, int height, int faceSize) {
        this.width = width;
        this.height = height;
        this.faceSize = faceSize;
        from = new int[width * height];
        int s = faceSize;
        for (int v = 0; v < height; v++) {
            // The latitude of the pixel's centre, from near +π/2 on the top row to near −π/2 on
            // the bottom one.
            double lat = Math.PI / 2 - (v + 0.5) / height * Math.PI;
            for (int u = 0; u < width; u++) {
                // Longitude runs from −π at the left edge to π at the right. The middle column
                // looks straight at the front face.
                double lon = (u + 0.5) / width * 2 * Math.PI - Math.PI;
                double f = Math.cos(lat) * Math.cos(lon);
                double r = Math.cos(lat) * Math.sin(lon);
                double up = Math.sin(lat);
                double af = Math.abs(f);
                double ar = Math.abs(r);
                double au = Math.abs(up);
                int k;
                double x;
                double y;
                // The largest component picks the face. Ties go to front or back first, then to
                // right or left.
                if (af >= ar && af >= au) {
                    // Dividing by the chosen component projects onto that face's plane, so x and y
                    // fall within [-1, 1].
                    if (f > 0) { k = 0; x = r / f; y = up / f; }
                    else       { k = 2; x = r / f; y = -up / f; }
                } else if (ar >= au) {
                    if (r > 0) { k = 1; x = -f / r; y = up / r; }
                    else       { k = 3; x = -f / r; y = -up / r; }
                } else {
                    if (up > 0) { k = 4; x = r / up; y = -f / up; }
                    else        { k = 5; x = -r / up; y = -f / up; }
                }
                // Clamped because x = 1 maps to s, one past the last pixel.
                int px = Math.min(s - 1, Math.max(0, (int) ((x + 1) / 2 * s)));
                // y is flipped because image rows run downward.
                int py = Math.min(s - 1, Math.max(0, (int) ((1 - y) / 2 * s)));
                from[v * width + u] = k * s * s + py * s + px;
            }
        }
    }

    /** Stitches six faces of four bytes per pixel, in the order front, right, back, left,
     *  up, down, into one equirectangular frame. */
    public byte[] stitch(byte[][] faces) {
        byte[] out = new byte[width * height * 4];
        int ss = faceSize * faceSize;
        for (int i = 0, o = 0; i < from.length; i++, o += 4) {
            int src = from[i];
            // Recovers the face from the packed index; the remainder is the pixel within it.
            int k = src / ss;
            int at = (src - k * ss) * 4;
            byte[] f = faces[k];
            out[o] = f[at];
            out[o + 1] = f[at + 1];
            out[o + 2] = f[at + 2];
            out[o + 3] = f[at + 3];
        }
        return out;
    }
}
