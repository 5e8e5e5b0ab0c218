// Stand-in for Minecraft's AbstractBlock (class_4970), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Map;

public abstract class class_4970 {
    protected final class_3620 mapColor;
    protected final boolean solid;

    protected class_4970(class_3620 mapColor, boolean solid) {
        this.mapColor = mapColor;
        this.solid = solid;
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
            super(block, values);
        }

        public class_2248 method_26204() { return field_24739; }
        public boolean method_27852(class_2248 block) { return field_24739 == block; }
        public boolean method_26215() { return field_24739 == class_2246.field_10124 || field_24739.isAirLike(); }
        public class_3620 method_26205(class_1922 world, class_2338 pos) { return field_24739.mapColor; }
        public class_265 method_26220(class_1922 world, class_2338 pos) { return field_24739.solid ? class_265.FULL : class_265.EMPTY; }
        /**
         * Every block reports the same sound group here, whereas Minecraft returns the block's
         * own.
         */
        public class_2498 method_26231() { return class_2498.field_11547; }
    }
}
