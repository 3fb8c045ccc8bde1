import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Story game: new game (state 10 -> 11 -> 22), saving from the in-game menu (45) and loading a slot. Slots live in memory, one JVM per class. */
public class SaveLoadTest {
    /** Holds an arrow key down for a while, so the hero walks. */
    static void walk(GameRun run, int key) throws Exception {
        luxyryMildlet.display.callSerially(() -> run.canvas.keyPressed(key));
        Thread.sleep(400);
        luxyryMildlet.display.callSerially(() -> run.canvas.keyReleased(key));
        Thread.sleep(120);
    }

    @Test
    public void newGameReachesTheTown() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(11);
        run.press(GameRun.DOWN, GameRun.FIRE);
        run.waitFor(22);
        GameState hero = run.canvas.gameState;
        assertEquals(100, hero.mapId);
        assertEquals(127, hero.posX);
        assertEquals(95, hero.posY);
        assertEquals(370000, hero.money);
        assertEquals(1, hero.slotIndex);
        // The new game is written to its slot at once; the slot list shows its level, city and date.
        // (The first key in the town is dropped.)
        run.press(GameRun.RIGHT, GameRun.LEFT_SOFT, GameRun.LEFT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(11);
        assertEquals(21, run.canvas.saveSummaries[1].heroLevel);
        assertEquals(2, run.canvas.saveSummaries[1].cityIndex);
        assertEquals(6, run.canvas.saveSummaries[1].month);
        assertEquals(15, run.canvas.saveSummaries[1].day);
    }

    @Test
    public void saveThenLoadRestoresThePlayer() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        run.press(GameRun.RIGHT); // dropped, as the first key in the town always is
        walk(run, GameRun.DOWN);
        walk(run, GameRun.RIGHT);
        run.press(GameRun.LEFT_SOFT, GameRun.LEFT, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(32);
        assertEquals(4, run.canvas.highlightedChoice);
        GameState hero = run.canvas.gameState;
        int[] saved = {hero.posX, hero.posY, hero.money, hero.month, hero.day};
        int clock = hero.clock;
        int[] path = hero.waypointX.clone(), path2 = hero.waypointY.clone();

        // A restarted game starts with no hero; loading slot 0 brings it back from the record.
        run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        hero = run.canvas.gameState;
        assertArrayEquals(saved, new int[] {hero.posX, hero.posY, hero.money, hero.month, hero.day});
        // The clock runs on in the town after loading.
        assertTrue(hero.clock - clock >= 0 && hero.clock - clock < 100);
        // The walk path arrays are written interleaved and must be read back the same way.
        assertArrayEquals(path, hero.waypointX);
        assertArrayEquals(path2, hero.waypointY);
    }

    @Test
    public void inAndOutOfTheSlotListMoreThanFiveTimesFromAnEmptyPhone() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        // With slot 0 empty, entering the slot list leaves two entries on the five-screen stack.
        RecordStore.openRecordStore("luxury0.sav", true).closeRecordStore();
        RecordStore.deleteRecordStore("luxury0.sav");
        for (int i = 0; i < 6; i++) {
            run.press(GameRun.FIRE, GameRun.FIRE, GameRun.RIGHT_SOFT, GameRun.RIGHT_SOFT);
            assertEquals(4, run.canvas.screenId);
        }
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(11);
    }

    @Test
    public void loadingAnEmptySlotAsksForANewGame() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.FIRE, GameRun.UP, GameRun.FIRE);
        assertEquals(32, run.canvas.screenId);
        assertEquals(2, run.canvas.highlightedChoice);
        // Choosing no goes back to the slot list and leaves the slot empty.
        run.press(GameRun.LEFT, GameRun.FIRE);
        assertEquals(11, run.canvas.screenId);
        assertEquals(0, run.canvas.saveSummaries[2].heroLevel);
    }
}
