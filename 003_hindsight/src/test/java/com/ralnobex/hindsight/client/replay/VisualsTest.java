/*
 * Drives a started game through the replay editor's Visuals screen and checks which entities each
 * frame draws as settings are flipped. It covers name tags, all players, one player hidden and
 * another renamed with a plain skin, then time and weather overrides, and finally Reset all. Both
 * helpers tick once before reading the drawn list, so each assertion sees the frame after the last
 * click. Visuals.names and Visuals.plainSkins are static and are read directly.
 */
package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualsTest {

    /** What the last frame drew of the replay's entities. */
    private static List<String> drawn(Game game) throws Exception {
        // The tick applies the settings from the clicks just made. An assertion that calls drawn
        // twice ticks twice.
        game.run("tick");
        return game.client().field_1769.entities.drawn;
    }

    /** How many players the last frame drew, the camera itself left out. */
    private static long players(Game game) throws Exception {
        String camera = game.client().field_1724.method_5477().getString();
        // Name-tag entries are skipped, so a player shown with its tag is counted once, by its
        // body entry. The entry equal to the camera's own name is skipped too.
        return drawn(game).stream().filter(s -> !s.startsWith("name tag ") && !s.equals(camera)).count();
    }

    @Test
    void playersAreHiddenRenamedAndTheWorldRelitForTheShot(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ReplayEditorTest.watch(game);
            // Tester as recorded and Alex, each under a name tag.
            var mc = game.client();
            // Takes the names of everyone in method_18456 except field_1724 and sorts them
            // case-insensitively, so names.get(0) is a fixed player for the hide step below.
            List<String> names = mc.field_1687.method_18456().stream().filter(p -> p != mc.field_1724)
                    .map(p -> p.method_5477().getString()).sorted(String.CASE_INSENSITIVE_ORDER).toList();
            assertEquals(2, names.size());
            assertEquals(2, players(game));
            for (String name : names) assertTrue(drawn(game).contains("name tag " + name), drawn(game).toString());
            game.run("click Visuals");
            assertInstanceOf(VisualsScreen.class, game.client().field_1755);
            game.run("click Name tags: ON");
            assertTrue(drawn(game).stream().noneMatch(s -> s.startsWith("name tag")), drawn(game).toString());
            // Buttons are found by their current label, so the second click on a toggle uses the
            // label the first click left it with.
            game.run("click Name tags: OFF", "click Players: ON");
            assertEquals(0, players(game));
            game.run("click Players: OFF");
            // One player hidden by name, the other renamed.
            ReplayEditorTest.click(game, names.get(0) + ": shown", 0);
            // Hiding the first sorted name leaves exactly one other player drawn.
            assertEquals(1, players(game));
            ReplayEditorTest.click(game, "...", 1);
            assertInstanceOf(PlayerLookScreen.class, game.client().field_1755);
            // A blank name keeps the real one.
            game.run("type   ");
            assertTrue(Visuals.names.isEmpty());
            game.run("type Bob", "click Skin: Their own", "click Done");
            // The new name is drawn both as the body entry and in the name tag.
            assertTrue(drawn(game).containsAll(List.of("Bob", "name tag Bob")), drawn(game).toString());
            assertTrue(game.run("screen").contains("[widget] class_4185 \"Bob: shown\""));
            // Only the renamed player has a plainSkins entry, and its stored name is Bob.
            assertTrue(Visuals.plainSkins.size() == 1 && Visuals.names.containsValue("Bob"));
            // Dawn, and rain over what was recorded.
            game.run("click Time: As recorded", "click Weather: As recorded", "click Weather: Clear", "tick");
            assertEquals(23500, game.client().field_1687.method_8532());
            assertEquals(1f, game.client().field_1687.method_8430(0));
            game.run("click Reset all");
            // Reset all undoes the hide and the rename, so both players are counted again.
            assertEquals(2, players(game));
        }
    }
}
