// Stand-in for Minecraft's MinecraftDedicatedServer (class_3176): a server players join over the network.
package net.minecraft;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_3176 extends MinecraftServer {
    public class_3176(Path runDirectory) { super(runDirectory); }

    @Override public boolean method_3724() { return false; }
}
