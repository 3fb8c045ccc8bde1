/*
 * Checks town services of a new story game, each reached by walking from the start that
 * TownTest.newGame gives and pressing FIRE: buying and selling in the materials shop, a fittings
 * purchase refused for lack of money, and a night at the inn. Results are read from the shared
 * GameState and from the highlighted choice of message state 32.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServicesTest {
    @Test
    public void theShopBuysAndSells() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.gameState;
        // 1116 sells materials: in city 2 the ids 2, 7, ..., 42, at 100 each.
        run.walk(GameRun.RIGHT);
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(46);
        // Both values are taken once the shop, state 46, is open, so that only the trade below
        // changes them.
        int money = hero.money, bag = hero.bagCount;
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.UP, GameRun.UP, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(47, run.canvas.highlightedChoice);
        // Two units at 100 each cost 200 and fill one new bag entry, at index bag, holding item 2
        // twice.
        assertEquals(money - 200, hero.money);
        assertEquals(bag + 1, hero.bagCount);
        assertEquals(2, hero.bag[bag].itemId);
        assertEquals(2, hero.bag[bag].count);
        // Selling lists the whole bag; item 2 is its last entry and sells in full for half price.
        run.press(GameRun.FIRE, GameRun.RIGHT_SOFT, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(47);
        // Each RIGHT moves the cursor one entry, so bag presses reach the new entry.
        for (int i = 0; i < bag; i++) run.press(GameRun.RIGHT);
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(49, run.canvas.highlightedChoice);
        // Both units sell for 50 each, giving back 100 of the 200, and their entry is emptied to
        // itemId -1.
        assertEquals(money - 100, hero.money);
        assertEquals(bag, hero.bagCount);
        assertEquals(-1, hero.bag[bag].itemId);
    }

    @Test
    public void shortMoneyIsRefused() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.gameState;
        // 1114, below the materials shop, sells the workplaces' fittings one at a time.
        run.walk(GameRun.RIGHT);
        run.walk(GameRun.DOWN);
        // With 99 money the purchase is refused with choice 21: nothing is paid and no fitting is
        // added.
        hero.money = 99;
        int owned = hero.fittingCount;
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(21, run.canvas.highlightedChoice);
        assertEquals(99, hero.money);
        assertEquals(owned, hero.fittingCount);
    }

    @Test
    public void aNightAtTheInnStartsTheNextDay() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.gameState;
        run.walk(GameRun.DOWN);
        hero.health = 1;
        int money = hero.money, day = hero.day;
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(50);
        run.press(GameRun.FIRE);
        // The fee has already been taken by the time FIRE in state 50 leads to state 59.
        run.waitFor(59);
        // The fee in city 2 is 560.
        assertEquals(money - 560, hero.money);
        run.waitFor(22);
        // The next day starts on map 100 at (127, 95), where a new game begins.
        assertEquals(day + 1, hero.day);
        assertEquals(100, hero.mapId);
        assertEquals(127, hero.posX);
        assertEquals(95, hero.posY);
        // Starting from health 1, the night gives 99 plus two thirds of stamina rounded up; with
        // stamina 30 that is 99 + 30 - 10 = 119.
        assertEquals(99 + hero.stamina - hero.stamina / 3, hero.health);
    }
}
