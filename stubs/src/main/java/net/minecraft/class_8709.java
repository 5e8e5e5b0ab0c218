// Stand-in for Minecraft's BrandCustomPayload (class_8709): the server or client brand.
package net.minecraft;

public record class_8709(String comp_1703) implements class_8710 {
    public static final class_8710.class_9154<class_8709> field_46152 =
            new class_8710.class_9154<>(class_2960.method_60655("minecraft", "brand"));
    public static final class_9139<class_2540, class_8709> field_48620 =
            class_9139.method_56437((buf, p) -> buf.method_10814(p.comp_1703), buf -> new class_8709(buf.method_19772()));

    @Override public class_8710.class_9154<class_8709> method_56479() { return field_46152; }
}
