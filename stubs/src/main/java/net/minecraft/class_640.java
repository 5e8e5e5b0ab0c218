// Stand-in for Minecraft's PlayerListEntry (class_640): one line of the player list.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    class_1934 gameMode = class_1934.field_9215;
    int latency;
    class_2561 displayName;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }
    public class_1934 method_2958() { return gameMode; }
    public int method_2959() { return latency; }
    public class_2561 method_2971() { return displayName; }
}
