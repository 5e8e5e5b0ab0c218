// Stand-in for NeoForge's RegisterPayloadHandlersEvent, written for Hindsight's stand-in game: posted
// on the mod bus at the start, for mods to register their payload types and handlers.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
