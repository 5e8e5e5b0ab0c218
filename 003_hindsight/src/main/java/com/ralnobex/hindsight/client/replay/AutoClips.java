package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.client.ClientConfig;

/**
 * Clips that save themselves a short while after a chosen event fires, so they show what
 * followed. While one is pending, further events are ignored.
 */
public final class AutoClips {

    /** How long after the event the clip is cut, so it shows what followed. */
    private static final long AFTER_MS = 4_000;
    /** No second clip inside this long after the last one. */
    private static final long COOLDOWN_MS = 15_000;

    /**
     * At most one clip waits at a time. Until tick() takes it, every other event is dropped.
     */
    private static SessionRecorder pending;
    private static String pendingLabel;
    private static long dueAt;
    private static long lastClipAt;

    private AutoClips() {}

    /** An event fired on this recorder. Ignored unless it carries an opted-in kind. */
    public static void event(SessionRecorder rec, String kind, String label) {
        if (!ClientConfig.autoClips || rec == null || !wanted(kind)) {
            return;
        }
        // The pending recorder, its label and its due time change together under the class lock.
        synchronized (AutoClips.class) {
            if (pending != null) {
                return;
            }
            pending = rec;
            pendingLabel = label;
            dueAt = System.currentTimeMillis() + AFTER_MS;
        }
    }

    /** Saves the pending clip once it is due and no other clip is being saved. */
    public static void tick() {
        SessionRecorder rec;
        String label;
        synchronized (AutoClips.class) {
            // Waits while a clip is being written, since ClipSaver would refuse a second one.
            if (pending == null || System.currentTimeMillis() < dueAt || ClipSaver.saving()) {
                return;
            }
            rec = pending;
            label = pendingLabel;
            pending = null;
        }
        long now = System.currentTimeMillis();
        // Inside the cooldown or with another recorder active, the clip is dropped
        if (now - lastClipAt < COOLDOWN_MS || SessionRecorder.active() != rec) {
            return;
        }
        lastClipAt = now;
        Hindsight.LOGGER.info("Auto clip: {}", label);
        ClipSaver.save(rec, ClientConfig.autoClipSeconds, label);
    }

    static boolean wanted(String kind) {
        // Comma-separated and case-insensitive, with spaces trimmed. "death, Kill" matches "kill".
        for (String k : ClientConfig.autoClipEvents.split(",")) {
            if (k.strip().equalsIgnoreCase(kind)) {
                return true;
            }
        }
        return false;
    }
}
