/*
 * Checks GameData's save and load against MicroEmulator's in-memory record store. With no save,
 * loadGame returns false and resets progress to its defaults. Saved levels, times, high scores and
 * the sound flag come back after the fields are overwritten.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @Test
    public void savedProgressComesBackAndNoSaveGivesDefaults() {
        // With the save deleted, loadGame returns false and restores level 0, 8 unlocked levels
        // and sound on.
        GameData.deleteSave();
        FruitGame.currentLevel = 9;
        FruitGame.soundOn = false;
        assertFalse(GameData.loadGame());
        assertEquals(0, FruitGame.currentLevel);
        assertEquals(8, FruitGame.unlockedLevels);
        assertTrue(FruitGame.soundOn);

        FruitGame.currentLevel = 12;
        FruitGame.unlockedLevels = 20;
        GameData.levelTimes[3] = 42;
        GameData.levelTimes[49] = 61;
        GameData.highScores[0] = 900;
        GameData.highScores[1] = 500;
        // 70000 is above 65535, so it shows scores survive the round trip beyond two bytes.
        GameData.highScores[2] = 70000;
        FruitGame.soundOn = false;
        assertTrue(GameData.saveGame());

        // Every saved field is overwritten first, so the values can only come back through
        // loadGame.
        FruitGame.currentLevel = 0;
        FruitGame.unlockedLevels = 0;
        GameData.levelTimes[3] = 0;
        GameData.levelTimes[49] = 0;
        GameData.highScores = new int[3];
        FruitGame.soundOn = true;
        assertTrue(GameData.loadGame());
        assertEquals(12, FruitGame.currentLevel);
        assertEquals(20, FruitGame.unlockedLevels);
        assertEquals(42, GameData.levelTimes[3]);
        assertEquals(61, GameData.levelTimes[49]);
        assertArrayEquals(new int[] {900, 500, 70000}, GameData.highScores);
        assertFalse(FruitGame.soundOn);
    }
}
