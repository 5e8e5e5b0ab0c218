// Stand-in for Minecraft's ClientPlayPacketListener (class_2602), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_2602 extends class_2547 {
    @Override default class_2539 method_52280() { return class_2539.field_20591; }
}
