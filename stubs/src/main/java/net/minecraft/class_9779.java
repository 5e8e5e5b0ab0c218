// Stand-in for Minecraft's RenderTickCounter (class_9779), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_9779 {
    /** How far the frame is between the last tick and the next, 0 to 1. */
    float method_60637(boolean ignoreFreeze);

    /**
     * The client's counter: each frame turns the time since the last one into whole ticks, of the
     * length the game asks for, and keeps the rest; while the world's ticks are frozen it reads 1
     * unless freezing is ignored.
     */
    final class Simple implements class_9779 {
        private float tickDelta;
        private boolean frozen;
        private long last;

        public Simple(long now) { last = now; }

        /** The ticks due at this instant, with ticks of this many milliseconds. */
        public int begin(long now, float tickMillis) {
            tickDelta += (now - last) / tickMillis;
            last = now;
            int ticks = (int) tickDelta;
            tickDelta -= ticks;
            return ticks;
        }

        @Override
        public float method_60637(boolean ignoreFreeze) { return frozen && !ignoreFreeze ? 1f : tickDelta; }
    }
}
