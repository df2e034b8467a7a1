import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in headless MicroEmulator, once per test JVM, and drives it
 * with key events the way a player would.
 */
final class Phone {
    /**
     * Values of FruitGame's private byte field state; state() gives 0 during a transition.
     */
    static final int MENU = 1, GAME = 2, RESULT = 3, LOGO = 4, SELECT = 5, CREDITS = 7;
    /**
     * Raw key codes: the soft keys as the emulator sends them, and 35 is '#'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;
    static FruitGame game;

    interface Check {
        boolean ok() throws Exception;
    }

    static FruitGame start() throws Exception {
        // The emulator boots once per JVM; later calls reuse the same canvas, so tests share game
        // state.
        if (game == null) {
            // Record stores live in memory, so saves last only as long as the JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "FruitFactory"});
            waitFor("the canvas is shown", 10000, () -> FruitFactory.gameCanvas != null && FruitFactory.gameCanvas.isShown());
            game = FruitFactory.gameCanvas;
        }
        return game;
    }

    static int key(int gameAction) {
        // Codes come from the canvas so they match the emulated device's key mapping.
        return game.getKeyCode(gameAction);
    }

    /** The screen on, or 0 while one is being entered. */
    static int state() throws Exception {
        return game.loading || field("transitionStep") != 0 ? 0 : field("state");
    }

    private static byte field(String name) throws Exception {
        // getByte needs the field to stay a byte.
        Field f = FruitGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getByte(game);
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            // Polls every 10 ms; the check always runs once, even with ms at 0.
            Thread.sleep(10);
        }
    }

    static void waitState(int state, long ms) throws Exception {
        waitFor("state " + state, ms, () -> state() == state);
    }

    /** Presses and releases a key; the update that took it is over on return. */
    static void press(int keyCode) throws Exception {
        synchronized (game) { // between two updates, so the next one sees the key
            game.keyPressed(keyCode);
        }
        // The key stays down 120 ms so updates see it held, not just tapped.
        Thread.sleep(120);
        game.keyReleased(keyCode);
        synchronized (game) {
            // entering waits for an update still at work on the key
        }
    }

    /** From the start or the menu, to the level select. */
    static void toLevelSelect() throws Exception {
        start();
        waitFor("the menu", 10000, () -> state() == MENU || state() == SELECT);
        if (state() == MENU) {
            // A key press clears the title first; the index is then reset in case that press moved
            // it.
            if (game.titleShown) {
                press(key(Canvas.LEFT));
            }
            game.menuIndex = 0;
            press(key(Canvas.FIRE));
        }
        waitState(SELECT, 5000);
    }

    /** Starts level index (0-based) from the level select, as fire does there. */
    static Level play(int index) throws Exception {
        toLevelSelect();
        // Set directly, so levels beyond unlockedLevels can be started.
        FruitGame.currentLevel = index;
        press(key(Canvas.FIRE));
        waitFor("level " + index + " is on", 5000, () -> state() == GAME);
        return FruitGame.level;
    }

    /** Leaves the level on: fire asks, the left soft key says yes. */
    static void quit() throws Exception {
        press(key(Canvas.FIRE));
        press(SOFT_LEFT);
        waitState(SELECT, 5000);
    }

    /** Holds a direction until Nina starts one step; returns false when nothing let her go. */
    static boolean step(int gameAction) throws Exception {
        int code = key(gameAction);
        // Not through press: the key stays down until Nina starts moving, for up to 400 ms.
        game.keyPressed(code);
        long end = System.currentTimeMillis() + 400;
        while (FruitGame.player.dirMoving == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        boolean moved = FruitGame.player.dirMoving != 0;
        game.keyReleased(code);
        // Accepts a null player so a step that ends the level doesn't stall the wait.
        waitFor("the step ends", 3000, () -> FruitGame.player == null || FruitGame.player.dirMoving == 0);
        return moved;
    }

    static void walk(int gameAction, int cells) throws Exception {
        for (int i = 0; i < cells; i++) {
            if (!step(gameAction)) {
                throw new AssertionError("Nina could not step " + gameAction);
            }
        }
    }

    static int anim(int col, int row) {
        // Layers are row-major, indexed col + row * mapWidth.
        return FruitGame.level.animLayer[col + row * Level.mapWidth];
    }

    static int frame(int col, int row) {
        return FruitGame.level.frameLayer[col + row * Level.mapWidth];
    }
}
