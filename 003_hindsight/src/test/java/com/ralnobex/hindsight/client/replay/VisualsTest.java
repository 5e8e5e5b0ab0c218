package com.ralnobex.hindsight.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualsTest {

    /** What the last frame drew of the replay's entities. */
    private static List<String> drawn(Game game) throws Exception {
        game.run("tick");
        return game.client().field_1769.entities.drawn;
    }

    @Test
    void playersAreHiddenRenamedAndTheWorldRelitForTheShot(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir)) {
            ReplayEditorTest.watch(game);
            // Tester as recorded and Alex (the recording names neither yet), each under a name tag.
            assertEquals(2, Collections.frequency(drawn(game), "name tag Player"), drawn(game).toString());
            game.run("click Visuals");
            assertInstanceOf(VisualsScreen.class, game.client().field_1755);
            game.run("click Name tags: ON");
            assertTrue(drawn(game).stream().noneMatch(s -> s.startsWith("name tag")), drawn(game).toString());
            game.run("click Name tags: OFF", "click Players: ON");
            assertEquals(List.of("Camera", "name tag Camera"), drawn(game), "only the camera itself is left");
            game.run("click Players: OFF");
            // One player hidden by name, the other renamed.
            ReplayEditorTest.click(game, "Player: shown", 0);
            assertEquals(1, Collections.frequency(drawn(game), "Player"));
            ReplayEditorTest.click(game, "...", 1);
            assertInstanceOf(PlayerLookScreen.class, game.client().field_1755);
            // A blank name keeps the real one.
            game.run("type   ");
            assertTrue(Visuals.names.isEmpty());
            game.run("type Bob", "click Skin: Their own", "click Done");
            assertTrue(drawn(game).containsAll(List.of("Bob", "name tag Bob")), drawn(game).toString());
            assertTrue(game.run("screen").contains("[widget] class_4185 \"Bob: shown\""));
            assertTrue(Visuals.plainSkins.size() == 1 && Visuals.names.containsValue("Bob"));
            // Dawn, and rain over what was recorded.
            game.run("click Time: As recorded", "click Weather: As recorded", "click Weather: Clear", "tick");
            assertEquals(23500, game.client().field_1687.method_8532());
            assertEquals(1f, game.client().field_1687.method_8430(0));
            game.run("click Reset all");
            assertEquals(3, Collections.frequency(drawn(game), "Player") + Collections.frequency(drawn(game), "Camera"));
        }
    }
}
