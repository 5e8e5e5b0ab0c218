package com.ralnobex.hindsight.client;

import com.mojang.blaze3d.platform.InputConstants;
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
import com.ralnobex.hindsight.client.ui.ProgressPhotos;
import com.ralnobex.hindsight.client.ui.SetupScreen;
import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.net.Payloads;

import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side: key bindings, detection requests, and the setup screen/progress overlay. */
public final class HindsightClient {

    private static KeyMapping openKey;
    /** Whether the connected server accepts each C2S channel. Refused client-side, before a
     *  single byte leaves. Defaults to allow-all. */
    public static Predicate<CustomPacketPayload.Type<?>> canSend = t -> true;
    private static KeyMapping snapKey;
    private static KeyMapping mapKey;
    private static boolean configLoaded;

    private HindsightClient() {}

    /** Registers the packet listener. The binding is created lazily in {@link #openKey()}. */
    public static void init() {
        // handle() receives server payloads only once this assignment has run.
        Net.clientHandler = HindsightClient::handle;
    }

    public static KeyMapping openKey() {
        if (openKey == null) {
            // Default key 4 (GLFW code 52), rebindable in Controls.
            openKey = McClient.keyMapping("key.tghindsight.timelapse", 52);
        }
        return openKey;
    }

    /** Drops a quick progress photo at the configured spot, no menu. Unbound by default. */
    public static KeyMapping snapKey() {
        if (snapKey == null) {
            // UNKNOWN's value makes the binding start unbound.
            snapKey = McClient.keyMapping("key.tghindsight.progress_snap", InputConstants.UNKNOWN.getValue());
        }
        return snapKey;
    }

    /** A quick look at the Pocket Map. Unbound by default: bind it under Controls if wanted. */
    public static KeyMapping mapKey() {
        if (mapKey == null) {
            mapKey = McClient.keyMapping("key.tghindsight.map", InputConstants.UNKNOWN.getValue());
        }
        return mapKey;
    }

    /** One-time client startup, run lazily from the first tick (see tick()): loads the config,
     *  recovers leftover capture files and registers the shutdown hook. */
    public static synchronized void ensureStarted() {
        // The flag is set before the work, so a load that throws is never retried and the shutdown
        // hook is added at most once.
        if (configLoaded) return;
        configLoaded = true;
        ClientConfig.load();
        // Capture files orphaned by a crash are dealt with here, before any replay is viewed.
        SessionRecorder.recoverLeftovers();
        Runtime.getRuntime().addShutdownHook(new Thread(SessionRecorder::shutdown,
                "Hindsight replay shutdown"));
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Runs before everything else in the tick, so the config is loaded before the key handling
        // below reads ClientConfig.
        ensureStarted();
        SessionRecorder.tick();
        AutoClips.tick();
        ReplayHud.tick();
        ReplayViewer.tickAll();
        ReplayViewer.afterTick();

        // While replay runs, none of the mod's keys act.
        if (!ReplayViewer.active()) {
            // Each loop drains every press queued since the last tick; a press that cannot act is
            // dropped, not kept for a later tick.
            while (openKey().consumeClick()) {
                if (McClient.screen() != null || mc.player == null) continue;
                if (RemoteCameraClient.active()) {
                    // Out on Remote Camera the key opens the photo settings instead.
                    McClient.setScreen(new PhotoScreen(null, "camera"));
                    continue;
                }
                // A second press must never stack a request while one is already running.
                if (ClientPlayback.busy()) continue;
                requestTimelapse();
            }
            while (snapKey().consumeClick()) {
                if (McClient.screen() != null || mc.player == null) continue;
                if (ClientPlayback.busy()) continue;
                if (ClientConfig.progressSpot.isEmpty()) {
                    // Once per press.
                    McClient.chat(Component.translatable("hindsight.progress.no_spot_key"));
                    continue;
                }
                // With progressSpot "north" this sends "hindsight progress snap north"; the spot
                // is appended as it stands, unquoted.
                mc.player.connection.sendCommand("hindsight progress snap "
                        + ClientConfig.progressSpot);
            }
            while (mapKey().consumeClick()) {
                if (McClient.screen() != null || mc.player == null) continue;
                if (ClientPlayback.busy()) continue;
                // Through the command, not a packet: this key does exactly what typing it would.
                mc.player.connection.sendCommand("hindsight map");
            }
        }

        // Everything from here on runs during a replay too, unlike the key handling above.
        RemoteCameraClient.tick();
        ClientPlayback.tickAll();
        BuildFilm.tick();
        ProgressPhotos.tick();
        BuildCard.tick();
        Visuals.tick();
        ExportQueue.tick();
        ClientTest.tick();
        DownloadTest.tick();
        TrailerDirector.tick();
        CameraDemo.tick();
        CompatTest.tick();
    }

    public static void requestTimelapse() {
        send(Payloads.CDetect.INSTANCE);
    }

    /** Sends a client packet only when the server accepts its type: a player pressing a key
     *  on a server without Hindsight gets an explanation, never a disconnect.
     *  Sent through the vanilla packet stack directly; without a connection nothing is sent. */
    public static void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Returns before the canSend check, so no chat message is shown without a connection.
        if (mc.getConnection() == null) return;
        // Until canSend is replaced, every type passes and is sent.
        if (!canSend.test(payload.type())) {
            McClient.chat(Component.translatable("hindsight.msg.not_on_server"));
            return;
        }
        mc.getConnection().send(new ServerboundCustomPayloadPacket(payload));
    }

    private static void handle(CustomPacketPayload payload) {
        // A late or stray packet arriving during a replay must not open a screen or start a
        // download over the world the viewer is standing in.
        if (ReplayViewer.active()) return;
        Minecraft mc = Minecraft.getInstance();
        switch (payload) {
            case Payloads.SArea a -> {
                // An open SetupScreen takes every SArea reply, even one with open() false.
                if (McClient.screen() instanceof SetupScreen s) s.update(a);
                else if (a.open() && McClient.screen() == null && !ClientPlayback.busy()) {
                    // Opened only when the reply asks for it, never on a guess.
                    McClient.setScreen(new SetupScreen(a));
                }
            }
            // A build has started, so the setup screen closes and the progress overlay takes
            // over.
            case Payloads.SStart s -> {
                // Only the setup screen is closed; any other open screen stays.
                if (McClient.screen() instanceof SetupScreen) McClient.setScreen(null);
                ClientPlayback.onStart(s);
            }
            case Payloads.SData d -> ClientPlayback.onData(d);
            case Payloads.SControl c -> ClientPlayback.onControl(c);
            case Payloads.SMilestones m -> ClientPlayback.onMilestones(m);
            case Payloads.SEnd e -> ClientPlayback.onEnd(e);
            case Payloads.SRecording r -> RecordingDownload.onPart(r);
            case Payloads.SFilm f -> BuildFilm.request(f);
            case Payloads.SCamera c -> RemoteCameraClient.onState(c);
            case Payloads.SProgress p -> ProgressPhotos.request(p);
            case Payloads.SChangeMap m -> {
                // Never over a build in progress.
                if (!ClientPlayback.busy()) McClient.setScreen(new ChangeMapScreen(m));
            }
            // Any other payload is ignored.
            default -> {}
        }
    }
}
