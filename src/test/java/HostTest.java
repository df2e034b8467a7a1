/*
 * Drives the MIDlet through the calls a phone host makes: pauseApp while another screen holds the
 * display, then startApp. FruitGame.totalTimeMs serves as the clock that must stop and then
 * restart. A level is then forced into an exception to reach the error screen, where a key ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostTest {
    @Test
    public void pauseAndResumeTheGameThenAnErrorScreenAndAKeyEndTheMidlet() throws Exception {
        Phone.toLevelSelect();
        FruitFactory midlet = (FruitFactory) MIDletBridge.getCurrentMIDlet();
        // An interruption as a phone makes one: another screen takes the display, then pauseApp.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        midlet.pauseApp();
        // The first sleep lets an update already under way finish before the clock is read, and
        // the second gives a span in which the clock must not move.
        Thread.sleep(200);
        long stoppedAt = FruitGame.totalTimeMs;
        Thread.sleep(300);
        assertEquals(stoppedAt, FruitGame.totalTimeMs);
        midlet.startApp();
        Phone.waitFor("the game runs again", 2000, () -> FruitGame.totalTimeMs > stoppedAt);
        assertTrue(Phone.game.isShown());
        assertFalse(FruitGame.hidden);
        Phone.press(Phone.key(Canvas.RIGHT));
        // With the game shown again, right on the level select moves from level 0 to 1, which
        // shows that input is handled.
        assertEquals(1, FruitGame.currentLevel);

        Level level = Phone.play(0);
        // Clearing animLayer makes the running level throw a NullPointerException, whose text the
        // error screen is expected to carry.
        level.animLayer = null;
        Phone.waitFor("the error screen", 2000, () -> FruitGame.failed);
        assertTrue(FruitGame.errorText.startsWith("java.lang.NullPointerException"));
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        Phone.game.keyPressed(Phone.key(Canvas.FIRE));
        Phone.waitFor("the MIDlet ends", 3000, () -> MIDletBridge.getCurrentMIDlet() != running);
    }
}
