// Stand-in for Minecraft's MinecraftServer: three flat levels, players, commands and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.*;

public abstract class MinecraftServer extends class_4093<Runnable> {
    private final Path runDirectory;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_1928 gameRules = new class_1928();
    private final class_5455.class_6890 registries;
    private class_2170 commandManager;
    private volatile boolean running = true;
    private int ticks;

    protected MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        registries = class_5455.method_40302(class_7923.field_41167);
    }

    /** Makes the levels and the commands, as the server does before it first ticks. */
    public void setUp() {
        level("overworld", class_2874.OVERWORLD, new class_2338(0, -60, 0));
        level("the_nether", class_2874.NETHER, new class_2338(0, 2, 0));
        level("the_end", class_2874.END, new class_2338(0, 1, 0));
        commandManager = new class_2170(method_3724() ? class_2170.class_5364.field_25420 : class_2170.class_5364.field_25421);
    }

    private void level(String name, class_2874 type, class_2338 spawn) {
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", name));
        Path file = method_27050(class_5218.field_24188).resolve("standin").resolve(name + ".blocks");
        worlds.put(key, new class_3218(this, key, type, class_2874.layers("minecraft:" + name), spawn, file));
    }

    public void bindThread() { thread = Thread.currentThread(); }

    public Path method_3831() { return runDirectory; }
    public Path method_27050(class_5218 path) { return runDirectory.resolve("world").resolve(path.method_27423()).normalize(); }
    public class_5219 method_27728() { return () -> "world"; }
    public class_3218 method_30002() { return worlds.values().iterator().next(); }
    public Iterable<class_3218> method_3738() { return worlds.values(); }
    public class_3324 method_3760() { return playerManager; }
    public class_2170 method_3734() { return commandManager; }
    public class_1928 method_3767() { return gameRules; }
    public class_5455.class_6890 method_30611() { return registries; }
    /**
     * Always this fixed text here, where the game gives the configured message of the day.
     */
    public String method_3818() { return "A Minecraft Server"; }
    public boolean method_3806() { return running; }
    public int viewDistance() { return 4; }

    public abstract boolean method_3724();

    /** The console's own command source, with every right. */
    public class_2168 method_3739() {
        return new class_2168(message -> System.out.println("[server] " + message.getString()), new class_243(0, 0, 0),
                "Server", method_30002(), 4, null);
    }

    /**
     * The wait argument is ignored here, while the game's version also joins the server thread
     * when it is true.
     */
    public void method_3747(boolean wait) { running = false; }

    private class_1267 difficulty = class_1267.field_5802;

    /**
     * Only stores the value and ignores forced, while the game also honors the difficulty lock and
     * hardcore and updates the levels and players.
     */
    public void method_3776(class_1267 difficulty, boolean forced) { this.difficulty = difficulty; }


    /** One tick: queued work, the levels, then the end-of-tick listeners. */
    public void tick() {
        method_5383();
        ticks++;
        for (class_3218 w : worlds.values()) w.method_18765();
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post());
        method_5383();
    }

    /** Says goodbye to the players, tells the listeners and saves the levels. */
    public void shutdown() {
        running = false;
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent());
        for (class_3222 p : new ArrayList<>(playerManager.method_14571())) playerManager.disconnect(p);
        method_5383();
        for (class_3218 w : worlds.values()) {
            try {
                w.save();
            } catch (IOException e) {
                throw new IllegalStateException("Couldn't save " + w.method_27983().method_29177(), e);
            }
        }
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

}
