/*
 * Runs the game with the mod inside this JVM through a Launcher, and sends everything it prints
 * into one UTF-8 buffer that tests read back as text. A test writes settings before it builds a
 * game with start, dedicated or neoforge. It then drives the game with console lines through run,
 * which ticks until output settles, or through now, which adds no ticks, and inspects it through
 * log, client, server and shown. Closing stops the launcher, then joins the replay saver thread,
 * so the files written on quit exist before the test checks them or its temp directory is removed.
 */
package com.ralnobex.hindsight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import standin.Launcher;

/** The stand-in game with the mod, started as the README's start command does, ticking only when told. */
public final class Game implements AutoCloseable {
    public final Path dir;
    private final Launcher launcher;
    /**
     * Only ever appended to: run and log read offsets into it, so text already captured never
     * moves.
     */
    private final ByteArrayOutputStream all = new ByteArrayOutputStream();

    private Game(Path dir, boolean dedicated) throws Exception {
        this.dir = dir;
        // The PrintStream flushes on every write, so printed text is in the buffer at once; run's
        // quiet check relies on that to see new output between ticks.
        this.launcher = Launcher.start(dir, dedicated, false, new PrintStream(all, true, StandardCharsets.UTF_8));
    }

    public static Game start(Path dir) throws Exception {
        return new Game(dir, false);
    }

    public static Game dedicated(Path dir) throws Exception {
        return new Game(dir, true);
    }

    /** Writes server settings before the start. */
    public static void settings(Path dir, String properties) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/hindsight-server.properties"), properties);
    }

    /**
     * Runs console lines, then ticks until answers from the IO thread have arrived (ten ticks at
     * least, then until five in a row print nothing); returns what was printed.
     */
    public String run(String... lines) throws InterruptedException {
        // The end of the log before these lines, so only what they and the ticks after them
        // printed is returned.
        int from = log().length();
        for (String line : lines) launcher.run(line);
        int quiet = 0;
        // At most 200 rounds of 20 ms. The first ten always run, and after that the loop stops
        // once five rounds in a row add nothing: output in round 12 followed by silence ends the
        // loop after round 17.
        for (int i = 0; i < 200 && (i < 10 || quiet < 5); i++) {
            int before = log().length();
            Thread.sleep(20);
            launcher.run("tick");
            // A round that printed anything resets the count, so a slow trickle of answers keeps
            // the loop going.
            quiet = log().length() == before ? quiet + 1 : 0;
        }
        return log().substring(from);
    }

    /** Everything printed since the start. */
    public String log() {
        return all.toString(StandardCharsets.UTF_8);
    }

    /** The player's client sends a mod payload, as the mod's client would. */
    public void send(String player, net.minecraft.class_8710 payload) throws InterruptedException {
        launcher.send(player, payload);
        // An empty run still ticks the game, so the server handles the payload and any answer is
        // in the log before send returns.
        run();
    }

    public net.minecraft.class_310 client() {
        return launcher.client();
    }

    /** The block as Tester's client shows it. */
    public String shown(int x, int y, int z) {
        // Reads the block state at that position from the client's world and turns it into text
        // such as minecraft:stone, which is the form the tests compare.
        return net.minecraft.class_2259.method_9685(client().field_1687.method_8320(new net.minecraft.class_2338(x, y, z)));
    }

    public MinecraftServer server() {
        return launcher.server();
    }

    public Path world() {
        return dir.resolve("world/hindsight");
    }

    /** Runs console lines and no ticks after them (for what counts ticks); returns what was printed. */
    public String now(String... lines) {
        StringBuilder seen = new StringBuilder();
        // Each launcher.run returns the text its own line printed. No extra ticks pass, so tests
        // that count ticks get exactly the ones they asked for.
        for (String line : lines) seen.append(launcher.run(line));
        return seen.toString();
    }

    /** The game with the mod started as NeoForge starts it (the --neoforge flag). */
    public static Game neoforge(Path dir) throws Exception {
        // The flag is static and is never cleared here, so every later game in the same JVM also
        // starts the NeoForge way.
        Launcher.neoforge = true;
        return new Game(dir, false);
    }

    /** Stops the game, and waits for the replay of the session to be packed, as quitting does. */
    @Override
    public void close() throws Exception {
        launcher.stop();
        // Finds the saver by its thread name among all live threads, and waits up to ten seconds
        // for each one found.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Hindsight replay saver")) t.join(10_000);
        }
    }
}
