// Stand-in for NeoForge's NeoForge class, written for Hindsight's stand-in game: the game bus, a real
// event bus that the stand-in game posts its events to.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
