import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {
    /** A new game on the first slot (overwriting it if a save is there), on map 100 at (127, 95). */
    static GameRun newGame() throws Exception {
        return newGame(GameRun.atMenuEntry(0));
    }

    /** The same from a main menu whose cursor is on its first entry. */
    static GameRun newGame(GameRun run) throws Exception {
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE);
        if (run.canvas.screenId == 32) run.press(GameRun.LEFT, GameRun.FIRE);
        run.waitFor(22);
        return run;
    }

    @Test
    public void theNpcOffersTheTaskAndHandsOutItsItem() throws Exception {
        GameRun run = newGame();
        GameState hero = run.canvas.gameState;
        run.walk(GameRun.UP);
        assertEquals("霍思明", run.canvas.playerName);
        // Refused: the task stays open and is offered again.
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.RIGHT, GameRun.FIRE);
        run.waitFor(22);
        assertEquals(0, hero.taskStates[36]);
        assertEquals(0, hero.taskCount);
        // Accepted: 1000 money is already held, so it is done at once and is handed back in.
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        assertEquals(2, hero.taskStates[36]);
        assertEquals(1, hero.taskCount);
        int money = hero.money, experience = hero.experience, bag = hero.bagCount;
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        assertEquals(3, hero.taskStates[36]);
        assertEquals(0, hero.taskCount);
        assertEquals(money + 500, hero.money);
        assertEquals(experience + 100, hero.experience);
        assertEquals(bag + 1, hero.bagCount);
        assertEquals(160, hero.bag[bag].itemId);
        assertEquals(1, hero.bag[bag].count);
    }

    @Test
    public void theCatalogueListsFittingsUnderEachOfItsFilters() throws Exception {
        GameRun run = newGame();
        GameCanvas c = run.canvas;
        // The first key in the town is dropped; the menu's third tab is the catalogue.
        run.press(GameRun.RIGHT, GameRun.LEFT_SOFT, GameRun.RIGHT, GameRun.RIGHT);
        assertEquals(45, c.screenId);
        assertEquals(2, c.menuIndex);
        for (int filter = 1; filter <= 5; filter++) {
            run.press(51); // 3: the next filter
            assertEquals(filter, c.filterValue);
            assertTrue(c.cardCount > 0);
        }
    }

    @Test
    public void wallsStopTheHeroAndDoorsChangeTheMapBothWays() throws Exception {
        GameRun run = newGame();
        GameState hero = run.canvas.gameState;
        // The outer ring of map 100 is blocked: the hero's box (8 px either side) stops at the
        // edge of tile column 0.
        run.walk(GameRun.LEFT);
        assertEquals(24, hero.posX);
        assertEquals(95, hero.posY);
        run.walk(GameRun.DOWN);
        run.waitFor(22);
        assertEquals(101, hero.mapId);
        assertEquals(160, hero.posX);
        assertEquals(72, hero.posY);
        run.walk(GameRun.UP);
        run.waitFor(22);
        assertEquals(100, hero.mapId);
        assertEquals(32, hero.posX);
        assertEquals(250, hero.posY);
    }
}
