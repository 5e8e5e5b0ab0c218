// Stand-in for Minecraft's CommandRegistryAccess (class_7157), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_7157 {
}
