// Stand-in for the Simple Voice Chat API's @ForgeVoicechatPlugin, written for Hindsight's stand-in
// game: on NeoForge the voice chat loads the classes that carry it as plugins.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
