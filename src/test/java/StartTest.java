/*
 * Follows start-up from a fresh MIDlet: three logo screens, told apart by bgOffsetX 0 to 2, then
 * the menu with the title shown. The title's bounce is tracked through Level.bobEven and
 * Level.bobbing until it gives way to the menu after at least 3.5 seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void threeLogosThenTheBouncingTitleThenTheMenu() throws Exception {
        // Phone.start launches the MIDlet once per JVM, so the logos are only seen if this test is
        // the one that starts it.
        FruitGame game = Phone.start();
        for (int logo = 0; logo < 3; logo++) {
            final int shown = logo;
            Phone.waitFor("logo " + logo, 3000, () -> Phone.state() == Phone.LOGO && FruitGame.bgOffsetX == shown);
        }
        Phone.waitState(Phone.MENU, 3000);
        long titleAt = System.currentTimeMillis();
        assertTrue(game.titleShown);
        Phone.waitFor("the logo bounces down", 2000, () -> Level.bobEven > -40);
        Phone.waitFor("the bounce settles", 4000, () -> !Level.bobbing && Level.bobEven == 0);
        Phone.waitFor("the menu", 5000, () -> !game.titleShown);
        assertTrue(System.currentTimeMillis() - titleAt >= 3500);
    }
}
