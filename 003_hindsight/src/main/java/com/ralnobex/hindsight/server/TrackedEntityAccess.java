package com.ralnobex.hindsight.server;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Access to the server's per-entity tracker, for sending an entity to one player again. */
public interface TrackedEntityAccess {
    /**
     * The entity this tracker sends, used to test whether it lies near a box.
     */
    class_1297 hindsight$entity();

    /** Send this entity to one player again, as if it had just come into view. */
    void hindsight$resend(class_3222 player);
}
