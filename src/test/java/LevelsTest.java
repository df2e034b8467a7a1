/*
 * Loads each of the 50 levels and checks that it has fruit, and that its start and door cells have
 * animation 0 and differ. Nina must begin in the start column, and each level is quit back to the
 * select screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void everyLevelLoadsWithAStartADoorAndFruit() throws Exception {
        for (int index = 0; index < 50; index++) {
            Level level = Phone.play(index);
            String at = "level " + (index + 1);
            assertTrue(at, level.remaining > 0);
            assertEquals(at, 0, Phone.anim(level.startColumn, level.startRow));
            assertEquals(at, 0, Phone.anim(level.doorCol, level.doorRow));
            assertTrue(at, level.startColumn != level.doorCol || level.startRow != level.doorRow);
            assertEquals(at, level.startColumn, FruitGame.player.cellX);
            Phone.quit();
        }
    }
}
