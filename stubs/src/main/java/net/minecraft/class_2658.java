// Stand-in for Minecraft's CustomPayloadS2CPacket (class_2658): a mod payload to the client, in play or configuration,
// written with the codec registered for its type.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record class_2658(class_8710 comp_1646) implements class_2596<class_2547> {
    public static final class_9145<class_2658> TYPE = class_9145.s2c("custom_payload");
    /** The payload codecs by type id; the payload type registry fills it. */
    public static final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> CODECS = new ConcurrentHashMap<>();
    public static final class_9139<class_9129, class_2658> CODEC = class_9139.method_56437(
            (buf, p) -> Payload.write(CODECS, buf, p.comp_1646), buf -> new class_2658(Payload.read(CODECS, buf)));

    static {
        CODECS.put(class_8709.field_46152.comp_2242(), class_8709.field_48620);
    }

    @Override public class_9145<class_2658> method_65080() { return TYPE; }

    /** Writing and reading a payload as its type id and the body its codec writes. */
    static final class Payload {
        private Payload() {}

        @SuppressWarnings("unchecked")
        static void write(Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs, class_9129 buf, class_8710 payload) {
            class_2960 id = payload.method_56479().comp_2242();
            class_9139<? super class_9129, ? extends class_8710> codec = codecs.get(id);
            if (codec == null) throw new IllegalStateException("No codec registered for payload " + id);
            buf.method_10814(id.toString());
            ((class_9139<class_9129, class_8710>) codec).encode(buf, payload);
        }

        static class_8710 read(Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs, class_9129 buf) {
            class_2960 id = class_2960.method_60654(buf.method_19772());
            class_9139<? super class_9129, ? extends class_8710> codec = codecs.get(id);
            // An id with no codec throws here; Minecraft reads such a payload as a discarded one
            // and skips its bytes.
            if (codec == null) throw new IllegalStateException("No codec registered for payload " + id);
            class_8710 p = codec.decode(buf);
            if (buf.isReadable()) throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
            return p;
        }
    }
}
