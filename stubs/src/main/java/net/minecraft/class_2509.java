// Stand-in for Minecraft's NbtOps (class_2509), written for Hindsight's stand-in game.
package net.minecraft;

import com.mojang.serialization.DynamicOps;
import java.util.Map;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    @Override public class_2520 createString(String value) { return class_2520.of(value); }
    /**
     * Keeps the number's own type here, where the game's NbtOps always makes a double tag.
     */
    @Override public class_2520 createNumeric(Number value) { return class_2520.of(value); }
    @Override public class_2520 createBoolean(boolean value) { return class_2520.of(value); }

    @Override public class_2520 createMap(Map<String, class_2520> entries) {
        class_2520.Compound c = new class_2520.Compound();
        c.entries.putAll(entries);
        return c;
    }
}
