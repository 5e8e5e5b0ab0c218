// Stand-in for Minecraft's PlayerListS2CPacket (class_2703), written for Hindsight's stand-in game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** Tab list changes: for each entry, the fields its actions name. */
public class class_2703 implements class_2596<class_2602> {
    public static final class_9145<class_2703> TYPE = class_9145.s2c("player_info_update");
    public static final class_9139<class_9129, class_2703> CODEC = class_9139.method_56437(class_2703::write, class_2703::read);
    private final EnumSet<class_5893> actions;
    /** Not final: Hindsight's snapshot sets it by reflection. */
    private List<class_2705> entries;

    public class_2703(EnumSet<class_5893> actions, Collection<class_3222> players) {
        this.actions = EnumSet.copyOf(actions);
        List<class_2705> list = new ArrayList<>();
        for (class_3222 p : players) {
            GameProfile profile = p.method_7334();
            // Minecraft fills each entry from the player's real latency, player-list name and chat
            // session; this stub always sends latency 0 and no display name or session.
            list.add(new class_2705(profile.getId(), profile, true, 0, p.field_13974.method_14257(), null, null));
        }
        this.entries = list;
    }

    private class_2703(List<class_2705> entries, EnumSet<class_5893> actions) {
        this.actions = actions;
        this.entries = entries;
    }

    private static void write(class_9129 buf, class_2703 p) {
        int mask = 0;
        // Minecraft writes the action set as a fixed-size bit set; this stub packs it into one
        // varint by ordinal, so ADD_PLAYER plus UPDATE_LATENCY gives 1|16 = 17.
        for (class_5893 a : p.actions) mask |= 1 << a.ordinal();
        buf.method_10804(mask).method_10804(p.entries.size());
        for (class_2705 e : p.entries) {
            buf.method_10797(e.comp_1106());
            for (class_5893 a : p.actions) {
                switch (a) {
                    // Minecraft also writes the profile's properties after the name; this stub
                    // sends the name alone.
                    case field_29136 -> buf.method_10814(e.comp_1107() != null ? e.comp_1107().getName() : "");
                    case field_40699 -> buf.method_52964(false);
                    case field_29137 -> buf.method_10804((e.comp_1110() != null ? e.comp_1110() : class_1934.field_9215).ordinal());
                    case field_40700 -> buf.method_52964(e.comp_1108());
                    case field_29138 -> buf.method_10804(e.comp_1109());
                    case field_29139 -> {
                        buf.method_52964(e.comp_1111() != null);
                        if (e.comp_1111() != null) buf.writeText(e.comp_1111());
                    }
                }
            }
        }
    }

    private static class_2703 read(class_9129 buf) {
        int mask = buf.method_10816();
        EnumSet<class_5893> actions = EnumSet.noneOf(class_5893.class);
        for (class_5893 a : class_5893.values()) if ((mask & 1 << a.ordinal()) != 0) actions.add(a);
        List<class_2705> entries = new ArrayList<>();
        for (int i = buf.method_10816(); i > 0; i--) {
            UUID id = buf.method_10790();
            GameProfile profile = null;
            boolean listed = false;
            int latency = 0;
            class_1934 mode = class_1934.field_9215;
            class_2561 name = null;
            for (class_5893 a : actions) {
                switch (a) {
                    case field_29136 -> profile = new GameProfile(id, buf.method_19772());
                    case field_40699 -> buf.readBoolean();
                    case field_29137 -> mode = class_1934.values()[buf.method_10816()];
                    case field_40700 -> listed = buf.readBoolean();
                    case field_29138 -> latency = buf.method_10816();
                    case field_29139 -> name = buf.readBoolean() ? buf.readText() : null;
                }
            }
            entries.add(new class_2705(id, profile, listed, latency, mode, name, null));
        }
        return new class_2703(entries, actions);
    }

    List<class_2705> entries() { return entries; }

    @Override public class_9145<class_2703> method_65080() { return TYPE; }
    @Override public String toString() { return "PlayerInfoUpdate " + actions + " " + entries; }

    /** One player's line in the tab list; the chat session is never sent by the stand-in. */
    public record class_2705(UUID comp_1106, GameProfile comp_1107, boolean comp_1108, int comp_1109, class_1934 comp_1110,
            class_2561 comp_1111, Object comp_1112) {
    }

    public enum class_5893 {
        field_29136, // ADD_PLAYER
        field_40699, // INITIALIZE_CHAT
        field_29137, // UPDATE_GAME_MODE
        field_40700, // UPDATE_LISTED
        field_29138, // UPDATE_LATENCY
        field_29139  // UPDATE_DISPLAY_NAME
    }
}
