// Stand-in for Minecraft's PacketBundleHandler (class_8039), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.function.Consumer;

public interface class_8039 {
    /** Hands each packet of a bundle, or the packet itself when it is no bundle, to the consumer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default void method_48327(class_2596<?> packet, Consumer<class_2596<?>> consumer) {
        if (packet instanceof class_8038 bundle) {
            // Unlike the game, which sends a bundle delimiter packet before and after the bundled
            // packets, this stub hands over the packets alone.
            for (Object p : bundle.method_48324()) consumer.accept((class_2596<?>) p);
        } else {
            consumer.accept(packet);
        }
    }
}
