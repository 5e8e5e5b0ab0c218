/*
 * Keeps the latest outbound protocol info for each connection, plus an optional ServerRecorder.
 * While a recorder is attached, every send passes its packet and that protocol to it. When the
 * channel goes inactive, the recorder is detached and finished. Other code attaches a recorder
 * through the RecordedConnection setter.
 */
package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.server.replay.RecordedConnection;
import com.ralnobex.hindsight.server.replay.ServerRecorder;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_7648;
import net.minecraft.class_9127;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers each connection's outbound protocol and taps sent packets into
 * the attached server recorder, if any.
 */
@Mixin(class_2535.class)
public abstract class ConnectionOutboundMixin implements RecordedConnection {
    @Shadow @Final private class_2598 field_11643;

    /**
     * Volatile so values set on one thread are seen by the send and inactive hooks running on
     * another.
     */
    @Unique private volatile class_9127<?> hindsight$outbound;
    @Unique private volatile ServerRecorder hindsight$serverRecorder;

    @Inject(method = "method_56329", at = @At("HEAD"))
    private void hindsight$onOutboundProtocol(class_9127<?> info, CallbackInfo ci) {
        hindsight$outbound = info;
        // Only connections whose flow field equals this one constant report protocol changes to
        // ServerRecorder.onProtocol.
        if (field_11643 == class_2598.field_11941) {
            com.ralnobex.hindsight.server.replay.ServerRecorder.onProtocol((class_2535) (Object) this, info);
        }
    }

    @Inject(method = "method_52906(Lnet/minecraft/class_2596;Lnet/minecraft/class_7648;Z)V", at = @At("HEAD"))
    private void hindsight$onSend(class_2596<?> packet, class_7648 listener,
                                  boolean flush, CallbackInfo ci) {
        hindsight$record(packet);
    }

    @Unique
    private void hindsight$record(class_2596<?> packet) {
        // Read once into a local so a detach between the null check and the call cannot cause a
        // null dereference.
        ServerRecorder recorder = hindsight$serverRecorder;
        if (recorder != null) recorder.packet(packet, hindsight$outbound);
    }

    @Inject(method = "channelInactive", at = @At("HEAD"))
    private void hindsight$onInactive(ChannelHandlerContext ctx, CallbackInfo ci) {
        ServerRecorder recorder = hindsight$serverRecorder;
        if (recorder != null) {
            // Clearing first means packets sent while finish runs are no longer passed to this
            // recorder.
            hindsight$serverRecorder = null;   // detach before finishing
            recorder.finish();
        }
    }

    @Override
    public class_9127<?> hindsight$outbound() { return hindsight$outbound; }

    @Override
    public ServerRecorder hindsight$serverRecorder() { return hindsight$serverRecorder; }

    /**
     * Passing null detaches the recorder.
     */
    @Override
    public void hindsight$setServerRecorder(ServerRecorder recorder) { hindsight$serverRecorder = recorder; }
}
