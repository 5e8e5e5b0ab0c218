// Stand-in for NeoForge's Dist, written for Hindsight's stand-in game: which side the game runs.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
