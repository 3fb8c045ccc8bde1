/*
 * Answers the first screen, state 1, with LEFT_SOFT and expects the title, state 3, with sound
 * volume 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootSequenceReachesTheTitle() throws Exception {
        GameRun run = new GameRun();
        assertEquals(1, run.canvas.screenId);
        run.press(GameRun.LEFT_SOFT);
        run.waitFor(3);
        assertEquals(4, run.canvas.config.soundVolume);
    }
}
