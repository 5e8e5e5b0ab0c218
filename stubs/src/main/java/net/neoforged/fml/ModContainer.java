// Stand-in for NeoForge FML's ModContainer, written for Hindsight's stand-in game: the loaded mod, with
// its id and its mod bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    /**
     * Unlike FML's ModContainer, this stub has no getters for the id or the bus.
     */
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }
}
