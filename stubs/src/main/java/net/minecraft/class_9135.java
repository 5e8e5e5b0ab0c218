// Stand-in for Minecraft's PacketCodecs (class_9135), written for Hindsight's stand-in game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import java.util.UUID;

public final class class_9135 {
    /** A profile as uuid, name and its property list (always empty here; others are skipped on reading). */
    public static final class_9139<ByteBuf, GameProfile> field_49679 = class_9139.method_56437(
            (raw, p) -> buf(raw).method_10797(p.getId()).method_10788(p.getName(), 16).method_10804(0),
            raw -> {
                class_2540 buf = buf(raw);
                UUID id = buf.method_10790();
                GameProfile p = new GameProfile(id, buf.method_10800(16));
                for (int i = buf.method_10816(); i > 0; i--) {
                    buf.method_19772();
                    buf.method_19772();
                    if (buf.readBoolean()) buf.method_19772();
                }
                return p;
            });

    private class_9135() {}

    private static class_2540 buf(ByteBuf raw) { return raw instanceof class_2540 b ? b : new class_2540(raw); }
}
