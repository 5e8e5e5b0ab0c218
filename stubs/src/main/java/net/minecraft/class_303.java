// Stand-in for Minecraft's ChatHudLine (class_303): one chat line and the HUD tick it arrived on.
package net.minecraft;

public record class_303(int comp_892, class_2561 comp_893) {}
