import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class GameOverShopTest {
    /** Each test starts with no saved games. */
    @Before
    public void clearRecordStores() {
        for (int slot = 0; slot < 3; slot++) {
            try {
                RecordStore.deleteRecordStore("luxury" + slot + ".sav");
            } catch (Exception absent) {
            }
        }
    }

    /** A new story game in slot 0 (1000 gold coins, 3 vitamins), saved by the game, on the map. */
    static GameRun newGameOnMap() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE);
        run.waitFor(22);
        return run;
    }

    /** From the map (whose first key is dropped) to the 金币商店 list of the in-game menu's system tab. */
    static void openGoldShop(GameRun run) throws Exception {
        run.press(GameRun.LEFT_SOFT, GameRun.LEFT_SOFT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT,
                GameRun.FIRE);
        assertEquals(45, run.canvas.screenId);
        assertEquals(2, run.canvas.panelMode);
    }

    /** It is 23:00 and the hero has 1 HP left: the night drain makes her faint. */
    static void faintAtNight(GameRun run) throws Exception {
        GameCanvas canvas = run.canvas;
        luxyryMildlet.display.callSerially(() -> {
            canvas.gameState.clock = 23 * 20 * 18 - 1;
            canvas.gameState.health = 1;
        });
        run.waitFor(31);
        run.press(GameRun.FIRE);
        assertEquals(31, canvas.screenId);
        GameRun.waitUntil(() -> canvas.elapsedTicks > 30, 5000);
    }

    @Test
    public void goldShopSellsForCoinsAndRefusesWhenShort() throws Exception {
        GameRun run = newGameOnMap();
        openGoldShop(run);
        // 维生素(15瓶) for 1000 coins: 57 asks, 73 checks out, 33 says 购买成功.
        run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(57);
        run.press(GameRun.FIRE);
        assertEquals(73, run.canvas.screenId);
        run.press(GameRun.FIRE);
        run.waitFor(33);
        assertEquals(0, run.canvas.gameState.goldCoins);
        assertEquals(18, run.canvas.countItem(170));
        run.press(GameRun.FIRE);
        assertEquals(45, run.canvas.screenId);

        // The purchase was saved: system tab 读取游戏, slot 0.
        run.press(GameRun.RIGHT_SOFT, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(11);
        run.press(GameRun.FIRE);
        run.waitFor(22);
        assertEquals(0, run.canvas.gameState.goldCoins);
        assertEquals(18, run.canvas.countItem(170));

        // With no coins left the same checkout ends on 79 金币不足 and grants nothing.
        openGoldShop(run);
        run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);
        assertEquals(79, run.canvas.screenId);
        assertEquals(18, run.canvas.countItem(170));
        run.press(GameRun.FIRE);
        assertEquals(45, run.canvas.screenId);
    }

    @Test
    public void gameOverOffersVitaminSavedGameAndMainMenu() throws Exception {
        GameRun run = newGameOnMap();
        faintAtNight(run);
        run.press(GameRun.FIRE);
        assertEquals(22, run.canvas.screenId);
        assertEquals(2, run.canvas.countItem(170));
        assertTrue(run.canvas.gameState.health > 300);

        // 从保存的地方开始 reloads the save the new game made: 3 vitamins and 380 HP.
        faintAtNight(run);
        run.press(GameRun.DOWN, GameRun.FIRE);
        run.waitFor(22);
        assertEquals(3, run.canvas.countItem(170));
        assertEquals(380, run.canvas.gameState.health);

        faintAtNight(run);
        run.press(GameRun.UP, GameRun.FIRE);
        run.waitFor(4);
    }
}
