import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story events of the world data: the one that starts the show's tutorial, and the ending. */
public class StoryEventsTest {
    static final int KEY_1 = 49, KEY_4 = 52;

    /** A new game at the fastest game speed, walked from map 100 into the lobby 101. */
    static GameRun inTheLobby() throws Exception {
        GameRun run = TownTest.newGame();
        run.canvas.config.frameDelay = 20;
        run.walk(GameRun.LEFT);
        run.walk(GameRun.DOWN);
        return run;
    }

    @Test
    public void theSecondArrivalInTheCityRunsTheShowTutorialAndReturnsToTheCity() throws Exception {
        GameRun run = inTheLobby();
        GameCanvas c = run.canvas;
        run.waitFor(22);
        // The first arrival in city 20 runs the city event; its dialogue pages until it ends.
        run.walk(GameRun.DOWN);
        run.waitFor(42);
        for (int i = 0; i < 20 && c.screenId == 42; i++) run.press(GameRun.FIRE);
        run.waitFor(22);
        assertEquals(1, c.gameState.eventFlags[42]);
        assertEquals(0, c.gameState.eventFlags[43]);
        // Back into the lobby and out again: the story event moves into the show's tutorial (43, 28).
        run.walk(GameRun.UP);
        run.waitFor(22);
        run.walk(GameRun.DOWN);
        run.waitFor(28);
        assertEquals(1, c.gameState.eventFlags[43]);
        assertEquals(44, c.mapEvents[0].flagId);
        assertEquals(5, c.scriptEnd);
        // The show's outfits are the row of the current month.
        assertEquals(c.gameState.month - 1, c.formationIndex);
        // Dialog, the hint, then a wrong model goes to the "try again" dialog, whose FIRE steps
        // back to the choice; the right outfit skips that dialog to the last one.
        ShowExhibitionStudioTest.waitUntil(() -> c.paused);
        // The hint walks a model in. With this seed a draw out of 16 kinds gives 10, which the
        // show's painter cannot draw; the show's own spawn never gives kinds 4 to 11.
        c.randSeed = 6;
        run.press(GameRun.FIRE);
        ShowExhibitionStudioTest.waitUntil(() -> c.scriptPos == 1 && c.blinkTarget == 25);
        Thread.sleep(50);
        assertFalse(c.units[1].customerKind >= 4 && c.units[1].customerKind <= 11);
        ShowExhibitionStudioTest.waitUntil(() -> c.scriptPos == 2 && c.units[1].action == 2);
        run.press(KEY_1 + 1, KEY_1 + (c.units[1].wantedLanes[0] + 1) % 3);
        ShowExhibitionStudioTest.waitUntil(() -> c.scriptPos == 3 && c.paused);
        run.press(GameRun.FIRE);
        ShowExhibitionStudioTest.waitUntil(() -> c.scriptPos == 2 && c.units[1].action == 2);
        run.press(KEY_1 + 1, KEY_1 + c.units[1].wantedLanes[0], KEY_4 + c.units[1].wantedVariants[0] - 1);
        ShowExhibitionStudioTest.waitUntil(() -> c.scriptPos == 4 && c.paused);
        run.press(GameRun.FIRE);
        run.waitFor(44);
        run.waitFor(22);
        assertEquals(1, c.gameState.eventFlags[44]);
        assertEquals(20, c.gameState.mapId);
        assertEquals(320, c.gameState.posX);
        assertEquals(448, c.gameState.posY);
    }

    @Test
    public void theEndingScrollsTheCreditsAndReturnsToTheMainMenu() throws Exception {
        GameRun run = inTheLobby();
        GameCanvas c = run.canvas;
        // Before the show's tutorial is done, the lobby runs no event.
        run.waitFor(22);
        assertEquals(101, c.gameState.mapId);
        run.walk(GameRun.UP);
        run.waitFor(22);
        // Once it is done (its flag 44), entering the lobby runs the ending: the chapter note, then the credits.
        // A second ending in the same run, from a new game, scrolls them again.
        for (int ending = 0; ending < 2; ending++) {
            if (ending > 0) {
                TownTest.newGame(run);
                run.walk(GameRun.LEFT);
            }
            c.gameState.eventFlags[44] = 1;
            run.walk(GameRun.DOWN);
            run.waitFor(42);
            ShowExhibitionStudioTest.waitUntil(() -> c.paused);
            assertEquals("剧情 2-5", c.speakerName);
            run.press(GameRun.FIRE);
            assertTrue(c.creditDone);
            assertEquals(1, c.scriptPos);
            // Neither FIRE nor # leaves the credits while they scroll.
            run.press(GameRun.FIRE, 35);
            assertEquals(42, c.screenId);
            assertEquals(1, c.scriptPos);
            for (int i = 0; i < 600 && c.screenId == 42; i++) Thread.sleep(50);
            assertEquals(4, c.screenId);
            assertFalse(c.creditDone);
        }
    }
}
