// Stand-in for the Simple Voice Chat API's ClientReceiveSoundEvent, written for Hindsight's stand-in game.
// Audio is 48 kHz mono 16-bit; an empty array ends a transmission.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Position;
import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {
    /** Who is talking. */
    UUID getId();

    short[] getRawAudio();

    /** Voice from a player's entity. */
    interface EntitySound extends ClientReceiveSoundEvent {
        boolean isWhispering();

        float getDistance();
    }

    /** Voice from a point in the world. */
    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();

        float getDistance();
    }

    /** Voice with no place, heard alike everywhere. */
    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
