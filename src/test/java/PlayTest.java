/*
 * Plays whole levels by key presses. It wins level 1 and checks the score, the unlock and the
 * saved time. It scrolls the camera while paused and returns it on resume, and it uses the
 * fire-key quit dialog. A false result from Phone.step shows that a move was blocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    @Test
    public void winTheFirstLevelUnlocksTheNextAndSavesTheTime() throws Exception {
        Phone.toLevelSelect();
        FruitGame.unlockedLevels = 1;
        Level level = Phone.play(0);
        // Level 1 holds two fruit: one two cells right of the start and the other three cells down
        // from there.
        assertEquals(2, level.remaining);
        assertFalse("walls stop her", Phone.step(Canvas.UP));
        Phone.walk(Canvas.RIGHT, 2);
        assertEquals(1, level.remaining);
        // itemKind[0] becomes -1 once the collected fruit has been carried to the counter.
        Phone.waitFor("the fruit reaches the counter", 2000, () -> level.itemKind[0] == -1);
        // With fruit still left the door stays shut, so the step right is refused.
        assertFalse("the door is shut", Phone.step(Canvas.RIGHT));
        Phone.walk(Canvas.DOWN, 3);
        assertEquals(0, level.remaining);
        Phone.walk(Canvas.UP, 3);
        TileWalker nina = FruitGame.player;
        Phone.walk(Canvas.RIGHT, 1);
        Phone.waitFor("the win", 1000, () -> nina.won);

        Phone.waitState(Phone.RESULT, 10000);
        assertEquals(1, FruitGame.phase);
        int seconds = FruitGame.levelTime;
        assertTrue(seconds > 0 && seconds <= 60);
        // The win score is five times the price of fruit 0, plus 61 minus the seconds taken, so 20
        // seconds adds 41.
        assertEquals(FruitGame.getFruitPrice(0) * 5 + 61 - seconds, FruitGame.score);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.SELECT, 5000);
        assertEquals(1, FruitGame.currentLevel);
        assertEquals(2, FruitGame.unlockedLevels);
        // Reloading from storage proves the time and the unlock were saved, not just held in
        // memory.
        assertTrue(GameData.loadGame());
        assertEquals(seconds, GameData.levelTimes[0]);
        assertEquals(2, FruitGame.unlockedLevels);
    }

    @Test
    public void pauseScrollsTheCameraOverTheMapAndResumeReturnsToNina() throws Exception {
        Level level = Phone.play(7);
        int homeX = Level.cameraX;
        int homeY = Level.cameraY;
        Phone.press(Phone.POUND);
        assertTrue(FruitGame.paused);
        // Each hold keeps the key down for 1.5 seconds, enough for the camera to reach its limit
        // on that axis while Nina stays in column 1.
        hold(Canvas.RIGHT);
        hold(Canvas.DOWN);
        assertEquals(level.cameraMinX, Level.cameraX);
        assertEquals(level.cameraMinY, Level.cameraY);
        assertEquals(1, FruitGame.player.cellX);
        Phone.press(Phone.POUND);
        assertFalse(FruitGame.paused);
        // On resume the camera moves back to where it was before the pause.
        Phone.waitFor("the camera is back on Nina", 3000, () -> Level.cameraX == homeX && Level.cameraY == homeY);
        Phone.quit();
    }

    @Test
    public void fireAsksToQuitNoResumesYesLeaves() throws Exception {
        Phone.play(0);
        FruitGame game = Phone.game;
        Phone.press(Phone.key(Canvas.FIRE));
        assertTrue(game.quitOpen);
        // The right soft key answers no, closing the dialog so Nina can move again. The next fire
        // reopens the dialog and the one after it confirms leaving.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(game.quitOpen);
        assertTrue(Phone.step(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.SELECT, 5000);
    }

    /**
     * Unlike Phone.press, the key is held for 1.5 seconds so that many updates in a row see it
     * down.
     */
    private static void hold(int action) throws Exception {
        Phone.game.keyPressed(Phone.key(action));
        Thread.sleep(1500);
        Phone.game.keyReleased(Phone.key(action));
    }
}
