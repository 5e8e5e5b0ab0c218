// Stand-in for the Simple Voice Chat API's ClientSoundEvent, written for Hindsight's stand-in game.
// The local player's own voice, 48 kHz mono 16-bit.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends Event {
    short[] getRawAudio();

    boolean isWhispering();
}
