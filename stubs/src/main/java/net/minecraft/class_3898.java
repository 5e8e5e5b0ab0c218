// Stand-in for Minecraft's ServerChunkLoadingManager (class_3898): the entity trackers, by entity id.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.Set;

public class class_3898 {
    final Int2ObjectMap<class_3208> field_18242 = new Int2ObjectOpenHashMap<>();

    void track(class_1297 entity) {
        field_18242.put(entity.method_5628(), new class_3208(entity));
    }

    void untrack(class_1297 entity) {
        class_3208 t = field_18242.remove(entity.method_5628());
        if (t != null) for (class_3222 p : new HashSet<>(t.watching)) t.method_18733(p);
    }

    /** Shows an entity to the players of its level who don't see it yet. */
    public class class_3208 {
        final class_1297 field_18247;
        final Set<class_3222> watching = new HashSet<>();

        private byte sentYaw;

        class_3208(class_1297 entity) { this.field_18247 = entity; }

        /** An entity other than a player that turned is shown turning to its watchers. */
        void sendTurn() {
            byte yaw = (byte) Math.floor(field_18247.method_36454() * 256f / 360f);
            if (field_18247 instanceof class_3222 || yaw == sentYaw) return;
            sentYaw = yaw;
            for (class_3222 p : watching) p.field_13987.method_14364(new class_2777(field_18247));
        }

        public void method_18733(class_3222 player) {
            if (watching.remove(player)) {
                player.field_13987.method_14364(new class_2716(field_18247.method_5628()));
            }
        }

        public void method_18736(class_3222 player) {
            if (player == field_18247) return;
            // Only the level and removal are checked, unlike Minecraft's tracker, which also needs
            // the player within tracking range of the entity.
            if (player.method_37908() == field_18247.method_37908() && !field_18247.method_31481()) {
                if (watching.add(player)) {
                    class_1297 e = field_18247;
                    // Only the spawn packet is sent; Minecraft's tracker also sends the entity's
                    // data and equipment.
                    player.field_13987.method_14364(new class_2604(e.method_5628(), e.method_5667(), e.method_23317(),
                            e.method_23318(), e.method_23321(), e.method_36455(), e.method_36454(), e.method_5864(), 0,
                            e.method_18798(), e.method_5791()));
                }
            } else {
                method_18733(player);
            }
        }
    }
}
