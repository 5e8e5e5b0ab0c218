/*
 * Runs the mod's client side: init installs handle as the receiver for server payloads, and tick,
 * called once per client tick, does one-time setup and then advances the recorder, replay,
 * playback, film, export and test parts in a fixed order. Timelapse and map key presses are read
 * only while no replay viewer is open. Outgoing payloads pass through send, which checks canSend
 * first, and incoming payloads are dispatched by type and dropped while a replay is open. Both key
 * bindings are built lazily on first use.
 */
package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.client.replay.AutoClips;
import com.ralnobex.hindsight.client.replay.ExportQueue;
import com.ralnobex.hindsight.client.replay.PhotoScreen;
import com.ralnobex.hindsight.client.replay.RecordingDownload;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.SessionRecorder;
import com.ralnobex.hindsight.client.replay.Visuals;
import com.ralnobex.hindsight.client.ui.BuildCard;
import com.ralnobex.hindsight.client.ui.ChangeMapScreen;
import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_2817;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_8710;

public final class HindsightClient {
    private static class_304 openKey;
    /**
     * Accepts every payload type by default; when replaced with a stricter test, send shows the
     * not-on-server message instead of sending the rejected types.
     */
    public static Predicate<class_8710.class_9154<?>> canSend = type -> true;
    private static class_304 mapKey;
    private static boolean started;

    private HindsightClient() {
    }

    public static void init() {
        Net.clientHandler = HindsightClient::handle;
    }

    /**
     * Built on first call and cached, so every caller polls the same binding object.
     */
    public static class_304 openKey() {
        if (openKey == null) openKey = McClient.keyMapping("key.tghindsight.timelapse", 39); // apostrophe
        return openKey;
    }

    public static class_304 mapKey() {
        if (mapKey == null) mapKey = McClient.keyMapping("key.tghindsight.map", class_3675.field_16237.method_1444());
        return mapKey;
    }

    /**
     * The synchronized method and the started flag make setup run once even across threads; the
     * flag is set before loading, so a failing load is not retried.
     */
    public static synchronized void ensureStarted() {
        if (started) return;
        started = true;
        ClientConfig.load();
        SessionRecorder.recoverLeftovers();
        // Registers SessionRecorder.shutdown to run when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(SessionRecorder::shutdown, "Hindsight replay shutdown"));
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        ensureStarted();
        SessionRecorder.tick();
        AutoClips.tick();
        ReplayHud.tick();
        ReplayViewer.tickAll();
        ReplayViewer.afterTick();
        if (!ReplayViewer.active()) {
            // Each loop drains every press queued since the last tick; a press is simply discarded
            // when a screen is open, no player exists or playback is busy.
            while (openKey().method_1436()) {
                // Out on the remote camera the key opens the photo settings instead.
                if (McClient.screen() == null && mc.field_1724 != null && RemoteCameraClient.active()) McClient.setScreen(new PhotoScreen(null, "camera"));
                else if (McClient.screen() == null && mc.field_1724 != null && !ClientPlayback.busy()) requestTimelapse();
            }
            while (mapKey().method_1436()) {
                // The map key sends the "hindsight map" chat command through the player's
                // connection rather than a Hindsight payload.
                if (McClient.screen() == null && mc.field_1724 != null && !ClientPlayback.busy()) mc.field_1724.field_3944.method_45730("hindsight map");
            }
        }
        RemoteCameraClient.tick();
        ClientPlayback.tickAll();
        BuildFilm.tick();
        BuildCard.tick();
        Visuals.tick();
        ExportQueue.tick();
        ClientTest.tick();
        DownloadTest.tick();
        TrailerDirector.tick();
        CameraDemo.tick();
        CompatTest.tick();
    }

    /** Sends the detect request that starts a timelapse on the server. */
    public static void requestTimelapse() {
        send(Payloads.CDetect.INSTANCE);
    }

    /** Send a payload, or tell the player the server can't take it when canSend rejects its type. */
    public static void send(class_8710 payload) {
        class_310 mc = class_310.method_1551();
        // With no connection the game is not in a world, so the payload is dropped without any
        // message.
        if (mc.method_1562() == null) return;
        if (!canSend.test(payload.method_56479())) {
            McClient.chat(class_2561.method_43471("hindsight.msg.not_on_server"));
            return;
        }
        mc.method_1562().method_52787(new class_2817(payload));
    }

    private static void handle(class_8710 payload) {
        if (ReplayViewer.active()) {
            // Server payloads are ignored while a replay is open.
            return;
        }
        // Pattern switch on the payload's record type; any other type reaches the empty default
        // and is ignored.
        switch (payload) {
            case Payloads.SArea m -> {
                // An open setup screen is refreshed in place; otherwise a new one opens only when
                // the server asked to open it, no other screen is showing and no playback is busy.
                if (McClient.screen() instanceof SetupScreen s) {
                    s.update(m);
                } else if (m.open() && McClient.screen() == null && !ClientPlayback.busy()) {
                    McClient.setScreen(new SetupScreen(m));
                }
            }
            case Payloads.SStart m -> {
                if (McClient.screen() instanceof SetupScreen) {
                    McClient.setScreen(null); // close the picker
                }
                ClientPlayback.onStart(m);
            }
            case Payloads.SData m -> ClientPlayback.onData(m);
            case Payloads.SControl m -> ClientPlayback.onControl(m);
            case Payloads.SMilestones m -> ClientPlayback.onMilestones(m);
            case Payloads.SEnd m -> ClientPlayback.onEnd(m);
            case Payloads.SRecording m -> RecordingDownload.onPart(m);
            case Payloads.SFilm m -> BuildFilm.request(m);
            case Payloads.SCamera m -> RemoteCameraClient.onState(m);
            case Payloads.SChangeMap m -> {
                // Don't open it over a running playback.
                if (!ClientPlayback.busy()) McClient.setScreen(new ChangeMapScreen(m));
            }
            default -> {
            }
        }
    }
}
