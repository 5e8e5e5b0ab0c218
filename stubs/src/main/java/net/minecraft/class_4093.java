// Stand-in for Minecraft's ReentrantThreadExecutor (class_4093), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_4093<R extends Runnable> extends class_1255<R> {
}
