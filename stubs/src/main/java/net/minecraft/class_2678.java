// Stand-in for Minecraft's GameJoinS2CPacket (class_2678): the start of play for one player, with
// the server's levels. Written in the game's field order: player id, hardcore, levels, max players,
// chunk radius, simulation distance, three flags, then the spawn info; what the stand-in doesn't
// keep goes as 0 or false.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_2678(int comp_1102, List<String> comp_1103, class_8589 comp_1104) implements class_2596<class_2602> {
    public static final class_9145<class_2678> TYPE = class_9145.s2c("login");
    public static final class_9139<class_9129, class_2678> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_53002(p.comp_1102).method_52964(false).method_10804(p.comp_1103.size());
                for (String level : p.comp_1103) buf.method_10814(level);
                buf.method_10804(0).method_10804(0).method_10804(0).method_52964(false).method_52964(false).method_52964(false);
                // Minecraft's packet ends with a secure-chat flag after the spawn info, which this
                // stub neither writes nor reads.
                p.comp_1104.write(buf);
            },
            buf -> {
                int id = buf.readInt();
                buf.readBoolean();
                List<String> levels = new ArrayList<>();
                for (int n = buf.method_10816(); n > 0; n--) levels.add(buf.method_19772());
                buf.method_10816(); buf.method_10816(); buf.method_10816();
                buf.readBoolean(); buf.readBoolean(); buf.readBoolean();
                return new class_2678(id, levels, class_8589.read(buf));
            });

    @Override public class_9145<class_2678> method_65080() { return TYPE; }
}
