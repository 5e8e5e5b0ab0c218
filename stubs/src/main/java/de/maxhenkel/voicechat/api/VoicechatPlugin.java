// Stand-in for the Simple Voice Chat API's VoicechatPlugin, written for Hindsight's stand-in game.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {}

    default void registerEvents(EventRegistration registration) {}
}
