/*
 * Hooks the mod into NeoForge. The constructor runs the shared init and registers payload channels
 * on the mod bus. It connects server start, stop, tick, command, permission and login/logout
 * events on the game bus to the server classes. Net.canSend and RemoteCamera.permission are static
 * hooks that shared code calls; here they are filled with NeoForge-backed lambdas. Every payload
 * handler defers its work through enqueueWork instead of running it inside the network callback.
 */
package com.ralnobex.hindsight;

import com.ralnobex.hindsight.net.Net;
import com.ralnobex.hindsight.server.CameraPermission;
import com.ralnobex.hindsight.server.HindsightCommands;
import com.ralnobex.hindsight.server.HistoryManager;
import com.ralnobex.hindsight.server.RemoteCamera;
import com.ralnobex.hindsight.server.ServerNet;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * NeoForge entry point.
 */
@Mod(Hindsight.MOD_ID)
public final class HindsightNeoForge {

    public HindsightNeoForge(IEventBus modBus, ModContainer container) {
        Hindsight.init();

        modBus.addListener(HindsightNeoForge::registerPayloads);

        // Checks per player and payload type whether that player's connection has the channel.
        // Channels are registered as optional, so a player without the mod lacks them, and senders
        // can use this to skip that player.
        Net.canSend = (player, type) -> player.field_13987.hasChannel(type);

        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> HistoryManager.start(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> HistoryManager.stop());
        // HistoryManager.get() can be null before the server has started or after it stops, so the
        // tick is skipped in those windows.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            HistoryManager m = HistoryManager.get();
            if (m != null) {
                m.tick();
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> HindsightCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(CameraPermission::gather);
        // Looks the player up against the same CameraPermission.NODE that the gather listener
        // above contributes.
        RemoteCamera.permission = p -> PermissionAPI.getPermission(p, CameraPermission.NODE);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only entities that are class_3222 instances are passed on; any other entity in the
            // event is ignored.
            if (e.getEntity() instanceof class_3222 p) {
                ServerNet.playerJoined(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof class_3222 p) {
                ServerNet.playerLeft(p);
            }
        });

        // On a dedicated server this branch is skipped, so client wiring never runs there.
        if (FMLEnvironment.dist.isClient()) {
            HindsightNeoForgeClient.init(modBus);
        }
    }

    /**
     * Register every payload once. The channels are optional, so a side
     * without the mod can still connect.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every channel shares version "1" and is marked optional, so a missing channel on one
        // side does not refuse the connection.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // Each entry goes through a generic helper so the wildcard is captured as one T, which
        // keeps type, codec and handler agreeing on the same payload class.
        for (Net.ToClient<?> t : Net.TO_CLIENT) {
            toClient(registrar, t);
        }
        for (Net.ToServer<?> t : Net.TO_SERVER) {
            toServer(registrar, t);
        }
    }

    private static <T extends class_8710> void toClient(PayloadRegistrar registrar,
                                                                 Net.ToClient<T> t) {
        // All client-bound payloads go to the single Net.clientHandler, which runs as queued work
        // rather than on the network thread.
        registrar.playToClient(t.type(), t.codec(),
                (payload, ctx) -> ctx.enqueueWork(() -> Net.clientHandler.accept(payload)));
    }

    private static <T extends class_8710> void toServer(PayloadRegistrar registrar,
                                                                 Net.ToServer<T> t) {
        // Payloads are passed with their sender to the entry's own handler. They are dropped
        // without notice when ctx.player() is not a class_3222.
        registrar.playToServer(t.type(), t.codec(), (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof class_3222 p) {
                t.handler().accept(p, payload);
            }
        }));
    }
}
