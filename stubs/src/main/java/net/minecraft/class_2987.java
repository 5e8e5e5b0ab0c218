// Stand-in for Minecraft's OffThreadException (class_2987), written for Hindsight's stand-in game.
// Thrown to stop handling a packet on the network thread once it is queued for the game thread.
package net.minecraft;

public final class class_2987 extends RuntimeException {
    public class_2987() { super(null, null, false, false); }
}
