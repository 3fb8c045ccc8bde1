import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServicesTest {
    @Test
    public void theShopBuysAndSells() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.player2;
        // 1116 sells materials: in city 2 the ids 2, 7, ..., 42, at 100 each.
        run.walk(GameRun.RIGHT);
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(46);
        int money = hero.wave, bag = hero.gotoTarget;
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.UP, GameRun.UP, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(47, run.canvas.highlightedChoice);
        assertEquals(money - 200, hero.wave);
        assertEquals(bag + 1, hero.gotoTarget);
        assertEquals(2, hero.cells[bag].counter);
        assertEquals(2, hero.cells[bag].value);
        // Selling lists the whole bag; item 2 is its last entry and sells in full for half price.
        run.press(GameRun.FIRE, GameRun.RIGHT_SOFT, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(47);
        for (int i = 0; i < bag; i++) run.press(GameRun.RIGHT);
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(49, run.canvas.highlightedChoice);
        assertEquals(money - 100, hero.wave);
        assertEquals(bag, hero.gotoTarget);
        assertEquals(-1, hero.cells[bag].counter);
    }

    @Test
    public void shortMoneyIsRefused() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.player2;
        // 1114, below the materials shop, sells the workplaces' fittings one at a time.
        run.walk(GameRun.RIGHT);
        run.walk(GameRun.DOWN);
        hero.wave = 99;
        int owned = hero.yPos;
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(21, run.canvas.highlightedChoice);
        assertEquals(99, hero.wave);
        assertEquals(owned, hero.yPos);
    }

    @Test
    public void aNightAtTheInnStartsTheNextDay() throws Exception {
        GameRun run = TownTest.newGame();
        GameState hero = run.canvas.player2;
        run.walk(GameRun.DOWN);
        hero.health = 1;
        int money = hero.wave, day = hero.height;
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(50);
        run.press(GameRun.FIRE);
        run.waitFor(59);
        // The fee in city 2 is 560.
        assertEquals(money - 560, hero.wave);
        run.waitFor(22);
        assertEquals(day + 1, hero.height);
        assertEquals(100, hero.jumps);
        assertEquals(127, hero.timer);
        assertEquals(95, hero.speed);
        assertEquals(99 + hero.longTimer - hero.longTimer / 3, hero.health);
    }
}
