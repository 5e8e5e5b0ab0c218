// Stand-in for Minecraft's ResourcePackSendS2CPacket (class_2720), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.UUID;

/**
 * Minecraft's packet also carries an optional prompt text; this stub has none.
 */
public record class_2720(UUID id, String url, String hash, boolean required) implements class_2596<class_2547> {
    public static final class_9145<class_2720> TYPE = class_9145.s2c("resource_pack_push");
    public static final class_9139<class_9129, class_2720> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10797(p.id).method_10814(p.url).method_10814(p.hash).method_52964(p.required),
            buf -> new class_2720(buf.method_10790(), buf.method_19772(), buf.method_19772(), buf.readBoolean()));

    @Override public class_9145<class_2720> method_65080() { return TYPE; }
}
