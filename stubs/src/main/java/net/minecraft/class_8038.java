// Stand-in for Minecraft's BundlePacket (class_8038), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public abstract class class_8038<T extends class_2547> implements class_2596<T> {
    private final List<class_2596<? super T>> packets;

    protected class_8038(List<class_2596<? super T>> packets) { this.packets = packets; }

    public Iterable<class_2596<? super T>> method_48324() { return packets; }
}
