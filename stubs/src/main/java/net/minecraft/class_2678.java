// Stand-in for Minecraft's GameJoinS2CPacket (class_2678): the start of play for one player.
package net.minecraft;

public record class_2678(int comp_1102, String comp_1103, class_8589 comp_1104) implements class_2596<class_2602> {
    public static final class_9145<class_2678> TYPE = class_9145.s2c("login");
    public static final class_9139<class_9129, class_2678> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_53002(p.comp_1102).method_10814(p.comp_1103);
                p.comp_1104.write(buf);
            },
            buf -> new class_2678(buf.readInt(), buf.method_19772(), class_8589.read(buf)));

    @Override public class_9145<class_2678> method_65080() { return TYPE; }
}
