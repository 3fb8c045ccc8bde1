/*
 * Walks into main menu entry 6, state 126, returns to the menu with LEFT_SOFT, then presses FIRE
 * and RIGHT_SOFT with the MIDlet still running; only the next RIGHT_SOFT ends it, which
 * MicroEmulator shows by dropping its context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDialogClosesTheMidlet() throws Exception {
        GameRun run = GameRun.atMenuEntry(6);
        run.press(GameRun.FIRE);
        run.waitFor(126);
        run.press(GameRun.LEFT_SOFT);
        assertEquals(4, run.canvas.screenId);
        run.press(GameRun.FIRE, GameRun.RIGHT_SOFT);
        assertTrue(run.midletRunning());
        run.press(GameRun.RIGHT_SOFT);
        assertFalse(run.midletRunning());
    }
}
