// Stand-in for Minecraft's CustomPayloadC2SPacket (class_2817): a mod payload to the server.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record class_2817(class_8710 comp_1647) implements class_2596<class_2792> {
    public static final class_9145<class_2817> TYPE = class_9145.c2s("custom_payload");
    /** The payload codecs by type id; the payload type registry fills it. */
    public static final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> CODECS = new ConcurrentHashMap<>();
    public static final class_9139<class_9129, class_2817> CODEC = class_9139.method_56437(
            (buf, p) -> class_2658.Payload.write(CODECS, buf, p.comp_1647), buf -> new class_2817(class_2658.Payload.read(CODECS, buf)));

    static {
        CODECS.put(class_8709.field_46152.comp_2242(), class_8709.field_48620);
    }

    @Override public class_9145<class_2817> method_65080() { return TYPE; }
}
