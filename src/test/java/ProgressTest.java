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
        GameData.deleteSave();
        FruitGame.tickCount = 9;
        FruitGame.soundOn = false;
        assertFalse(GameData.loadGame());
        assertEquals(0, FruitGame.tickCount);
        assertEquals(8, FruitGame.tickLimit);
        assertTrue(FruitGame.soundOn);

        FruitGame.tickCount = 12;
        FruitGame.tickLimit = 20;
        GameData.savedBytes[3] = 42;
        GameData.savedBytes[49] = 61;
        GameData.savedInts[0] = 900;
        GameData.savedInts[1] = 500;
        GameData.savedInts[2] = 70000;
        FruitGame.soundOn = false;
        assertTrue(GameData.saveGame());

        FruitGame.tickCount = 0;
        FruitGame.tickLimit = 0;
        GameData.savedBytes[3] = 0;
        GameData.savedBytes[49] = 0;
        GameData.savedInts = new int[3];
        FruitGame.soundOn = true;
        assertTrue(GameData.loadGame());
        assertEquals(12, FruitGame.tickCount);
        assertEquals(20, FruitGame.tickLimit);
        assertEquals(42, GameData.savedBytes[3]);
        assertEquals(61, GameData.savedBytes[49]);
        assertArrayEquals(new int[] {900, 500, 70000}, GameData.savedInts);
        assertFalse(FruitGame.soundOn);
    }
}
