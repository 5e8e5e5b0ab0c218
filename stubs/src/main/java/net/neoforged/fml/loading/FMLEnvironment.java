// Stand-in for NeoForge FML's FMLEnvironment, written for Hindsight's stand-in game. The stand-in game
// always runs Tester's client, also beside a dedicated server, so the side is the client's.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
