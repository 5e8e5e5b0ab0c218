// Stand-in for Fabric API's ClientCommandRegistrationCallback, written for Hindsight's stand-in game.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_7157;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.of(l -> (d, r) -> l.forEach(x -> x.register(d, r)));

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess);
}
