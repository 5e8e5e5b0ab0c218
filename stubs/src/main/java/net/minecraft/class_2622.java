// Stand-in for Minecraft's BlockEntityUpdateS2CPacket (class_2622), written for Hindsight's stand-in game.
// It carries a sign's front text, the one block entity data the stand-in game has.
package net.minecraft;

/**
 * In this stub the packet carries only the four front sign lines; Minecraft's sends the block
 * entity type and an NBT compound.
 */
public class class_2622 implements class_2596<class_2602> {
    public static final class_9145<class_2622> TYPE = class_9145.s2c("block_entity_data");
    public static final class_9139<class_9129, class_2622> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_52974(p.pos.method_10063());
                for (int i = 0; i < 4; i++) buf.writeText(p.text.method_49859(i, false));
            },
            buf -> {
                class_2338 pos = class_2338.method_10092(buf.readLong());
                class_8242 text = new class_8242();
                for (int i = 0; i < 4; i++) text = text.method_49857(i, buf.readText());
                return new class_2622(pos, text);
            });
    private final class_2338 pos;
    private final class_8242 text;

    public class_2622(class_2338 pos, class_8242 text) {
        this.pos = pos.method_10062();
        this.text = text;
    }

    public class_2338 method_11293() { return pos; }
    public class_8242 text() { return text; }

    @Override public class_9145<class_2622> method_65080() { return TYPE; }
    @Override public String toString() { return "BlockEntityData " + pos + " " + text; }
}
