/*
 * Records sessions in a running game and checks the resulting .hsr files, the actions of the
 * replay list screen, and conversion to and from the Flashback and ReplayMod formats. Static
 * helpers read recordings back: names labels each record, decoded and bytes pull packets out, and
 * files, await and row read folders and screen text; ReplayFileTest uses several of them too.
 * Conversions are checked by decoding the same packet kinds from the source and from the converted
 * file and comparing the results.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.core.replay.Hsr;
import com.ralnobex.hindsight.core.replay.Markers;
import com.ralnobex.hindsight.core.replay.Mcpr;
import com.ralnobex.hindsight.core.replay.Recording;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_2259;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_2678;
import net.minecraft.class_2724;
import net.minecraft.class_2777;
import net.minecraft.class_9095;
import net.minecraft.class_9157;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayListTest {

    /** The files in a folder, by name. */
    static List<String> files(Path folder) throws IOException {
        // A missing folder counts as empty rather than failing, so callers can assert an empty
        // list.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> s = Files.list(folder)) {
            // Sorted by name, so comparisons with List.of do not depend on directory order.
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    /** The play packet names of a recording, "snapshot" for a snapshot and "phase n" for the rest. */
    static List<String> names(Path file) throws IOException {
        Map<Integer, String> play = new HashMap<>();
        // Fills an id-to-name map through class_9095.field_48173's visitor; each play record is
        // then named by looking up Mcpr.packetId of its bytes.
        class_9095.field_48173.method_61108((type, id) -> play.put(id, type.comp_2231().method_12832()));
        List<String> out = new ArrayList<>();
        try (Recording r = Recording.open(file); Recording.Packets p = r.records()) {
            for (Recording.Packet x; (x = p.next()) != null; ) {
                out.add(x.phase() == Hsr.SNAPSHOT ? "snapshot" : x.phase() == Hsr.PLAY ? play.get(Mcpr.packetId(x.data())) : "phase " + x.phase());
            }
        }
        return out;
    }

    /** The recording's play packets of one kind, decoded. */
    static <T> List<T> decoded(Path file, Class<T> kind) throws IOException {
        List<T> out = new ArrayList<>();
        // Uses r.packets() where names uses r.records(). Only PLAY entries are decoded, and those
        // of the requested class are kept.
        try (Recording r = Recording.open(file); Recording.Packets p = r.packets()) {
            for (Recording.Packet x; (x = p.next()) != null; ) {
                if (x.phase() != Hsr.PLAY) continue;
                // Each entry's bytes are wrapped without copying and decoded with the S2C codec.
                class_2596<?> packet = class_9095.S2C.comp_2236().decode(Unpooled.wrappedBuffer(x.data()));
                if (kind.isInstance(packet)) out.add(kind.cast(packet));
            }
        }
        return out;
    }

    @Test
    void theSessionIsRecordedThroughASecondDimensionAndPackedAtQuit(@TempDir Path dir) throws Exception {
        // A 300 ms snapshot interval makes a snapshot appear in this short session. The finally
        // block restores 300_000 so later tests are unaffected even if this one fails.
        SessionRecorder.snapshotEveryMs = 300;
        try (Game game = Game.start(dir)) {
            game.run("place 1 -60 3 minecraft:oak_planks", "tick 10");
            game.run("portal the_nether", "place 1 3 3 minecraft:stone", "key key.tghindsight.marker", "tick 10");
        } finally {
            SessionRecorder.snapshotEveryMs = 300_000;
        }
        Path replays = dir.resolve("hindsight/replays");
        // The working recording folder must be empty once the session has been packed.
        assertEquals(List.of(), files(replays.resolve("recording")), "nothing is left behind");
        List<String> hsr = files(replays).stream().filter(n -> n.endsWith(".hsr")).toList();
        assertEquals(1, hsr.size(), hsr.toString());
        Path file = replays.resolve(hsr.getFirst());
        List<String> names = names(file);
        assertEquals(List.of("phase 0", "phase 1", "login"), names.subList(0, 3));
        // Two block_update records are expected: the plank in the overworld and the stone in the
        // nether.
        assertEquals(2, Collections.frequency(names, "block_update"), names.toString());
        assertTrue(names.contains("snapshot"), names.toString());
        // Tester's own avatar is added in each dimension, again after the respawn into the nether.
        List<class_2604> avatars = decoded(file, class_2604.class);
        assertEquals(2, avatars.size());
        // The last add_entity comes after respawn, showing that the avatar is added again in the
        // nether.
        assertTrue(names.lastIndexOf("add_entity") > names.indexOf("respawn"), names.toString());
        assertEquals("minecraft:the_nether", decoded(file, class_2724.class).getFirst().commonPlayerSpawnInfo().comp_1509());
        try (Recording r = Recording.open(file)) {
            // recordedById must match the UUID of the last avatar added.
            assertEquals(r.recordedById, avatars.getLast().method_11164().toString());
            assertEquals(1, r.markers().size());
            assertNotNull(r.entry(Hsr.DIMENSIONS));
        }
    }

    @Test
    void leftoverRecordingsArePackedButNotTheOneInUse(@TempDir Path dir) throws Exception {
        Path recording = dir.resolve("hindsight/replays/recording");
        try (Game game = Game.start(dir)) {
            // The clip key puts what was recorded so far on disk; a copy of it stands for a game that crashed.
            game.run("place 1 -60 3 minecraft:oak_planks", "tick 5", "key key.tghindsight.clip", "tick 5");
            Path live = recording.resolve(files(recording).getFirst());
            // The copy gets a folder named like a stamp and holds the two files that packing
            // reads, as a crashed session would leave them.
            Path left = Files.createDirectories(recording.resolve("2000-01-01_00-00-00"));
            for (String f : List.of("stream.bin", "replay.json")) Files.copy(live.resolve(f), left.resolve(f));
            SessionRecorder.recoverLeftovers();
            // Only the live folder remains: the leftover was packed into 2000-01-01_00-00-00.hsr
            // and removed, while the folder in use was left alone.
            assertEquals(List.of(live.getFileName().toString()), files(recording));
            assertTrue(names(dir.resolve("hindsight/replays/2000-01-01_00-00-00.hsr")).contains("block_update"));
        }
    }

    /** Ticks until the file shows up (a converter or saver works in the background). */
    static void await(Game game, Path file) throws Exception {
        // Ticks up to 50 times, and on failure reports the game log alongside the file.
        for (int i = 0; i < 50 && !Files.exists(file); i++) game.run("tick");
        assertTrue(Files.exists(file), file + " " + game.log());
    }

    /** The exact label of the list's row for that name and tag ("" for Hindsight's own). */
    static String row(Game game, String name, String tag) throws Exception {
        // Returns the label between the first quote and the closing one. The three spaces after
        // the name stop a longer name that starts the same way from matching, and the ending picks
        // either a [tag] row or a plain one.
        return game.run("screen").lines().filter(l -> l.startsWith("[widget] class_4185 \"" + name + "   ")
                        && l.endsWith(tag.isEmpty() ? "\"" : "[" + tag + "]\""))
                .map(l -> l.substring(l.indexOf('"') + 1, l.length() - 1)).findFirst().orElseThrow();
    }

    @Test
    void theListWatchesRenamesConvertsImportsAndDeletes(@TempDir Path dir) throws Exception {
        Path replays = dir.resolve("hindsight/replays");
        try (Game game = Game.start(dir)) {
            game.run("place 1 -60 3 minecraft:oak_planks", "tick 10");
            game.run("leave");
            String stamp = files(replays).stream().filter(n -> n.endsWith(".hsr")).findFirst().orElseThrow().replace(".hsr", "");
            game.run("click Replays");
            assertInstanceOf(ReplayListScreen.class, game.client().field_1755);
            // Delete is inactive until a row is picked.
            assertTrue(game.run("screen").contains("[widget] class_4185 \"Delete\" (inactive)"), "nothing selected yet");
            game.run("click " + stamp);
            // Renaming to the same name (only spaces added) does nothing to the file.
            game.run("click Rename", "type   ", "click Save");
            assertEquals(List.of(stamp + ".hsr", "recording"), files(replays));
            game.run("click Rename", "type  trip", "click Save");
            String name = stamp + " trip";
            assertEquals(List.of(name + ".hsr", "recording"), files(replays));

            game.run("click " + name, "click To Flashback");
            await(game, dir.resolve("flashback/replays/" + name + ".zip"));
            game.run("click To ReplayMod");
            assertTrue(Files.exists(dir.resolve("replay_recordings/" + name + ".mcpr")));
            game.run("click Back", "click Replays");
            // Importing the Flashback row writes a new .hsr; since the name is taken it gets "
            // (2)", and the replay opens by itself within 20 ticks.
            game.run("click " + row(game, name, "Flashback"), "click Import");
            await(game, replays.resolve(name + " (2).hsr"));
            for (int i = 0; i < 20 && ReplayViewer.current() == null; i++) game.run("tick");
            assertNotNull(ReplayViewer.current(), "the imported replay opens");
            game.run("leave", "tick 5");
            assertInstanceOf(ReplayListScreen.class, game.client().field_1755);
            game.run("click " + row(game, name, "ReplayMod"), "click Watch", "tick 20");
            // A ReplayMod row is watched from its own .mcpr file, not from a converted copy.
            assertEquals(dir.resolve("replay_recordings/" + name + ".mcpr"), ReplayViewer.current().file);
            game.run("leave", "tick 5");

            game.run("click " + name + " (2)", "click Delete");
            assertTrue(game.run("screen").contains("\"Really delete?\""));
            game.run("click Really delete?");
            // After the import is deleted, an importing folder remains beside recording.
            assertEquals(List.of(name + ".hsr", "importing", "recording"), files(replays));
            // A renamed Flashback archive is written anew and sorts from the bottom to the top; the
            // selection goes with it.
            Files.setLastModifiedTime(dir.resolve("flashback/replays/" + name + ".zip"), FileTime.fromMillis(1));
            game.run("click Back", "click Replays");
            game.run("click " + row(game, name, "Flashback"), "click Rename", "type  b", "click Save");
            assertTrue(game.run("screen").contains("\"> " + name + " b   "), game.run("screen"));

            // The solo toggle writes recordSingleplayer to the properties file when clicked;
            // clicking it back and opening Queue shows the export queue screen.
            game.run("click Record solo: ON");
            assertTrue(Files.readString(dir.resolve("config/hindsight-client.properties")).contains("recordSingleplayer=false"));
            game.run("click Record solo: OFF", "click Queue (0)");
            assertInstanceOf(ExportQueueScreen.class, game.client().field_1755);
        }
    }

    /** The play packets' bytes (all packets for a ReplayMod file, whose phases aren't stored). */
    static List<String> bytes(Path file, boolean play) throws IOException {
        List<String> out = new ArrayList<>();
        try (Recording r = Recording.open(file); Recording.Packets p = r.packets()) {
            // Arrays.toString gives text such as "[1, 2]", which recordBytes turns back into
            // bytes.
            for (Recording.Packet x; (x = p.next()) != null; ) if (!play || x.phase() == Hsr.PLAY) out.add(Arrays.toString(x.data()));
        }
        return out;
    }

    @Test
    void conversionsKeepTheSessionThroughTheFormatsRealLayouts(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            game.run("place 1 -60 3 minecraft:oak_planks", "tick 5");
            game.run("tp 4 -60 4 90 0", "tick 5");
            // The session spans a block placement, a teleport to 4 -60 4 and a portal to the
            // nether, so each kind of record has at least one instance to compare.
            game.run("portal the_nether", "place 1 3 3 minecraft:stone", "key key.tghindsight.marker", "tick 5", "leave");
            Path hsr = dir.resolve("hindsight/replays/" + files(dir.resolve("hindsight/replays")).getFirst());

            // To Flashback and back: the local player, its moves, the dimensions and the blocks come through.
            Path zip = dir.resolve("c.zip");
            // One marker at 200 is passed to the Flashback export and must come back through
            // import.
            ReplayConvert.toFlashback(hsr, zip, null, List.of(new Markers.Marker(200, "m", 0, 0, 0, 0, 0, 0)), "c");
            Path back = ReplayConvert.importFlashback(zip);
            assertEquals(decoded(hsr, class_2678.class).getFirst().comp_1102(), decoded(back, class_2678.class).getFirst().comp_1102());
            assertEquals(decoded(hsr, class_2604.class).stream().map(a -> a.method_11164() + " " + a.method_11175()).toList(),
                    decoded(back, class_2604.class).stream().map(a -> a.method_11164() + " " + a.method_11175()).toList());
            // The last move decoded must read 4.0, the coordinate the tp moved to.
            assertEquals(4.0, decoded(back, class_2777.class).getLast().method_11917(), "Tester's move");
            assertEquals(List.of("minecraft:the_nether"), decoded(back, class_2724.class).stream().map(r -> r.commonPlayerSpawnInfo().comp_1509()).toList());
            assertEquals(decoded(hsr, class_2626.class).stream().map(b -> b.method_11309() + " " + class_2259.method_9685(b.method_11308())).toList(),
                    decoded(back, class_2626.class).stream().map(b -> b.method_11309() + " " + class_2259.method_9685(b.method_11308())).toList());
            try (Recording r = Recording.open(back)) {
                assertEquals(List.of("m"), r.markers().stream().map(Markers.Marker::name).toList());
            }

            // To the ReplayMod format: the same packets, and the resource-pack record before play starts.
            Path mcpr = dir.resolve("c.mcpr");
            ReplayConvert.toReplayMod(hsr, mcpr);
            // want is a mutable copy of every source packet. ReplayMod files store no phases, so
            // all packets on both sides are compared.
            List<String> want = new ArrayList<>(bytes(hsr, false));
            List<String> got = bytes(mcpr, false);
            // The .mcpr must hold exactly one extra record; removing the one at index 1 must leave
            // the source packets in their order.
            assertEquals(want.size() + 1, got.size());
            String packs = got.remove(1);
            assertEquals(want, got);
            Map<Integer, String> config = new HashMap<>();
            class_9157.field_52195.method_61108((type, id) -> config.put(id, type.comp_2231().method_12832()));
            // The extra record is read in order: an id that names custom_payload in the
            // configuration map, the channel string, a value of 1, the registry name, and then the
            // remaining bytes, which must equal the source's DIMENSIONS entry.
            class_2540 b = new class_2540(Unpooled.wrappedBuffer(recordBytes(packs)));
            assertEquals("custom_payload", config.get(b.method_10816()));
            assertEquals("replaymod:enabled_packs_data", b.method_19772());
            assertEquals(1, b.method_10816());
            assertEquals("minecraft:dimension_type", b.method_19772());
            byte[] dims = new byte[b.readableBytes()];
            b.readBytes(dims);
            try (Hsr.Archive a = new Hsr.Archive(hsr)) {
                assertArrayEquals(a.entry(Hsr.DIMENSIONS), dims);
            }
        }
    }

    private static byte[] recordBytes(String shown) {
        // Strips the brackets and splits on ", " to turn Arrays.toString text back into bytes; for
        // example, "[1, -2]" gives {1, -2}.
        String[] parts = shown.substring(1, shown.length() - 1).split(", ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Byte.parseByte(parts[i]);
        return out;
    }
}
