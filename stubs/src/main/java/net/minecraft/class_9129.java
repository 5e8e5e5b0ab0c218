// Stand-in for Minecraft's RegistryByteBuf (class_9129), written for Hindsight's stand-in game.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;

public class class_9129 extends class_2540 {
    /**
     * Unlike the game's buffer, this stub offers no getter for the registries.
     */
    private final class_5455 registries;

    public class_9129(ByteBuf parent, class_5455 registries) {
        super(parent);
        this.registries = registries;
    }


    public static Function<ByteBuf, class_9129> method_56350(class_5455 registries) {
        return buf -> new class_9129(buf, registries);
    }
}
