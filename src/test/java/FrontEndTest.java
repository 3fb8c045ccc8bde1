/*
 * Drives the front-end screens through GameRun: the settings screen, state 5, with its sound and
 * speed rows; the paged screens behind menu entry 2; state 9; and the pause after the canvas is
 * hidden. Each test starts a new canvas at a main menu entry and checks canvas fields after key
 * presses. The settings test also builds a second canvas to read the values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrontEndTest {
    @Test
    public void settingsAreSavedAndReadBackOnRestart() throws Exception {
        GameRun run = GameRun.atMenuEntry(4);
        run.press(GameRun.FIRE);
        assertEquals(5, run.canvas.screenId);
        int sound = run.canvas.config.soundVolume;
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.LEFT);
        int speed = run.canvas.config.frameDelay;
        // FIRE on the sound row must mirror the volume as 4 - sound, so 4 becomes 0 and 0 becomes
        // 4.
        assertEquals(4 - sound, run.canvas.config.soundVolume);
        run.press(GameRun.RIGHT_SOFT);
        run.waitFor(4);
        // A second canvas on the same MIDlet must find the values that the first one kept on
        // leaving with RIGHT_SOFT.
        GameCanvas restarted = new GameCanvas(luxyryMildlet.app);
        assertEquals(4 - sound, restarted.config.soundVolume);
        assertEquals(speed, restarted.config.frameDelay);
    }

    @Test
    public void speedStepsBetween20And140() throws Exception {
        GameRun run = GameRun.atMenuEntry(4);
        run.press(GameRun.FIRE, GameRun.DOWN);
        for (int i = 0; i < 5; i++) {
            int before = run.canvas.config.frameDelay;
            run.press(GameRun.LEFT);
            // Each LEFT adds 30 until the delay reaches 140 or more, then wraps to 20, e.g. 80,
            // 110, 140, 20, 50.
            assertEquals(before >= 140 ? 20 : before + 30, run.canvas.config.frameDelay);
        }
    }

    @Test
    public void helpAndAboutPagesWrap() throws Exception {
        GameRun run = GameRun.atMenuEntry(2);
        run.press(GameRun.FIRE, GameRun.FIRE);
        run.waitFor(7);
        run.press(GameRun.LEFT);
        // LEFT on the first page wraps to the last one: index 5 on this screen, 7 on the next.
        assertEquals(5, run.canvas.columnIndex);
        run.press(GameRun.RIGHT_SOFT, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(8);
        run.press(GameRun.LEFT);
        assertEquals(7, run.canvas.columnIndex);
        run.press(GameRun.RIGHT_SOFT, GameRun.RIGHT_SOFT);
        assertEquals(4, run.canvas.screenId);
        run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertEquals(9, run.canvas.screenId);
        run.press(GameRun.LEFT);
        // LEFT on state 9 is expected to leave animTick at 6.
        assertEquals(6, run.canvas.animTick);
    }

    @Test
    public void hidingTheCanvasPausesUntilFire() throws Exception {
        GameRun run = GameRun.atMenuEntry(0);
        // Hiding and showing the canvas parks it on state 999 until FIRE returns to the main menu,
        // state 4.
        run.canvas.hideNotify();
        run.canvas.showNotify();
        assertEquals(999, run.canvas.screenId);
        run.press(GameRun.FIRE);
        assertEquals(4, run.canvas.screenId);
    }
}
