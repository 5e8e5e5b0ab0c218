// Stand-in for Minecraft's NetworkState (class_9127): one phase's packet types in one direction,
// with the codec that writes a packet as its varint type number and body.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface class_9127<T extends class_2547> {
    class_2539 comp_2234();

    class_2598 comp_2235();

    class_9139<ByteBuf, class_2596<?>> comp_2236();

    class_8039 comp_2237();

    /** A phase's packet types before the codec is given its registries. */
    interface class_9128<T extends class_2547> {
        class_9127<T> method_61107(java.util.function.Function<ByteBuf, ? extends class_9129> buffers);

        void method_61108(class_9828 consumer);

        /** Hears of each packet type with its number. */
        @FunctionalInterface
        interface class_9828 {
            void accept(class_9145<?> type, int id);
        }
    }

    /** A protocol built from its packet types in wire order. */
    final class Table<T extends class_2547> implements class_9127<T>, class_9128<T> {
        private final class_2539 phase;
        private final class_2598 side;
        private final List<class_9145<?>> types = new ArrayList<>();
        private final List<class_9139<class_2540, ?>> codecs = new ArrayList<>();
        private final Map<class_9145<?>, Integer> ids = new HashMap<>();
        private final class_8039 bundler;

        public Table(class_2539 phase, class_2598 side, boolean bundles) {
            this.phase = phase;
            this.side = side;
            this.bundler = bundles ? new class_8039() {} : null;
        }

        public <P extends class_2596<? super T>> Table<T> add(class_9145<P> type, class_9139<? super class_9129, P> codec) {
            @SuppressWarnings("unchecked")
            class_9139<class_2540, ?> c = (class_9139<class_2540, ?>) (class_9139<?, ?>) codec;
            ids.put(type, types.size());
            types.add(type);
            codecs.add(c);
            return this;
        }


        /** The stand-in's codec makes its own registry buffers, so binding changes nothing. */
        @Override public class_9127<T> method_61107(java.util.function.Function<ByteBuf, ? extends class_9129> buffers) { return this; }

        @Override
        public void method_61108(class_9828 consumer) {
            for (int i = 0; i < types.size(); i++) consumer.accept(types.get(i), i);
        }

        @Override public class_2539 comp_2234() { return phase; }
        @Override public class_2598 comp_2235() { return side; }
        @Override public class_8039 comp_2237() { return bundler; }

        @Override
        public class_9139<ByteBuf, class_2596<?>> comp_2236() {
            return new class_9139<>() {
                @Override
                @SuppressWarnings("unchecked")
                public void encode(ByteBuf buf, class_2596<?> packet) {
                    Integer id = ids.get(packet.method_65080());
                    if (id == null) throw new IllegalStateException("Packet " + packet.method_65080().comp_2231() + " isn't part of " + phase + " " + side);
                    // A plain buffer gets a registry buffer over the block registry alone, while
                    // the game's codec is bound to the full registries.
                    class_9129 out = buf instanceof class_9129 r ? r : new class_9129(buf, class_5455.method_40302(class_7923.field_41175));
                    out.method_10804(id);
                    ((class_9139<class_2540, Object>) codecs.get(id)).encode(out, packet);
                }

                @Override
                @SuppressWarnings("unchecked")
                public class_2596<?> decode(ByteBuf buf) {
                    class_9129 in = buf instanceof class_9129 r ? r : new class_9129(buf, class_5455.method_40302(class_7923.field_41175));
                    int id = in.method_10816();
                    if (id < 0 || id >= codecs.size()) throw new IllegalStateException("Unknown packet " + id + " in " + phase + " " + side);
                    return (class_2596<?>) codecs.get(id).decode(in);
                }
            };
        }
    }
}
