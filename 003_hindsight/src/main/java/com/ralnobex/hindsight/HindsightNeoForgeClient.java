/*
 * Client-only setup, called by the entry point after HindsightClient.init has run. It fills
 * HindsightClient.canSend so client code can check channels before sending. It registers the mod's
 * key mappings on the mod bus and adds a client-side share command. It forwards chunk loads to
 * ClientPlayback only for levels and chunks that pass a type check.
 */
package com.ralnobex.hindsight;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.HindsightClient;
import com.ralnobex.hindsight.client.RemoteCameraClient;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.replay.Share;

import net.minecraft.class_2170;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Client-side NeoForge wiring: forwards keys, the client tick, commands and
 * chunk loads off the event bus to the client code. Kept in its own class so
 * a dedicated server never loads it.
 */
final class HindsightNeoForgeClient {

    private HindsightNeoForgeClient() {
    }

    /**
     * Hands the name to Share.command and returns 1, the count Brigadier reports as the command's
     * result.
     */
    private static int share(String file) {
        Share.command(file);
        return 1;
    }

    static void init(IEventBus modBus) {
        HindsightClient.init();
        // Reads the current connection on every call; with no connection (for example on the title
        // screen) it answers false for every type.
        HindsightClient.canSend = type -> {
            class_634 connection = class_310.method_1551().method_1562();
            return connection != null && connection.hasChannel(type);
        };

        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(HindsightClient.openKey());
            e.register(HindsightClient.mapKey());
            e.register(RemoteCameraClient.backKey());
            // ReplayHud.keys() can supply any number of extra mappings, and each one is
            // registered.
            for (class_304 key : ReplayHud.keys()) {
                e.register(key);
            }
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> HindsightClient.tick());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ClientPlayback.disconnect());
        // With no argument the command shares "latest". A greedy string takes the rest of the
        // line, spaces included, so "/hindsight-share my clip" passes "my clip".
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) -> e.getDispatcher().register(
                class_2170.method_9247("hindsight-share")
                        .executes(ctx -> share("latest"))
                        .then(class_2170.method_9244("file", StringArgumentType.greedyString())
                                .executes(ctx -> share(StringArgumentType.getString(ctx, "file")))))
        );
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            // Loads pass only when getLevel().method_8608() is true and the chunk is a class_2818;
            // every other load is ignored.
            if (e.getLevel().method_8608() && e.getChunk() instanceof class_2818 chunk) {
                ClientPlayback.onChunkLoad(chunk);
            }
        });
    }
}
