/*
 * Covers five ways Nina dies: a chasing monster, a hazard, a crumbled tile, an opened timer tile
 * and an even switch tile. Each case walks her into the danger on a known level and hands off to
 * diesWith. diesWith waits for direction 5, checks the death sequence number and follows the
 * result screen back to the select screen. The monster case also checks where the score lands in
 * the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoseTest {
    /** Nina dies with the given sequence; the result screen follows, then fire leads back. */
    private static void diesWith(int sequence) throws Exception {
        TileWalker nina = FruitGame.player;
        Phone.waitFor("Nina's death", 10000, () -> nina.direction == 5);
        assertFalse(nina.won);
        assertEquals(sequence, nina.sequenceType);
        Phone.waitState(Phone.RESULT, 15000);
        // Phase 2 marks a loss on the result screen, while PlayTest expects 1 after a win.
        assertEquals(2, FruitGame.phase);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.SELECT, 5000);
    }

    @Test
    public void aMonsterChasesWithinThreeCellsAndItsTouchKillsAndTheScoreEntersTheTable() throws Exception {
        Phone.toLevelSelect();
        // Seeded with a non-zero value so the last assertion shows it is 0 after this run.
        GameData.levelTimes[0] = 10;
        // A table of 500, 40 and 0 places the new score between the first two entries, so 40 is
        // pushed to third and 0 drops out.
        GameData.highScores = new int[] {500, 40, 0};
        Level level = Phone.play(2);
        Monster demon = FruitGame.monsters[0];
        assertEquals(1, demon.kind);
        Phone.waitFor("Nina, higher up, drawn first", 1000, () -> level.drawOrder[0] == -1);
        // Six cells right, the monster still sits unalerted at (7, 5), and one step down brings
        // her within range and starts the chase.
        Phone.walk(Canvas.RIGHT, 6);
        assertFalse(demon.alerted);
        assertEquals(7, demon.tileX);
        assertEquals(5, demon.tileY);
        Phone.walk(Canvas.DOWN, 1);
        Phone.waitFor("the chase", 1000, () -> demon.alerted && demon.direction == 3);
        TileWalker nina = FruitGame.player;
        Phone.waitFor("Nina drawn last once she dies", 8000, () -> nina.direction == 5 && level.drawOrder[1] == -1);
        diesWith(0);
        // On this death the expected score is five times the price of fruit 0 plus 51, whereas a
        // win in PlayTest adds 61 minus the seconds.
        int score = FruitGame.getFruitPrice(0) * 5 + 51;
        assertTrue(Phone.game.newHighScore);
        assertEquals(score, FruitGame.score);
        assertEquals(500, GameData.highScores[0]);
        assertEquals(score, GameData.highScores[1]);
        assertEquals(40, GameData.highScores[2]);
        assertEquals(0, GameData.levelTimes[0]);
    }

    @Test
    public void aHazardKills() throws Exception {
        Phone.play(6);
        Phone.walk(Canvas.DOWN, 4);
        Phone.walk(Canvas.DOWN, 1);
        assertEquals(6, Phone.anim(1, 6));
        // The hazard death sequence depends on Level.variant, offset by 1.
        diesWith(1 + Level.variant);
        assertFalse(Phone.game.newHighScore);
    }

    @Test
    public void aCrumbledTileKills() throws Exception {
        Phone.play(6);
        Phone.walk(Canvas.RIGHT, 3);
        // The cell she walked over at (3, 1) now has animation 9 and frame 8, the crumbled tile,
        // so stepping back onto it from (4, 1) kills her.
        assertEquals(9, Phone.anim(3, 1));
        assertEquals(8, Phone.frame(3, 1));
        assertEquals(3, Phone.anim(4, 1));
        Phone.walk(Canvas.LEFT, 1);
        diesWith(4);
    }

    @Test
    public void anOpenTimerTileKills() throws Exception {
        Level level = Phone.play(6);
        Phone.walk(Canvas.DOWN, 4);
        Phone.walk(Canvas.RIGHT, 4);
        Phone.walk(Canvas.DOWN, 1);
        assertEquals(4, Phone.anim(5, 6));
        TileWalker nina = FruitGame.player;
        // She stands on the timer tile at (5, 6) and dies once it opens, by which time flashOn is
        // expected to be set.
        Phone.waitFor("the timer tile opens", 5000, () -> nina.direction == 5);
        assertTrue(level.flashOn);
        diesWith(4);
    }

    @Test
    public void anEvenSwitchTileKills() throws Exception {
        Phone.play(5);
        Phone.walk(Canvas.RIGHT, 2);
        // The walk right ends on a teleport that moves her to column 5, and waiting for expanding
        // to clear makes sure the move is done.
        Phone.waitFor("the teleport", 3000, () -> !FruitGame.player.expanding && FruitGame.player.cellX == 5);
        Phone.walk(Canvas.DOWN, 3);
        assertEquals(100, Phone.anim(5, 4));
        diesWith(5);
    }
}
