/*
 * Turns the client's current level into a list of encoded packets which, replayed in order,
 * rebuild the scene. The Scene's pre-encoded login, respawn and radius bytes come first. After
 * them come packets built here from live state: the tab list, values read off the level, the chunk
 * centre, each loaded chunk in range, each entity with its data, gear and attributes, then
 * passenger links. Built packets are encoded with the codec of the given protocol, and the Scene's
 * time bytes close the list. Anything that fails to build or encode is logged and dropped, so the
 * result can be partial but keeps its order.
 */
package com.ralnobex.hindsight.client.replay;

import com.mojang.datafixers.util.Pair;
import com.ralnobex.hindsight.Hindsight;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1530;
import net.minecraft.class_1540;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2668;
import net.minecraft.class_2672;
import net.minecraft.class_2703;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2752;
import net.minecraft.class_2781;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_4282;
import net.minecraft.class_5889;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_9127;
import net.minecraft.class_9139;

public final class Snapshot {
    /**
     * The byte arrays are packets already encoded and are copied into the output unchanged. login
     * is required; the others are left out when null. centerX and centerZ are the coordinates the
     * chunk scan is offset from.
     */
    public record Scene(byte[] login, byte[] respawn, byte[] radius, byte[] time, int centerX, int centerZ) {
    }

    private Snapshot() {
    }

    /** Encoded packets that rebuild the current scene, the built ones encoded under `play`. */
    public static List<byte[]> build(class_9127<?> play, Scene scene, int self, int skip, UUID skipProfile) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        class_634 connection = mc.method_1562();
        List<byte[]> out = new ArrayList<>();
        // Without a level, a connection or the login bytes nothing is produced, rather than a
        // scene missing its opening packet.
        if (level == null || connection == null || scene.login() == null)
            return out;

        class_9139 codec = play.comp_2236();
        List<class_2596<?>> packets = new ArrayList<>();
        out.add(scene.login());
        if (scene.respawn() != null)
            out.add(scene.respawn());
        if (scene.radius() != null)
            out.add(scene.radius());

        class_2596<?> info = playerInfo(connection, skipProfile);
        if (info != null)
            packets.add(info);

        // A value above 0.01 counts as raining and picks field_25646; anything at or below it
        // picks field_25647.
        boolean raining = level.method_8430(1.0F) > 0.01F;
        packets.add(new class_2668(raining ? class_2668.field_25646 : class_2668.field_25647, 0.0F));
        packets.add(new class_2668(class_2668.field_25652, level.method_8430(1.0F)));
        packets.add(new class_2668(class_2668.field_25653, level.method_8478(1.0F)));
        packets.add(new class_5889(level.method_8621()));
        packets.add(new class_4282(scene.centerX(), scene.centerZ()));

        // The loaded chunks around the center, out to the view distance plus a margin.
        int radius = Math.min(64, mc.field_1690.method_38521() + 2);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                class_2818 chunk = level.method_2935()
                        .method_2857(scene.centerX() + dx, scene.centerZ() + dz, class_2806.field_12803, false);
                // Missing chunks, and those for which method_12223 is true, are skipped. A chunk
                // whose packet throws is logged and left out alone.
                if (chunk == null || chunk.method_12223())
                    continue;
                try {
                    packets.add(new class_2672(chunk, level.method_22336(), null, null));
                } catch (RuntimeException e) {
                    Hindsight.LOGGER.debug("Snapshot: chunk {} skipped", chunk.method_12004(), e);
                }
            }
        }

        List<class_1297> riders = new ArrayList<>();
        for (class_1297 e : level.method_18112()) {
            // The skipped id and entities flagged by method_31481 never get spawn packets.
            if (e.method_5628() == skip || e.method_31481())
                continue;
            // The client's own entity goes in only when its id equals self; otherwise it is left
            // out.
            if (e == mc.field_1724 && self != e.method_5628())
                continue;
            addEntity(packets, e);
            // Entities that have passengers are remembered for the passenger packets after every
            // spawn.
            if (!e.method_5685().isEmpty())
                riders.add(e);
        }
        // Passengers after the spawns, so every rider already exists.
        for (class_1297 e : riders)
            packets.add(new class_2752(e));

        // Comes after all chunk and entity packets, so it is the last built packet and only the
        // time bytes follow it.
        packets.add(new class_2668(class_2668.field_46637, 0.0F));
        for (class_2596<?> p : packets) {
            // Each packet gets its own buffer, which grows past 1024 as needed. The readable bytes
            // are copied out and the buffer is released in finally, even when encoding throws. A
            // failure then drops only that packet.
            ByteBuf buf = Unpooled.buffer(1024);
            try {
                codec.encode(buf, p);
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                out.add(data);
            } catch (RuntimeException e) {
                Hindsight.LOGGER.debug("Snapshot: {} skipped", p.getClass().getSimpleName(), e);
            } finally {
                buf.release();
            }
        }
        if (scene.time() != null)
            out.add(scene.time());
        return out;
    }

    /**
     * The spawn data value depends on the kind: the block state id for class_1540, method_10146 of
     * the facing for class_1530, and the owner's entity id for a class_1676 that has one;
     * otherwise 0.
     */
    private static void addEntity(List<class_2596<?>> packets, class_1297 e) {
        int data = 0;
        if (e instanceof class_1540 falling)
            data = class_2248.method_9507(falling.method_6962());
        else if (e instanceof class_1530 hanging)
            data = hanging.method_5735().method_10146();
        else if (e instanceof class_1676 projectile && projectile.method_24921() != null)
            data = projectile.method_24921().method_5628();

        packets.add(new class_2604(e.method_5628(), e.method_5667(),
                e.method_23317(), e.method_23318(), e.method_23321(),
                e.method_36455(), e.method_36454(), e.method_5864(),
                data, e.method_18798(), e.method_5791()));

        // The entity's synched data values.
        List<class_2945.class_7834<?>> values = e.method_5841().method_46357();
        // No packet is added when there are no values.
        if (values != null && !values.isEmpty())
            packets.add(new class_2739(e.method_5628(), values));

        if (e instanceof class_1309 living) {
            List<Pair<class_1304, class_1799>> gear = new ArrayList<>();
            for (class_1304 slot : class_1304.values()) {
                // Only slots holding a non-empty stack are sent, and an entity with no gear gets
                // no equipment packet.
                class_1799 stack = living.method_6118(slot);
                if (!stack.method_7960())
                    gear.add(Pair.of(slot, stack.method_7972()));
            }
            if (!gear.isEmpty())
                packets.add(new class_2744(e.method_5628(), gear));

            // The entity's synced attributes.
            Collection<class_1324> attributes = living.method_6127().method_26851();
            // Living entities with no synced attributes get no attribute packet.
            if (!attributes.isEmpty())
                packets.add(new class_2781(e.method_5628(), attributes));
        }
    }

    /**
     * The current tab list, minus the skipped profile. The entries are set by
     * reflection on the packet's list field; on failure the tab list is left out.
     */
    private static class_2596<?> playerInfo(class_634 connection, UUID skip) {
        List<class_2703.class_2705> entries = new ArrayList<>();
        Collection<class_640> listed = connection.method_45732();
        // Every known player becomes an entry. Its listed flag records whether it also appears in
        // the method_45732 collection.
        for (class_640 p : connection.method_2880()) {
            UUID id = p.method_2966().getId();
            if (id.equals(skip))
                continue;
            entries.add(new class_2703.class_2705(id, p.method_2966(), listed.contains(p),
                    p.method_2959(), p.method_2958(), p.method_2971(), null));
        }
        // When only the skipped profile was present, no tab-list packet is made.
        if (entries.isEmpty())
            return null;
        EnumSet<class_2703.class_5893> actions = EnumSet.of(
                class_2703.class_5893.field_29136, class_2703.class_5893.field_29137,
                class_2703.class_5893.field_40700, class_2703.class_5893.field_29138,
                class_2703.class_5893.field_29139);

        try {
            // The packet is built with an empty list, then its entry list is replaced through
            // reflection.
            class_2703 packet = new class_2703(actions, List.of());
            // The entry list is the first non-static List-typed field the packet declares.
            for (Field f : class_2703.class.getDeclaredFields()) {
                if (f.getType() != List.class || Modifier.isStatic(f.getModifiers()))
                    continue;
                f.setAccessible(true);
                f.set(packet, entries);
                return packet;
            }
            // If no such field exists, the tab list is left out.
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Hindsight.LOGGER.warn("Snapshot: couldn't list the players", e);
            return null;
        }
    }
}
