// Stand-in for Minecraft's RegistryWrapper (class_7225), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_7225 {
    interface class_7874 {
    }
}
