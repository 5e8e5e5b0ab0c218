package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;

import java.util.Locale;

import net.minecraft.class_310;

/** The output resolution, frame rate, quality, and container choices. */
public final class ExportSettings {
    private ExportSettings() {}

    public enum Size {
        /**
         * 0x0 means the window's own size at export time, read by pictureSize.
         */
        WINDOW(0, 0),
        HD(1280, 720),
        FULL_HD(1920, 1080),
        QHD(2560, 1440),
        UHD(3840, 2160),
        VERTICAL(1080, 1920),
        SQUARE(1080, 1080),
        SMALL(480, 270);

        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum Quality {
        /**
         * Lower CRF means higher quality and bigger files.
         */
        HIGH(16),
        BALANCED(20),
        SMALL(26);

        public final int crf;

        Quality(int crf) {
            this.crf = crf;
        }
    }

    public enum Format {
        MP4,
        WEBM,
        PNG,
        GIF
    }

    /** Flat video, or a 360 equirectangular frame. */
    public enum Projection {
        NORMAL,
        EQUIRECTANGULAR
    }

    /** Plain sky, transparency, or a green screen. */
    public enum Background {
        NORMAL,
        TRANSPARENT,
        GREEN
    }

    /** Shutter fraction and number of samples per output frame. */
    public enum MotionBlur {
        /**
         * One sample with no shutter means one render per frame.
         */
        OFF(0, 1),
        LIGHT(0.5, 4),
        STRONG(1.0, 8);

        public final double shutter;
        public final int samples;

        MotionBlur(double shutter, int samples) {
            this.shutter = shutter;
            this.samples = samples;
        }
    }

    /** Which encoder to use. */
    public enum Encoder {
        AUTO,
        CPU
    }

    public static final int[] FRAME_RATES = {24, 30, 60, 120};

    public static <E extends Enum<E>> E parse(Class<E> type, String value, E fallback) {
        try {
            // Trims and ignores case. A null or unknown value falls back instead of throwing.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static <E extends Enum<E>> E next(E value) {
        E[] all = value.getDeclaringClass().getEnumConstants();
        // Wraps around: Quality.SMALL goes back to HIGH.
        return all[(value.ordinal() + 1) % all.length];
    }

    public static int nextFrameRate(int fps) {
        // The next listed rate above fps, wrapping to 24: 60 gives 120, 50 gives 60, 120 gives 24.
        for (int r : FRAME_RATES) if (r > fps) return r;
        return FRAME_RATES[0];
    }

    /** Effective picture size: a panorama needs a 2:1 canvas, so width leads. */
    public static int[] pictureSize() {
        Size size = ClientConfig.exportSize;
        int w, h;
        if (ClientConfig.exportProjection == Projection.EQUIRECTANGULAR) {
            w = size == Size.WINDOW
                    ? class_310.method_1551().method_22683().method_4489()
                    : Math.max(size.width, size.height);
            h = w / 2;
        } else if (size == Size.WINDOW) {
            w = class_310.method_1551().method_22683().method_4489();
            h = class_310.method_1551().method_22683().method_4506();
        } else {
            w = size.width;
            h = size.height;
        }
        // Round down to even dimensions, at least 2.
        return new int[] {Math.max(2, w & ~1), Math.max(2, h & ~1)};
    }

    /** True when the background is transparent and the format isn't MP4. */
    public static boolean keepsAlpha() {
        return ClientConfig.exportBackground == Background.TRANSPARENT && ClientConfig.exportFormat != Format.MP4;
    }
}
