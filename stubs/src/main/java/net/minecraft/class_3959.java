// Stand-in for Minecraft's RaycastContext (class_3959), written for Hindsight's stand-in game.
package net.minecraft;

public class class_3959 {
    private final class_243 start, end;
    private final class_3960 shape;
    private final class_242 fluid;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shape = shape;
        this.fluid = fluid;
        this.entity = entity;
    }

    public class_243 method_17750() { return start; }
    public class_243 method_17747() { return end; }
    public class_3960 shape() { return shape; }
    /** The entity the ray is cast for; may be null. */
    public class_1297 entity() { return entity; }

    /** Which shape of a block stops the ray. */
    public enum class_3960 {
        field_17558,
        field_17559,
        field_23142
    }

    /** Which fluids stop the ray. */
    public enum class_242 {
        /**
         * This stub defines one fluid mode, where Minecraft's RaycastContext has four.
         */
        field_1348
    }
}
