/*
 * Registers handlers for four voice-chat event types and turns each event into a VoiceTrack.Piece
 * for the running recording. Each handler picks a kind code and fills in only what that kind
 * needs: 0 for static sounds, 1 for entity sounds, 2 for locational sounds with their position,
 * and 3 for the player's own voice. VoicePlayer.place reads these codes back: 0 plays relative to
 * the listener, 1 and 3 follow the speaker's entity, and 2 uses the stored coordinates. All four
 * handlers go through record, which stamps the piece with the recorder's current time.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.core.replay.VoiceTrack;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** Hands voice-chat audio, received and the player's own, to the recording, when a recording is running. */
@ForgeVoicechatPlugin
public final class VoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "tghindsight";
    }

    @Override
    public void registerEvents(EventRegistration events) {
        // Entity sounds keep zero coordinates, because playback takes the position from the
        // speaker's entity each tick.
        events.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                e -> record(1, e.getId(), 0, 0, 0,
                        e.getDistance(), e.isWhispering(), e.getRawAudio()));
        events.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                e -> record(2, e.getId(),
                        e.getPosition().getX(), e.getPosition().getY(), e.getPosition().getZ(),
                        e.getDistance(), false, e.getRawAudio()));
        events.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                e -> record(0, e.getId(), 0, 0, 0, 0, false, e.getRawAudio()));
        // The own-voice event has no sender id, so the UUID comes from
        // class_310.method_1551().field_1724; when that is null, the audio is dropped.
        events.registerEvent(ClientSoundEvent.class, e -> {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                record(3, player.method_5667(), 0, 0, 0,
                        e.isWhispering() ? 16 : 48, e.isWhispering(), e.getRawAudio());
            }
        });
    }

    /**
     * Pieces are dropped when no recorder is active, when there is no audio or no speaker id.
     */
    private static void record(int kind, UUID who, double x, double y, double z, float distance,
            boolean whisper, short[] audio) {
        SessionRecorder rec = SessionRecorder.active();
        if (rec == null || audio == null || audio.length == 0 || who == null) {
            return;
        }
        // The array is cloned so the stored piece does not share its samples with the event's
        // array.
        rec.voice(new VoiceTrack.Piece(rec.time(), kind, who, x, y, z, distance, whisper, audio.clone()));
    }
}
