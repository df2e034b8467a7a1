/*
 * Exercises the main menu and the level select by key presses. It covers wrap-around of the six
 * menu entries, the sound toggle and its saved value, help text scrolling and stepping through
 * unlocked levels. Before each test the right soft key opens the menu from the level select and
 * menuIndex is reset to 0, so each test starts on the first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    FruitGame game;

    @Before
    public void toMenu() throws Exception {
        Phone.toLevelSelect();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(Phone.MENU, 5000);
        game = Phone.game;
        game.menuIndex = 0;
    }

    @Test
    public void entriesWrapBothWaysAndSoftRightJumpsToExit() throws Exception {
        // Left from entry 0 wraps to 5 and right from 5 wraps back to 0, so there are six entries.
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(5, game.menuIndex);
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, game.menuIndex);
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.key(Canvas.RIGHT));
            assertEquals(i, game.menuIndex);
        }
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, game.menuIndex);
        // The right soft key moves the cursor straight to entry 5 and leaves the screen on the
        // menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, game.menuIndex);
        assertEquals(Phone.MENU, Phone.state());
    }

    @Test
    public void soundTogglesTheMusicAndIsSaved() throws Exception {
        game.menuIndex = 2;
        assertTrue(FruitGame.soundOn);
        Phone.press(Phone.key(Canvas.FIRE));
        assertFalse(FruitGame.soundOn);
        assertNull(FruitGame.midiData);
        // Reloading the save confirms the toggle was written out, not only changed in memory.
        GameData.loadGame();
        assertFalse(FruitGame.soundOn);
        // In the menu the left soft key also toggles sound, turning it back on and loading the
        // music data again.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(FruitGame.soundOn);
        assertNotNull(FruitGame.midiData);
        GameData.loadGame();
        assertTrue(FruitGame.soundOn);
    }

    @Test
    public void helpScrollsWithinItsTextAndFireClosesIt() throws Exception {
        game.menuIndex = 3;
        Phone.press(Phone.key(Canvas.FIRE));
        assertTrue(game.textOpen);
        assertTrue(game.textHeight > FruitGame.screenHeight);
        assertEquals(0, game.textScrollY);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(0, game.textScrollY);
        // Ten presses reach the bottom, where scrolling stops at screenHeight minus textHeight, a
        // negative offset.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.key(Canvas.DOWN));
        }
        assertEquals(FruitGame.screenHeight - game.textHeight, game.textScrollY);
        Phone.press(Phone.key(Canvas.UP));
        assertTrue(game.textScrollY > FruitGame.screenHeight - game.textHeight);
        Phone.press(Phone.key(Canvas.FIRE));
        assertFalse(game.textOpen);
        assertEquals(3, game.menuIndex);
    }

    @Test
    public void levelSelectStepsWithinTheUnlockedLevels() throws Exception {
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.SELECT, 5000);
        // With 8 levels unlocked (0 to 7), left and right step by one and wrap, while up adds five
        // and down subtracts five, each held within 0 to 7. So the keys trace 0→1, 1→0, 0→7, 7→7,
        // 7→2, 2→0, 0→5, 5→7 and 7→0.
        FruitGame.unlockedLevels = 8;
        FruitGame.currentLevel = 0;
        int[] keys = {Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.UP, Canvas.UP, Canvas.RIGHT};
        int[] counts = {1, 0, 7, 7, 2, 0, 5, 7, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(Phone.key(keys[i]));
            assertEquals("after key " + i, counts[i], FruitGame.currentLevel);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(Phone.MENU, 5000);
    }
}
