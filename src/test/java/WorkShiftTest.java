import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shifts in the garment workshop, boutique, jewelry and farm (states 15-18), their pause menu, result and faint. */
public class WorkShiftTest {
    static final int STAR = 42, POUND = 35;
    GameRun run;
    GameCanvas c;

    /** A new story game on the map, at the fastest game speed, with the materials every workplace checks in the bag. */
    void newGame() throws Exception {
        run = GameRun.atMenuEntry(0);
        c = run.canvas;
        c.config.frameDelay = 20;
        run.press(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE, GameRun.FIRE);
        if (c.screenId == 32) run.press(GameRun.LEFT, GameRun.FIRE); // overwrite the used slot
        run.waitFor(22);
        int chapter = c.gameState.cityIndex;
        for (int i = 0; i < 9; i++) {
            c.gameState.bag[c.gameState.bagCount].itemId = (short) (i * 5 + chapter);
            c.gameState.bag[c.gameState.bagCount++].count = 10;
        }
        if (chapter > 0) {
            c.gameState.fittingIds[c.gameState.fittingCount++] = 50 + chapter - 1;
            c.gameState.fittingIds[c.gameState.fittingCount++] = 69 + chapter - 1;
        }
    }

    /** Asks at a workplace door as checkTriggers does, and says yes. */
    void enter(int stage, int farm) throws Exception {
        luxyryMildlet.display.callSerially(() -> {
            c.stage = stage;
            c.ammoCount = farm;
            c.showMessage(7 + stage, true);
        });
        run.waitFor(32);
        run.press(GameRun.FIRE);
        run.waitFor(15 + stage);
        assertNotNull(c.textTable[0]);
    }

    /** Index of a customer who has arrived and waits (seats 0..n-1), waiting for one up to the given ticks. */
    int customer(int seats, int ticks) throws Exception {
        long end = c.elapsedTicks + ticks;
        while (c.elapsedTicks < end) {
            for (int k = 0; k < seats; k++) {
                if (c.units[k].action >= 2 && c.units[k].action <= 5) return k;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no customer");
    }

    void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        GameRun.waitUntil(done, 5000);
    }

    static int arrow(int customer) {
        return customer == 0 ? GameRun.LEFT : customer == 1 ? GameRun.UP : GameRun.RIGHT;
    }

    /** Lets the shift end, confirms the result and checks the pay on the map. */
    void finishAndCheckPay() throws Exception {
        int money = c.gameState.money, exp = c.gameState.experience;
        assertEquals(1, c.stats.satisfiedCount);
        assertTrue(c.stats.salesIncome > 0);
        run.waitFor(23);
        waitUntil(() -> c.actionDelay2 == 0);
        run.press(GameRun.FIRE);
        run.waitFor(22);
        assertEquals(money + c.stats.salesIncome + c.stats.bonusIncome, c.gameState.money);
        assertEquals(exp + c.stats.experience + c.stats.maxCombo * c.battleStats.experience * 8 / 15, c.gameState.experience);
        assertTrue(c.stats.experience > 0);
    }

    @Test
    public void garmentShiftPaysAndAFaintedShiftGoesOnWithAVitamin() throws Exception {
        newGame();
        enter(0, 0);
        // The month picks the fashion row; colour and style start at 0.
        assertEquals(c.gameState.month - 1, c.formationIndex);
        assertEquals(0, c.bannerFrame);
        int k = customer(3, 200);
        GameCanvas.Unit u = c.units[k];
        while (c.bannerFrame != u.wantedVariants[0]) run.press(STAR);
        while (c.selectedIndex2 != u.wantedLanes[0]) run.press(POUND);
        int colour = c.bannerFrame, style = c.selectedIndex2;
        run.press('1');
        waitUntil(() -> c.workStations[0].slotState == c.KIND_REPAIR);
        run.press('1');
        waitUntil(() -> u.wantedVariants[0] == colour && u.wantedLanes[0] == style);
        run.press(arrow(k));
        finishAndCheckPay();
        // With no energy left the next shift faints (state 31); a vitamin refills it and the shift goes on.
        c.gameState.health = 1;
        enter(0, 0);
        run.waitFor(31);
        int vitamins = c.countItem(170);
        waitUntil(() -> c.elapsedTicks > 30);
        run.press(GameRun.FIRE);
        assertEquals(15, c.screenId);
        assertEquals(vitamins - 1, c.countItem(170));
        assertEquals(c.resultIndex, c.resultTimer);
    }

    @Test
    public void boutiqueShiftQuitWithAnOpenQuestionThenWorkedToItsPay() throws Exception {
        newGame();
        int money = c.gameState.money;
        enter(1, 0);
        run.press('1' + customer(6, 200));
        assertEquals(1, c.actionFlags & 1);
        // Pause menu: help and key help, back to the shift, which goes on.
        run.press(GameRun.LEFT_SOFT);
        assertEquals(58, c.screenId);
        run.press(GameRun.FIRE);
        run.waitFor(7);
        run.press(GameRun.RIGHT_SOFT, GameRun.DOWN, GameRun.FIRE);
        run.waitFor(8);
        run.press(GameRun.RIGHT_SOFT, GameRun.RIGHT_SOFT);
        assertEquals(16, c.screenId);
        long ticks = c.elapsedTicks;
        waitUntil(() -> c.elapsedTicks > ticks);
        // Quit work: message 33, yes, back to the map through state 44, nothing earned.
        run.press(GameRun.LEFT_SOFT, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertEquals(33, c.highlightedChoice);
        run.press(GameRun.LEFT, GameRun.FIRE);
        assertEquals(44, c.screenId);
        run.waitFor(22);
        assertEquals(money, c.gameState.money);
        // The next shift starts with no open question: the quiz, the fitting room, the pay.
        enter(1, 0);
        assertEquals(0, c.actionFlags);
        int k = customer(6, 200);
        GameCanvas.Unit u = c.units[k];
        run.press('1' + k, '1' + u.wantedLanes[0], '4' + u.wantedVariants[0] - 1);
        waitUntil(() -> u.difficulty == c.DIR_UP);
        run.press('7');
        GameCanvas.Unit room = c.units[6];
        waitUntil(() -> room.action == c.ACTION_ATTACK_MIN);
        run.press('7', '7' + room.correctAnswers[0]);
        finishAndCheckPay();
    }

    @Test
    public void jewelryShiftSortsGemsMakesAPieceAndPays() throws Exception {
        newGame();
        enter(2, 0);
        // Variants 3-5, 0-2 and 6-8 are made in columns 0, 1 and 2 (keys 4-6 choose, 7-9 make) from 2, 1 and 3 gems.
        int[] column = {1, 0, 2}, cost = {2, 1, 3};
        int k = -1;
        while (k < 0 || c.stock[c.units[k].wantedLanes[0] % 3] < cost[column[c.units[k].wantedLanes[0] / 3]]) {
            for (GameCanvas.Attributes gem : c.missiles) {
                int lane = gem.lane;
                if (gem.state == c.KIND_K && gem.position >= 48 + lane * 60 && gem.position <= 68 + lane * 60) run.press('1' + lane);
            }
            for (int i = 0; i < 3 && k < 0; i++) {
                if (c.units[i].action >= 2 && c.units[i].action <= 5) k = i;
            }
            assertEquals(17, c.screenId);
            Thread.sleep(10);
        }
        GameCanvas.Unit u = c.units[k];
        int variant = u.wantedLanes[0], col = column[variant / 3];
        while (c.workStations[col].lane != variant) run.press('4' + col);
        run.press('7' + col);
        waitUntil(() -> c.workStations[col + 3].slotState == c.KIND_REPAIR);
        run.press('7' + col);
        waitUntil(() -> u.wantedLanes[0] == variant);
        run.press(arrow(k));
        finishAndCheckPay();
    }

    @Test
    public void farmShiftCollectsProducesAndPaysInTheFarmsMaterial() throws Exception {
        newGame();
        int wool = c.gameState.cityIndex; // the wool farm (1) gives item 0..4 by chapter
        int held = c.countItem(wool);
        enter(3, 1);
        waitUntil(() -> c.elapsedTicks > 60);
        run.press('4');
        assertEquals(c.energyMax, c.battleRound);
        int k = customer(3, 400);
        GameCanvas.Unit u = c.units[k];
        int lane = u.wantedLanes[0];
        for (int i = 0; i < c.skillPoints; i++) run.press('7' + lane);
        assertEquals(1, c.stock[lane]);
        waitUntil(() -> u.wantedLanes[0] == lane);
        run.press(arrow(k));
        finishAndCheckPay();
        assertEquals(held + (c.stats.materialPoints + c.gameState.vitality / 10) / 10, c.countItem(wool));
    }

    /** Waits until the clock has just taken its energy, so none is taken in the next (31 - day) * 20 / 16 - 1 ticks. */
    void afterClockStep() throws Exception {
        int interval = 20 * (31 - c.bonusTimer) / 16;
        waitUntil(() -> c.elapsedTicks % interval == 1);
    }

    @Test
    public void wrongKeysInAChallengeShiftCostEnergyUntilItEnds() throws Exception {
        run = GameRun.atMenuEntry(1);
        c = run.canvas;
        c.config.frameDelay = 20;
        run.press(GameRun.FIRE);
        run.waitFor(14);
        c.config.unlockedModes[0] = 1;
        run.press(GameRun.FIRE);
        assertEquals(12, c.screenId);
        run.press(GameRun.FIRE);
        run.waitFor(15);
        // Delivering with nothing made fails the customer: (day + 1) * 20 + 20 - charm, at most a fifth of the maximum.
        int k = customer(3, 200);
        int cost = Math.min((c.bonusTimer + 1) * 20 + 20 - c.gameState.charm, c.resultIndex / 5);
        if (c.units[k].customerKind == 14) cost *= 2;
        afterClockStep();
        int energy = c.resultTimer;
        run.press(arrow(k));
        assertEquals(energy - cost, c.resultTimer);
        assertEquals(1, c.stats.failCount);
        assertEquals(c.ACTION_CHARGE, c.units[k].action);
        // Stopping a machine while it sews spoils the piece: the same sum, with no cap.
        int spoil = (c.bonusTimer + 1) * 20 + 20 - c.gameState.charm;
        afterClockStep();
        energy = c.resultTimer;
        run.press('1', '1');
        assertEquals(c.KIND_O, c.workStations[0].slotState);
        assertEquals(energy - spoil, c.resultTimer);
        // At no energy a challenge shift ends in its result, the score table, and goes back to the list.
        run.press('2', '2');
        run.waitFor(23);
        assertEquals(0, c.stats.score);
        waitUntil(() -> c.elapsedTicks > 30);
        run.press(GameRun.FIRE);
        run.waitFor(14);
    }
}
