/*
 * Checks that the menu's exit entry stops the MIDlet. The right soft key opens the menu from the
 * level select, and inside the menu it jumps to exit, which fire then chooses.
 */
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Phone.toLevelSelect();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(Phone.MENU, 5000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertSame(FruitFactory.class, midlet.getClass());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.key(Canvas.FIRE));
        // The MIDlet counts as ended once the bridge no longer reports the same instance.
        Phone.waitFor("the MIDlet ends", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
