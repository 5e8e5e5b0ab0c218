/*
 * Gives each class_2535 two extra slots, exposed through ConnectionAccess: the latest protocol
 * info and an optional SessionRecorder. Every protocol switch updates the stored info. Only
 * connections whose field_11643 equals class_2598.field_11942 also notify
 * SessionRecorder.onProtocol. Each packet handled by method_10770 is bracketed by recorder.packet
 * at the head and recorder.handled at the return, and both calls happen only while a recorder is
 * attached.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.ConnectionAccess;
import com.ralnobex.hindsight.client.replay.SessionRecorder;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_9127;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Tracks the inbound protocol and passes received packets to an attached recorder
// before and after they are handled.
@Mixin(class_2535.class)
public abstract class ConnectionMixin implements ConnectionAccess {
    @Shadow @Final private class_2598 field_11643;

    /**
     * Volatile, so a write made on one thread is visible to readers on another without locking.
     */
    @Unique private volatile class_9127<?> hindsight$inbound;
    @Unique private volatile SessionRecorder hindsight$recorder;

    @Inject(method = "method_56330", at = @At("HEAD"))
    private void hindsight$onProtocol(class_9127<?> info, class_2547 listener, CallbackInfo ci) {
        hindsight$inbound = info;
        if (field_11643 == class_2598.field_11942) {
            SessionRecorder.onProtocol((class_2535) (Object) this, info, listener);
        }
    }

    @Inject(method = "method_10770(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/class_2596;)V", at = @At("HEAD"))
    private void hindsight$onPacket(ChannelHandlerContext ctx, class_2596<?> packet, CallbackInfo ci) {
        // The recorder is read once into a local, so a concurrent hindsight$setRecorder(null)
        // cannot cause a null dereference between the check and the call.
        SessionRecorder recorder = hindsight$recorder;
        if (recorder != null) {
            recorder.packet(packet, ((class_2535) (Object) this).method_10744());
        }
    }

    @Inject(method = "method_10770(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/class_2596;)V", at = @At("RETURN"))
    private void hindsight$afterPacket(ChannelHandlerContext ctx, class_2596<?> packet, CallbackInfo ci) {
        // If method_10770 throws, this RETURN injection is not reached and handled() is not called
        // for that packet.
        SessionRecorder recorder = hindsight$recorder;
        if (recorder != null) {
            recorder.handled();
        }
    }

    @Override
    public class_9127<?> hindsight$inbound() {
        return hindsight$inbound;
    }

    @Override
    public SessionRecorder hindsight$recorder() {
        return hindsight$recorder;
    }

    @Override
    public void hindsight$setRecorder(SessionRecorder recorder) {
        // Passing null detaches the recorder, and both packet hooks then do nothing.
        hindsight$recorder = recorder;
    }
}
