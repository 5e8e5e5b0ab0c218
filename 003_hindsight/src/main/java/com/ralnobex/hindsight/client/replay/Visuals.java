package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientPlayback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Display switches that only apply to you, and only while watching a replay.
 */
public final class Visuals {

    public static boolean watching() {
        // Watching means either the replay viewer or client playback is active.
        return ReplayViewer.active() || ClientPlayback.active() != null;
    }

    /** Puts every switch back to how the recording shows it. */
    public static void reset() {
        // Chained assignment turns all five switches back on.
        voices = particles = entities = players = nameTags = true;
        hiddenPlayers.clear();
        time = 0;
        weather = Weather.RECORDED;
        keyframedTime = -1;
        names.clear();
        plainSkins.clear();
        anonymous = false;
        numbers.clear();
    }

    /** Whether anything differs from the recording. */
    public static boolean changed() {
        return !nameTags || !players || !entities || !particles || !voices || !hiddenPlayers.isEmpty()
                || time != 0 || weather != Weather.RECORDED || !names.isEmpty()
                || !plainSkins.isEmpty() || anonymous;
    }

    /** What to call {@code player}, or {@code null} to leave the name as it is. */
    public static String nameFor(class_1657 player) {
        // The local player keeps its own name.
        if (player == class_310.method_1551().field_1724) return null;
        return nameFor(player.method_5667());
    }

    /** Somebody's real name, with the renaming set aside. */
    public static String realName(class_1657 player) {
        // While this flag is set, nameFor(UUID) returns null. The finally clears it even if the
        // lookup throws.
        realNames = true;
        try { return player.method_5477().getString(); } finally { realNames = false; }
    }

    /** Whether {@code player} is drawn in the default skin. */
    public static boolean plainSkin(class_1657 player) {
        return watching() && player != class_310.method_1551().field_1724
                && (anonymous || plainSkins.contains(player.method_5667()));
    }

    /**
     * The same renaming, applied to player names inside text. Whole words only.
     */
    public static String renameInText(String text) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || (names.isEmpty() && !anonymous)) return text;

        Map<String, String> swap = new HashMap<>();
        for (var player : mc.field_1687.method_18456()) {
            String shown = nameFor(player);
            // Maps each real name to the name shown instead.
            if (shown != null) swap.put(realName(player), shown);
        }
        if (swap.isEmpty()) return text;

        StringBuilder alternatives = new StringBuilder();
        for (String real : swap.keySet())
            alternatives.append(alternatives.isEmpty() ? "" : "|").append(Pattern.quote(real));

        // The lookarounds reject a letter, digit or underscore on either side, so "Bob" is not
        // replaced inside "Bobby".
        var m = Pattern.compile("(?<![A-Za-z0-9_])(" + alternatives + ")(?![A-Za-z0-9_])").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(swap.get(m.group(1))));
        m.appendTail(out);
        return out.toString();
    }

    public static String nameFor(UUID who) {
        if (realNames || !watching()) return null;
        var mc = class_310.method_1551();
        // The local player is never renamed.
        if (mc.field_1724 != null && who.equals(mc.field_1724.method_5667())) return null;
        String name = names.get(who);
        if (name != null) return name;
        // Numbers go out in the order players are first seen, starting at 1, and stay fixed until
        // reset.
        return anonymous ? "Player " + numbers.computeIfAbsent(who, x -> numbers.size() + 1) : null;
    }

    private static boolean realNames;

    private static final Map<UUID, Integer> numbers = new HashMap<>();

    /**
     * Parallel arrays indexed by time. Index 0 holds -1, which leaves the recorded time alone.
     */
    public static final long[] TIMES = {-1, 23500, 1000, 6000, 12000, 13500, 18000};
    public static final String[] TIME_NAMES = {"recorded", "dawn", "morning", "noon", "evening", "dusk", "night"};

    public static final Map<UUID, String> names = new HashMap<>();

    public static final Set<UUID> plainSkins = new HashSet<>();

    /** Shows every other player under a number and in the default skin. */
    public static boolean anonymous;

    public static long dayTime() {
        if (!watching()) return -1;
        // A time set by keyframes wins over the preset.
        if (keyframedTime >= 0) return keyframedTime;
        // time must be a valid index into TIMES.
        return TIMES[time];
    }

    public static boolean showNameTag() {
        return nameTags || !watching();
    }

    public enum Weather {RECORDED, CLEAR, RAIN, THUNDER}

    public static boolean nameTags = true;
    public static boolean players = true;
    public static boolean entities = true;
    public static boolean particles = true;
    public static boolean voices = true;

    public static final Set<UUID> hiddenPlayers = new HashSet<>();

    /** An index into {@link #TIMES}, rather than a tick of our own. */
    public static int time;

    public static Weather weather = Weather.RECORDED;

    /** The day time set by camera keyframes, or -1 when there is none. */
    public static long keyframedTime = -1;

    /** Whether this entity is drawn. */
    public static boolean shows(class_1297 e) {
        if (!watching()) return true;
        var mc = class_310.method_1551();
        if (e == mc.field_1724 || e == mc.method_1560()) return true;
        // Anything photo mode hides stays hidden.
        if (!PhotoMode.shows(e)) return false;
        if (e instanceof class_1657 p)
            return players && !hiddenPlayers.contains(p.method_5667());
        return entities;
    }

    /** Whether particles are shown. */
    public static boolean showParticles() {
        return particles || !watching();
    }

    public static void tick() {
        var mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return;
        if (!watching()) return;

        // Re-applied every tick so the recording's own weather cannot take over. CLEAR sets both
        // values to 0, RAIN sets only the first to 1, THUNDER sets both to 1.
        if (weather != Weather.RECORDED) {
            // Hold the chosen weather over what the recording says.
            level.method_8519(weather == Weather.CLEAR ? 0 : 1);
            level.method_8496(weather == Weather.THUNDER ? 1 : 0);
        }
    }

    private Visuals() {}
}
