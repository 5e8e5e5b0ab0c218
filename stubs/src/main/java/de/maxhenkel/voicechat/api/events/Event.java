// Stand-in for the Simple Voice Chat API's Event, written for Hindsight's stand-in game.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    /** Cancels the event if it can be; true when it was. */
    boolean cancel();

    boolean isCancelled();
}
