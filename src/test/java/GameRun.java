import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts luxyryMildlet in MicroEmulator, in this JVM with no display, and drives its canvas with key codes. */
class GameRun {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final GameCanvas canvas;

    /** The first run in a JVM starts the MIDlet; each later one restarts the game on a new canvas, as the MIDlet does. */
    GameRun() throws Exception {
        if (luxyryMildlet.app == null) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "luxyryMildlet"}));
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 200 && (luxyryMildlet.app == null || luxyryMildlet.app.canvas == null); i++) Thread.sleep(50);
        } else {
            luxyryMildlet.app.canvas = new GameCanvas(luxyryMildlet.app);
            luxyryMildlet.display.setCurrent(luxyryMildlet.app.canvas);
        }
        canvas = luxyryMildlet.app.canvas;
        // The host is ready once it has painted the canvas.
        for (int i = 0; i < 200 && canvas.g == null; i++) Thread.sleep(50);
    }

    /** Boots with the sound off and stops on the title, state 3. */
    static GameRun atTitle() throws Exception {
        GameRun run = new GameRun();
        run.waitFor(1);
        run.press(RIGHT_SOFT);
        run.waitFor(3);
        return run;
    }

    /** From the title into the main menu, state 4, with the cursor on entry `entry`. */
    static GameRun atMenuEntry(int entry) throws Exception {
        GameRun run = atTitle();
        run.press(FIRE);
        for (int i = 0; i < entry; i++) run.press(DOWN);
        return run;
    }

    void press(int... codes) throws Exception {
        for (int code : codes) {
            // Keys go through the host's event thread, between paints, as a real key press does.
            luxyryMildlet.display.callSerially(() -> {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            });
            Thread.sleep(120);
        }
    }

    /** Holds an arrow key down on the map until the hero, having moved, stands still for 600 ms or the map changes. */
    void walk(int code) throws Exception {
        luxyryMildlet.display.callSerially(() -> canvas.keyPressed(code));
        int map = canvas.gameState.mapId, x = canvas.gameState.posX, y = canvas.gameState.posY;
        boolean moved = false;
        for (int still = 0, i = 0; still < 12 && i < 400 && canvas.gameState.mapId == map; i++) {
            Thread.sleep(50);
            boolean same = canvas.gameState.posX == x && canvas.gameState.posY == y;
            moved |= !same;
            still = same && moved ? still + 1 : 0;
            x = canvas.gameState.posX;
            y = canvas.gameState.posY;
        }
        luxyryMildlet.display.callSerially(() -> canvas.keyReleased(code));
        Thread.sleep(120);
    }

    /** Waits up to ten seconds for the canvas to reach state `state`. */
    void waitFor(int state) throws Exception {
        for (int i = 0; i < 200 && canvas.screenId != state; i++) Thread.sleep(50);
        if (canvas.screenId != state) throw new AssertionError("state " + canvas.screenId + ", expected " + state);
    }

    /** Waits up to `millis` for `condition`, then asserts it. */
    static void waitUntil(BooleanSupplier condition, int millis) throws Exception {
        for (int waited = 0; waited < millis && !condition.getAsBoolean(); waited += 5) Thread.sleep(5);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in " + millis + " ms");
    }

    boolean midletRunning() {
        return MIDletBridge.getMIDletContext(luxyryMildlet.app) != null;
    }
}
