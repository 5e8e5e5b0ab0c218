/*
 * Checks the operator command that undoes one player's block changes, and the webhook posts,
 * against a WebhookStub that receives them. A rollback goes plan, optional preview, then confirm.
 * The plan counts what would be restored; confirm checks again and leaves alone any block changed
 * after the plan. Plans are held per player, so Cy's and Alex's plans don't replace Tester's.
 * Finished builds are offered to their builder, and when the offer lapses they are posted as text
 * only. Timings are set to zero directly on HistoryManager's config, so a few ticks decide the
 * outcome.
 */
package com.ralnobex.hindsight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnobex.hindsight.Game;
import com.ralnobex.hindsight.WebhookStub;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollbackAndPostsTest {

    @Test
    void rollbackPlansPreviewsAndPutsBackWhatWasntChangedSince(@TempDir Path dir) throws Exception {
        try (WebhookStub hook = new WebhookStub()) {
            // webhookBuilds=false keeps build posts out, so the one post awaited is the
            // rollback's.
            Game.settings(dir, "webhookUrl=" + hook.url() + "\nwebhookBuilds=false\n");
            try (Game game = Game.start(dir)) {
                game.run("join Bo", "join Alex op");
                game.run("as Bo place 2 -60 2 minecraft:stone", "as Bo place 3 -60 2 minecraft:stone", "as Bo place 4 -60 2 minecraft:stone");
                // Tester changes block 4 after Bo did, so the rollback must leave it alone.
                game.run("tick 2", "break 4 -60 2", "place 4 -60 2 minecraft:gold_block");
                // Bo isn't an operator, so the rollback node is treated as absent. The words after
                // /hindsight are left over, and the dispatcher reports them as an incorrect
                // argument.
                assertTrue(game.run("as Bo /hindsight rollback Bo 1").contains("Incorrect argument for command"));
                String plan = game.run("/hindsight rollback Bo 1");
                // Of Bo's three stones, only the ones at x 2 and 3 are still as Bo left them. The
                // one at x 4 counts as changed since.
                assertTrue(plan.contains("Rollback plan: 2 blocks changed by Bo in the last 1 hours within 32 blocks of you"), plan);
                assertTrue(plan.contains("1 more have changed since"), plan);
                // Cy joins plain and is told to install Hindsight. Alex is sent an SStart payload
                // that starts the preview.
                game.run("join Cy op plain", "as Cy /hindsight rollback Bo 1");
                assertTrue(game.run("as Cy /hindsight rollback preview").contains("Install Hindsight on your game to preview"));
                game.run("as Alex /hindsight rollback Bo 1");
                assertTrue(game.run("as Alex /hindsight rollback preview").contains("[Alex payload] tghindsight:start SStart["));
                // Block 3 changes after the plan was made, so confirm must spot it and leave it.
                // Only block 2 goes back to air.
                game.run("break 3 -60 2", "place 3 -60 2 minecraft:dirt");
                // run returns the output of both lines. The ticks come after confirm in the same
                // call.
                String done = game.run("/hindsight rollback confirm", "tick 20");
                assertTrue(done.contains("Rolled back 1 blocks (1 left alone: changed since)."), done);
                // substring(10) drops the ten characters of "[console] ", leaving the block line
                // itself.
                assertEquals("block 2 -60 2 minecraft:air", game.run("block 2 -60 2").lines().filter(l -> l.startsWith("[console]")).findFirst().orElseThrow().substring(10));
                assertTrue(game.run("block 3 -60 2").contains("minecraft:dirt"));
                assertTrue(game.run("block 4 -60 2").contains("minecraft:gold_block"));
                // Confirm uses up the plan.
                assertTrue(game.run("/hindsight rollback confirm").contains("No rollback planned"));
                assertTrue(hook.await(1).contains("Tester rolled back Bo's changes"));
            }
        }
    }

    @Test
    void aFinishedBuildIsOfferedForFilmingThenPostedPlain(@TempDir Path dir) throws Exception {
        try (WebhookStub hook = new WebhookStub()) {
            // A build needs at least 3 blocks to be offered.
            Game.settings(dir, "webhookUrl=" + hook.url() + "\nwebhookBuildMinBlocks=3\n");
            try (Game game = Game.start(dir)) {
                game.run("join Alex");
                game.run("as Alex place 0 -60 3 minecraft:oak_planks", "as Alex place 1 -60 3 minecraft:oak_planks");
                // With no idle time, a build counts as finished on the next ticks.
                HistoryManager.get().config().webhookBuildIdleMinutes = 0;
                assertFalse(game.run("tick 40").contains("Your build is finished"), "two blocks are below the minimum");
                String offer = game.run("as Alex place 0 -60 9 minecraft:oak_planks", "as Alex place 1 -60 9 minecraft:oak_planks",
                        "as Alex place 2 -60 9 minecraft:oak_planks", "tick 40");
                // The count is 3, not 5: the two earlier blocks, already found too few, are not
                // joined to the new build.
                assertTrue(offer.contains("[Alex chat] Your build is finished: 3 blocks over"), offer);
                assertTrue(offer.contains("[Post a GIF of it to Discord]"));
                // With no time to answer, the offer lapses on the next ticks and the build is
                // posted without a GIF attachment.
                HistoryManager.get().config().webhookAskMinutes = 0;
                game.run("tick 40");
                String post = hook.await(1);
                assertTrue(post.contains("Alex built something") && post.contains("3 blocks over"), post);
                assertFalse(post.contains("filename=\"build.gif\""));
            }
        }
    }
}
