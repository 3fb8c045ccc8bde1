import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class ChallengeModeTest {
    /** Each test starts with no settings and no saved games. */
    @Before
    public void clearRecordStores() {
        for (String name : new String[]{"luxury.cfg", "luxury0.sav", "luxury1.sav", "luxury2.sav"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
    }

    /** A new story game in slot 0, which the game saves with its 1000 gold coins, then back through the in-game menu to the challenge list. */
    static GameRun challengeListWithSlot0() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        // The first key on the map is dropped; system tab, row 5 返回主菜单, yes.
        run.press(GameRun.LEFT_SOFT, GameRun.LEFT_SOFT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT,
                GameRun.UP, GameRun.UP, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(4);
        run.press(GameRun.DOWN, GameRun.FIRE);
        run.waitFor(14);
        return run;
    }

    /** Unlocks the mode under the cursor of state 14 from save slot 0, or is refused. */
    static void unlockFromSlot0(GameRun run) throws Exception {
        run.press(GameRun.FIRE);
        assertEquals(56, run.canvas.screenId);
        run.press(GameRun.FIRE);
    }

    /** Plays the level `column` of the mode under the cursor; the shift itself (another job) is ended by emptying its energy. */
    static void scoreInMode(GameRun run, int column, int satisfied) throws Exception {
        GameCanvas canvas = run.canvas;
        run.press(GameRun.FIRE);
        assertEquals(12, canvas.screenId);
        for (int i = 0; i < column; i++) run.press(GameRun.RIGHT);
        run.press(GameRun.FIRE);
        run.waitFor(15 + canvas.stage);
        luxyryMildlet.display.callSerially(() -> {
            canvas.stats.satisfiedCount = satisfied;
            canvas.resultTimer = 0;
        });
        run.waitFor(23);
        // The result takes keys once its banner has slid in, after 30 ticks.
        GameRun.waitUntil(() -> canvas.elapsedTicks > 30, 5000);
        run.press(GameRun.FIRE);
        run.waitFor(14);
    }

    @Test
    public void unlockChargesTheSlotAndScoresFillTheTopThree() throws Exception {
        GameRun run = challengeListWithSlot0();
        unlockFromSlot0(run);
        run.waitFor(14);
        // The slot is read back from its record store: 1000 - 1*1*1*20.
        assertEquals(980, run.canvas.saveSummaries[0].goldCoins);
        assertEquals(1, new GameCanvas(luxyryMildlet.app).config.unlockedModes[0]);

        // Level 2 starts on day 4, in challenge mode; scores 10, 30 and 20 (5 per satisfied customer) stand best first.
        scoreInMode(run, 1, 2);
        assertEquals(4, run.canvas.bonusTimer);
        assertArrayEquals(new int[]{10, 0, 0}, Arrays.copyOfRange(run.canvas.config.highScores, 0, 3));
        scoreInMode(run, 0, 6);
        scoreInMode(run, 0, 4);
        assertArrayEquals(new int[]{30, 20, 10}, Arrays.copyOfRange(run.canvas.config.highScores, 0, 3));
    }

    @Test
    public void unlockRefusesAnEmptySlotAndOneTooPoor() throws Exception {
        GameRun run = challengeListWithSlot0();
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE);
        assertEquals(32, run.canvas.screenId);
        assertEquals(44, run.canvas.highlightedChoice);
        run.press(GameRun.FIRE);
        assertEquals(56, run.canvas.screenId);
        run.press(GameRun.UP, GameRun.FIRE);
        run.waitFor(14);
        assertEquals(980, run.canvas.saveSummaries[0].goldCoins);

        // The price grows as a cube of the modes open: 2*2*2*20 and 3*3*3*20 leave 280, short of 4*4*4*20.
        run.press(GameRun.DOWN);
        unlockFromSlot0(run);
        run.press(GameRun.DOWN);
        unlockFromSlot0(run);
        run.waitFor(14);
        assertEquals(280, run.canvas.saveSummaries[0].goldCoins);
        run.press(GameRun.DOWN);
        unlockFromSlot0(run);
        assertEquals(32, run.canvas.screenId);
        assertEquals(23, run.canvas.highlightedChoice);
        run.press(GameRun.FIRE, GameRun.RIGHT_SOFT);
        assertEquals(14, run.canvas.screenId);
        assertEquals(0, run.canvas.config.unlockedModes[3]);
        assertEquals(280, run.canvas.saveSummaries[0].goldCoins);
    }
}
