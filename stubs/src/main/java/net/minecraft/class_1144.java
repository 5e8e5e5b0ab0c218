// Stand-in for Minecraft's SoundManager (class_1144), written for Hindsight's stand-in game.
// The stand-in game makes no sound: what is played is kept in a list, and volumes in a map.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class class_1144 {
    private final List<class_1113> played = new ArrayList<>();
    private final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);
    private int reloads;

    public class_1144() {
        for (class_3419 c : class_3419.values()) volumes.put(c, 1f);
    }

    public synchronized void method_4873(class_1113 sound) { played.add(sound); }

    public synchronized void method_4865(class_3419 category, float volume) { volumes.put(category, volume); }

    /** Reloads the sound engine: nothing to reopen in the stand-in; only counted. */
    public synchronized void method_38566() { reloads++; }

    /** Every sound played so far, oldest first. */
    public synchronized List<class_1113> played() { return Collections.unmodifiableList(new ArrayList<>(played)); }

    public synchronized float volume(class_3419 category) { return volumes.get(category); }

    public synchronized int reloads() { return reloads; }
}
