// Stand-in for the Simple Voice Chat API's EventRegistration, written for Hindsight's stand-in game.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
