import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Shifts in the fashion show (19), exhibition (20) and photo studio (21), and a workplace tutorial. */
public class ShowExhibitionStudioTest {
    static final int KEY_1 = 49, KEY_4 = 52, KEY_7 = 55;
    static final int WAITING = 3, WALKING = 4;

    /** Challenge mode (main menu entry 1 → 14 → level select 12) into workplace `mode`, at the fastest game speed. */
    static GameRun atWorkplace(int mode) throws Exception {
        GameRun run = GameRun.atMenuEntry(1);
        run.press(GameRun.FIRE);
        run.waitFor(14);
        run.canvas.config.unlockedModes[mode] = 1;
        run.canvas.config.frameDelay = 20;
        for (int i = 0; i < mode; i++) run.press(GameRun.DOWN);
        run.press(GameRun.FIRE);
        run.waitFor(12);
        run.press(GameRun.FIRE);
        run.waitFor(15 + mode);
        return run;
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        GameRun.waitUntil(condition, 30000);
    }

    /** First model at the front (1..3) waiting to be dressed, or -1. */
    static int waitingModel(GameCanvas c) {
        for (int i = 0; i < 3; i++) if (c.units[i].action >= 2 && c.units[i].action <= 5) return i;
        return -1;
    }

    static int waitingCustomer(GameCanvas c) {
        for (int i = 0; i < 9; i++) if (c.enemies[i].state == WAITING) return i;
        return -1;
    }

    /** From the result, FIRE goes back to the challenge list. */
    static void leaveResult(GameRun run) throws Exception {
        waitUntil(() -> run.canvas.actionDelay2 == 0 && run.canvas.elapsedTicks > 30);
        run.press(GameRun.FIRE);
        run.waitFor(14);
    }

    @Test
    public void fashionShowShiftRunsToItsResult() throws Exception {
        GameRun run = atWorkplace(4);
        GameCanvas c = run.canvas;
        // Keys count after the first 60 frames.
        waitUntil(() -> c.elapsedTicks >= 60);
        run.press(GameRun.LEFT_SOFT);
        assertEquals(58, c.screenId);
        run.press(GameRun.RIGHT_SOFT);
        assertEquals(19, c.screenId);
        waitUntil(() -> waitingModel(c) >= 0);
        int lane = waitingModel(c);
        run.press(KEY_1 + lane, KEY_1 + c.units[lane].wantedLanes[0], KEY_4 + c.units[lane].wantedVariants[0] - 1);
        // She walks down her lane to the beat at 100, at speed row 2 four steps in five; 7/8/9 stops her.
        waitUntil(() -> c.enemies[lane].state == WALKING && c.enemies[lane].draws >= 10);
        long ticks = c.elapsedTicks;
        int steps = c.enemies[lane].draws;
        waitUntil(() -> c.enemies[lane].draws >= 98);
        assertTrue((c.enemies[lane].draws - steps) * 5 <= (c.elapsedTicks - ticks) * 4 + 10);
        run.press(KEY_7 + lane);
        assertEquals(1, c.stats.satisfiedCount + c.stats.goodCount);
        // A model dressed right while all ten places of her lane are taken waits; the frame goes on.
        waitUntil(() -> c.actionFlags == 0 && waitingModel(c) >= 0);
        int full = waitingModel(c);
        luxyryMildlet.display.callSerially(() -> {
            for (int i = full; i < 30; i += 3) {
                if (c.enemies[i].state == 0) {
                    c.enemies[i].state = WALKING;
                    c.enemies[i].draws = 0;
                    c.enemies[i].saves = 100;
                }
            }
        });
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            run.press(KEY_1 + full, KEY_1 + c.units[full].wantedLanes[0], KEY_4 + c.units[full].wantedVariants[0] - 1);
            waitUntil(() -> c.actionFlags == 0);
            Thread.sleep(200);
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("at GameCanvas."));
        // Each wrong model choice costs energy, until the shift ends.
        while (c.screenId == 19) {
            waitUntil(() -> c.screenId != 19 || c.actionFlags == 0 && waitingModel(c) >= 0);
            int model = waitingModel(c);
            if (c.screenId == 19) run.press(KEY_1 + model, KEY_1 + (c.units[model].wantedLanes[0] + 1) % 3);
        }
        run.waitFor(23);
        assertTrue(c.stats.failCount > 0);
        leaveResult(run);
    }

    /** Arms a waiting customer, stops her on her mark, then misses until the result. */
    static void timedShift(int mode) throws Exception {
        GameRun run = atWorkplace(mode);
        GameCanvas c = run.canvas;
        waitUntil(() -> waitingCustomer(c) >= 0);
        int slot = waitingCustomer(c);
        run.press(KEY_1 + slot);
        assertEquals(WALKING, c.enemies[slot].state);
        waitUntil(() -> c.enemies[slot].niceCount <= 4);
        run.press(KEY_1 + slot);
        assertEquals(1, c.stats.satisfiedCount + c.stats.goodCount);
        // A second press right after the first stops her far from the mark: a miss.
        while (c.screenId == 15 + mode) {
            waitUntil(() -> c.screenId != 15 + mode || waitingCustomer(c) >= 0);
            int next = waitingCustomer(c);
            if (c.screenId == 15 + mode) run.press(KEY_1 + next, KEY_1 + next);
        }
        run.waitFor(23);
        assertTrue(c.stats.failCount > 0);
        leaveResult(run);
    }

    @Test
    public void exhibitionShiftRunsToItsResult() throws Exception {
        timedShift(5);
    }

    @Test
    public void photoStudioShiftRunsToItsResult() throws Exception {
        timedShift(6);
    }
}
