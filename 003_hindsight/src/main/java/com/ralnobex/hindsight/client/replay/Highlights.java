package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.client.ClientConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2596;
import net.minecraft.class_2629;
import net.minecraft.class_2664;
import net.minecraft.class_310;
import net.minecraft.class_5892;
import net.minecraft.class_7438;
import net.minecraft.class_7439;

/**
 * Watches the packets of a recording for moments worth remembering and drops auto-markers on the
 * timeline. Kills and advancements arrive as translatable components, so only their arguments
 * are picked out instead of parsing the worded message.
 *
 * <p>Every trigger funnels through one rate limit per kind, because each kind can fire in bursts.
 */
final class Highlights {
    private final SessionRecorder recorder;
    /**
     * Keyed by kind, and kinds carry the victim, boss or word, so each of those gets its own
     * 10-second window.
     */
    private final Map<String, Long> lastOf = new HashMap<>();

    /** The boss bars on screen, so a disappearing one can tell a kill from going out of range. */
    private final Map<java.util.UUID, String> bossNames = new HashMap<>();

    /** Their last reported health, which is how a removed bar is judged a win. */
    private final Map<java.util.UUID, Float> bossHealth = new HashMap<>();

    Highlights(SessionRecorder recorder) { this.recorder = recorder; }

    void packet(class_2596<?> packet) {
        // Runs when either setting is on. mark() checks autoMarkers again, so with only clips on,
        // AutoClips still fires but no marker is added.
        if (!ClientConfig.autoMarkers && !ClientConfig.autoClips) return;
        String me = class_310.method_1551().method_1548().method_1676();

        if (packet instanceof class_5892) {
            mark("died", class_2561.method_43471("hindsight.highlight.died").getString());
            AutoClips.event(recorder, "died", class_2561.method_43471("hindsight.highlight.died").getString());
        } else if (packet instanceof class_7439 chat) {
            class_2561 content = chat.comp_763();
            if (content.method_10851() instanceof class_2588 tc) {
                String key = tc.method_11022();
                if (key.startsWith("death.")) {
                    Object[] args = tc.method_11023();
                    // A missing argument becomes "". Since an empty string never matches a
                    // non-empty name, a death with no killer argument never counts as your kill.
                    String victim = args.length > 0 ? text(args[0]) : "";
                    String killer = args.length > 1 ? text(args[1]) : "";
                    // Your own death is left to the packet branch above, so a death message naming
                    // you as victim adds nothing here.
                    if (isMe(killer, me) && !isMe(victim, me)) {
                        String msg = class_2561.method_43469("hindsight.highlight.kill", victim).getString();
                        mark("kill", msg);
                        AutoClips.event(recorder, "kill", msg);
                    } else if (!isMe(victim, me))
                        mark("death:" + victim, class_2561.method_43469("hindsight.highlight.death", victim).getString());
                } else if (key.startsWith("chat.type.advancement.")) {
                    Object[] args = tc.method_11023();
                    String who = args.length > 0 ? text(args[0]) : "";
                    // Strips one leading "[" and one trailing "]", e.g. "[Stone Age]" becomes
                    // "Stone Age".
                    String what = args.length > 1 ? text(args[1]).replaceAll("^\\[|]$", "") : "";
                    String msg = class_2561.method_43469("hindsight.highlight.advancement", who, what).getString();
                    mark("adv:" + who + what, msg);
                    // Only your own advancements start a clip.
                    if (isMe(who, me)) AutoClips.event(recorder, "advancement", msg);
                }
            }
            // Every system message is also searched for highlight words, including the death and
            // advancement ones handled above.
            words(content.getString());
        } else if (packet instanceof class_7438 playerChat) {
            words(playerChat.comp_1102().comp_1090());
        } else if (packet instanceof class_2629 boss) {
            // One marker per boss bar, named after the boss.
            boss.method_34091(new class_2629.class_5881() {
                @Override public void method_34103(java.util.UUID id, class_2561 name, float progress, class_1259.class_1260 color,
                                                   class_1259.class_1261 overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
                    // Limited per boss name, so the same boss shown again within 10 seconds adds
                    // no second marker.
                    mark("boss:" + name.getString(), class_2561.method_43469("hindsight.highlight.boss", name.getString()).getString());
                    // The bossNames lock guards both maps, so a name and its health are stored and
                    // removed together.
                    synchronized (bossNames) { bossNames.put(id, name.getString()); bossHealth.put(id, progress); }
                }
                @Override public void method_34100(java.util.UUID id, float progress) {
                    synchronized (bossNames) { bossHealth.put(id, progress); }
                }
                @Override public void method_34102(java.util.UUID id, class_2561 name) {
                    synchronized (bossNames) { bossNames.put(id, name.getString()); }
                }
                @Override public void method_34099(java.util.UUID id) {
                    // A bar removed at 5% health or less counts as a kill; anything else is ignored.
                    String name; Float health;
                    synchronized (bossNames) { name = bossNames.remove(id); health = bossHealth.remove(id); }
                    // Progress runs from 0 to 1, so 0.05 is 5%. A bar with no recorded name or
                    // health is skipped.
                    if (name == null || health == null || health > 0.05f) return;
                    String msg = class_2561.method_43469("hindsight.highlight.boss_down", name).getString();
                    mark("boss_down:" + name, msg);
                    AutoClips.event(recorder, "boss", msg);
                }
            });
        } else if (isExplosion(packet)) {
            mark("boom", class_2561.method_43471("hindsight.highlight.explosion").getString());
        }
    }

    private static boolean isExplosion(class_2596<?> packet) {
        // Both checks are kept: a match on either the simple class name or the type counts.
        return packet.getClass().getSimpleName().equals("ClientboundExplodePacket")
                || packet instanceof class_2664;
    }

    private void words(String message) {
        // The word list is comma-separated. A blank list or a null message marks nothing.
        if (ClientConfig.highlightWords.isBlank() || message == null) return;
        String lower = message.toLowerCase(Locale.ROOT);
        for (String word : ClientConfig.highlightWords.split(",")) {
            String w = word.strip().toLowerCase(Locale.ROOT);
            if (!w.isEmpty() && lower.contains(w)) {
                // Cap the quoted message so the marker stays short.
                String shown = message.length() > 40 ? message.substring(0, 39) + "\u2026" : message;
                mark("word:" + w, class_2561.method_43469("hindsight.highlight.chat", shown).getString());
                // Only the first matching word marks a message.
                return;
            }
        }
    }

    /**
     * Is this name you, exactly?
     *
     * <p>Matched as a whole token rather than a substring: {@code "[Ed]"} is you,
     * {@code "Edward"} is not.
     */
    private static boolean isMe(String shown, String me) {
        // An empty name would match everywhere, so it matches nothing.
        if (me.isEmpty()) return false;
        // Lookarounds rather than \b, so an apostrophe also counts as part of a name.
        return Pattern.compile("(?<![A-Za-z0-9_'])" + Pattern.quote(me) + "(?![A-Za-z0-9_'])")
                .matcher(shown).find();
    }

    private static String text(Object arg) {
        return arg instanceof class_2561 c ? c.getString() : String.valueOf(arg);
    }

    private void mark(String kind, String name) {
        if (!ClientConfig.autoMarkers) return;
        long now = System.currentTimeMillis();
        Long last = lastOf.get(kind);
        // A suppressed event does not move the window. The 10 seconds count from the last marker
        // actually placed.
        if (last != null && now - last < 10_000L) return;
        lastOf.put(kind, now);
        // The recording time is read now, so the marker lands where the event happened even though
        // it is added later on the client thread.
        int time = recorder.time();
        class_310.method_1551().execute(() -> recorder.addMarkerAt(time, name));
    }
}
