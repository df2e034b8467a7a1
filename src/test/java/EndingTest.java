/*
 * Plays the last level to its end and checks what the win leads to. The ending scene comes first
 * and the score becomes the top entry of the high-score table. Fire then moves on to the credits,
 * and a second fire returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningTheFiftiethLevelPlaysTheEndingThenTheCreditsThenTheMenu() throws Exception {
        Phone.toLevelSelect();
        // Every level is opened so that index 49 can be chosen from the select screen.
        FruitGame.unlockedLevels = 50;
        Phone.play(49);
        Phone.walk(Canvas.RIGHT, 2);
        Phone.walk(Canvas.DOWN, 3);
        Phone.walk(Canvas.UP, 3);
        Phone.walk(Canvas.RIGHT, 1);

        FruitGame game = Phone.game;
        Phone.waitState(Phone.RESULT, 10000);
        assertTrue(game.endScene);
        // After the last level, the current level is expected to wrap back to 0.
        assertEquals(0, FruitGame.currentLevel);
        assertEquals(FruitGame.score, GameData.highScores[0]);
        int walkTo = FruitGame.centerX - 14;
        // The shift by 16 takes the integer part of fallY, which is compared with 14 pixels left
        // of the screen centre.
        Phone.waitFor("Nina walks in", 15000, () -> game.fallY >> 16 == walkTo);
        Phone.waitFor("fireworks", 5000, () -> game.particlePhase[0] > 0 || game.particlePhase[4] > 0);
        int bob = game.screenPosY;
        Phone.waitFor("the monsters bounce", 2000, () -> game.screenPosY != bob);

        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.CREDITS, 5000);
        // The credits advance by themselves, and reading textIndex first lets the wait check for
        // exactly the next line.
        int line = game.textIndex;
        Phone.waitFor("the next credit line", 3000, () -> game.textIndex == line + 1);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitState(Phone.MENU, 5000);
    }
}
