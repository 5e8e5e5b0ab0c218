// Stand-in for Fabric API's ClientPlayNetworking: payload receivers on the client, and what the
// server takes.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!class_2658.CODECS.containsKey(type.comp_2242())) {
            throw new IllegalArgumentException("Payload type " + type.comp_2242() + " isn't registered for play S2C");
        }
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** The channels this client has receivers for, which it tells the server when it joins. */
    public static Set<class_2960> channels() { return RECEIVERS.keySet(); }

    /** Whether the server takes the type (the stand-in server takes every registered C2S type). */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return class_310.method_1551().method_1562() != null && class_2817.CODECS.containsKey(type.comp_2242());
    }

    public static void send(class_8710 payload) {
        class_310.method_1551().method_1562().method_52787(new class_2817(payload));
    }

    /** A payload arrived; its receiver handles it on the client thread. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> h = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (h == null) return false;
        class_310 client = class_310.method_1551();
        h.receive(payload, new Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }
}
