package com.ralnobex.hindsight.client.ui;

import com.ralnobex.hindsight.client.ClientPlayback;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * The master slider over the playback's timeline.
 */
final class Scrubber extends class_357 {
    private final ClientPlayback playback;

    Scrubber(int x, int y, int width, ClientPlayback playback) {
        // The slider starts at 0. follow() sets the real position on the first tick.
        super(x, y, width, 20, class_2561.method_43473(), 0);
        this.playback = playback;
        // Only whoever controls the playback can drag it.
        this.field_22763 = playback.canControl();
        method_25346();
    }

    /** Moves the thumb to the current clock position. */
    void follow() {
        double len = playback.length();
        // Holds the clock as a fraction of the length. A length of 0 or less pins it to 0.
        this.field_22753 = len <= 0 ? 0 : playback.clock() / len;
        method_25346();
    }

    @Override
    protected void method_25346() {
        // %,d groups digits for the default locale, for example 12345 as "12,345" in English.
        method_25355(class_2561.method_43469("hindsight.play.progress",
                String.format("%,d", playback.shownChanges()),
                String.format("%,d", playback.totalChanges())));
    }

    @Override
    protected void method_25344() {
        // The inverse of follow(): turns the dragged fraction back into a clock time.
        playback.seek(field_22753 * playback.length());
    }
}
