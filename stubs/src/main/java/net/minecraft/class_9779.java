// Stand-in for Minecraft's RenderTickCounter (class_9779), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_9779 {
    /** A counter that always reads a whole tick. */
    class_9779 ONE = ignoreFreeze -> 1f;

    /** How far the frame is between the last tick and the next, 0 to 1. */
    float method_60637(boolean ignoreFreeze);

    /** The client's counter: set each frame; while the world's ticks are frozen it reads 1 unless freezing is ignored. */
    final class Simple implements class_9779 {
        private float tickDelta;
        private boolean frozen;

        public void set(float tickDelta) { this.tickDelta = tickDelta; }

        @Override
        public float method_60637(boolean ignoreFreeze) { return frozen && !ignoreFreeze ? 1f : tickDelta; }
    }
}
