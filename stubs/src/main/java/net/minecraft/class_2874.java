// Stand-in for Minecraft's DimensionType (class_2874): the settings of a kind of dimension.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public record class_2874(boolean hasSkylight, boolean hasCeiling, boolean ultrawarm, boolean natural,
        double coordinateScale, int minY, int height, int logicalHeight, String effects, float ambientLight) {

    public static final Codec<class_2874> field_24757 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2874 d) {
            Map<String, T> m = new LinkedHashMap<>();
            m.put("has_skylight", ops.createBoolean(d.hasSkylight));
            m.put("has_ceiling", ops.createBoolean(d.hasCeiling));
            m.put("ultrawarm", ops.createBoolean(d.ultrawarm));
            m.put("natural", ops.createBoolean(d.natural));
            m.put("coordinate_scale", ops.createNumeric(d.coordinateScale));
            m.put("min_y", ops.createNumeric(d.minY));
            m.put("height", ops.createNumeric(d.height));
            m.put("logical_height", ops.createNumeric(d.logicalHeight));
            m.put("effects", ops.createString(d.effects));
            m.put("ambient_light", ops.createNumeric(d.ambientLight));
            return DataResult.success(ops.createMap(m));
        }
    };

    public static final class_2874 OVERWORLD = new class_2874(true, false, false, true, 1, -64, 384, 384, "minecraft:overworld", 0);
    public static final class_2874 NETHER = new class_2874(false, true, true, false, 8, 0, 256, 128, "minecraft:the_nether", 0.1f);
    public static final class_2874 END = new class_2874(false, false, false, false, 1, 0, 256, 256, "minecraft:the_end", 0);
}
