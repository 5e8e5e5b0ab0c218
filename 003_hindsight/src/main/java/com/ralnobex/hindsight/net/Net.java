/*
 * Lists the fixed payload tables for each network direction and holds the hooks used to send and
 * receive payloads. Each ToClient entry pairs a payload type with its codec. Each ToServer entry
 * also carries the ServerNet method that handles that payload. send and hasMod both consult the
 * replaceable canSend predicate, and clientHandler is a replaceable sink for payloads on the
 * client. Both hooks start out permissive or empty until other code assigns them.
 */
package com.ralnobex.hindsight.net;

import com.ralnobex.hindsight.server.ServerNet;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2658;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Payload REGISTRY: one list per direction. */
public final class Net {
    /**
     * The private constructor means only the static members are used.
     */
    private Net() {}

    public record ToClient<T extends class_8710>(class_8710.class_9154<T> type, class_9139<class_2540, T> codec) {}
    /**
     * handler receives the sending player and the decoded payload of type T.
     */
    public record ToServer<T extends class_8710>(class_8710.class_9154<T> type, class_9139<class_2540, T> codec,
                                                 BiConsumer<class_3222, T> handler) {}

    /**
     * List.of makes an immutable list, so these ten client-bound types are fixed when the class
     * loads.
     */
    public static final List<ToClient<?>> TO_CLIENT = List.of(
        new ToClient<>(Payloads.SArea.TYPE, Payloads.SArea.CODEC),
        new ToClient<>(Payloads.SStart.TYPE, Payloads.SStart.CODEC),
        new ToClient<>(Payloads.SData.TYPE, Payloads.SData.CODEC),
        new ToClient<>(Payloads.SControl.TYPE, Payloads.SControl.CODEC),
        new ToClient<>(Payloads.SEnd.TYPE, Payloads.SEnd.CODEC),
        new ToClient<>(Payloads.SMilestones.TYPE, Payloads.SMilestones.CODEC),
        new ToClient<>(Payloads.SChangeMap.TYPE, Payloads.SChangeMap.CODEC),
        new ToClient<>(Payloads.SRecording.TYPE, Payloads.SRecording.CODEC),
        new ToClient<>(Payloads.SFilm.TYPE, Payloads.SFilm.CODEC),
        new ToClient<>(Payloads.SCamera.TYPE, Payloads.SCamera.CODEC));

    /**
     * Eight server-bound payloads, each routed to its ServerNet method by method reference.
     */
    public static final List<ToServer<?>> TO_SERVER = List.of(
        new ToServer<>(Payloads.CDetect.TYPE, Payloads.CDetect.CODEC, ServerNet::detect),
        new ToServer<>(Payloads.CAreaInfo.TYPE, Payloads.CAreaInfo.CODEC, ServerNet::areaInfo),
        new ToServer<>(Payloads.CStart.TYPE, Payloads.CStart.CODEC, ServerNet::start),
        new ToServer<>(Payloads.CControl.TYPE, Payloads.CControl.CODEC, ServerNet::control),
        new ToServer<>(Payloads.CLeave.TYPE, Payloads.CLeave.CODEC, ServerNet::leave),
        new ToServer<>(Payloads.CMilestone.TYPE, Payloads.CMilestone.CODEC, ServerNet::milestone),
        new ToServer<>(Payloads.CMapArea.TYPE, Payloads.CMapArea.CODEC, ServerNet::mapArea),
        new ToServer<>(Payloads.CFilm.TYPE, Payloads.CFilm.CODEC, ServerNet::film));

    /** Client-side payload handler; a no-op until one is set. */
    public static Consumer<class_8710> clientHandler = p -> {};

    /** Whether a player's connection accepts the given payload type. Default: permissive. */
    public static BiPredicate<class_3222, class_8710.class_9154<?>> canSend = (p, t) -> true;

    /** Sends the payload if the player can receive its type; returns whether it was sent. */
    public static boolean send(class_3222 player, class_8710 payload) {
        // The check uses the payload's own type, so an unaccepted type sends nothing and the
        // caller gets false.
        if (!canSend.test(player, payload.method_56479())) return false;
        // Wraps the payload in class_2658 and passes it to the player's field_13987 via
        // method_14364.
        player.field_13987.method_14364(new class_2658(payload));
        return true;
    }

    /** Whether this player can receive Hindsight payloads, checked via the Start type. */
    public static boolean hasMod(class_3222 player) {
        // SStart.TYPE is the one probe for the mod as a whole. With the default predicate this
        // always returns true.
        return canSend.test(player, Payloads.SStart.TYPE);
    }
}
