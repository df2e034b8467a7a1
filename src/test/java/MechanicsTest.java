/*
 * Checks five tile and mover mechanics on early levels: a push block, a carrying platform, paired
 * teleports with an odd switch, a slide and a patrolling monster. Each test starts its level
 * through Phone.play. The shared @After step asserts that Nina is not in death direction 5 before
 * quitting, so any test that kills her fails there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class MechanicsTest {
    @After
    public void leave() throws Exception {
        assertNotEquals("Nina is alive", 5, FruitGame.player.direction);
        Phone.quit();
    }

    @Test
    public void aPushBlockMovesOneCellOnlyTheWayOfItsCategory() throws Exception {
        Level level = Phone.play(3);
        Walker block = level.movers[0];
        assertEquals(6, block.category);
        Phone.walk(Canvas.RIGHT, 2);
        // Pushing down from two cells right is refused, since this block only moves the way its
        // category allows, and it stays in column 3.
        assertFalse(Phone.step(Canvas.DOWN));
        assertEquals(3, block.column);
        Phone.walk(Canvas.LEFT, 1);
        Phone.walk(Canvas.DOWN, 1);
        Phone.walk(Canvas.RIGHT, 1);
        // The block keeps moving after the push, and moveState 0 marks it at rest.
        Phone.waitFor("the block stops", 2000, () -> block.moveState == 0);
        assertEquals(4, block.column);
        assertEquals(2, block.row);
        assertEquals(3, FruitGame.player.cellX);
        // Both layers are indexed by column plus row times mapWidth. The block's new cell in
        // tileLayer reads -1, and its old cell shows the ground tile again.
        assertEquals(-1, level.tileLayer[4 + 2 * Level.mapWidth]);
        assertEquals(level.groundLayer[3 + 2 * Level.mapWidth], level.tileLayer[3 + 2 * Level.mapWidth]);
    }

    @Test
    public void aPlatformCarriesNinaAcrossAHazard() throws Exception {
        Level level = Phone.play(4);
        Walker ferry = level.movers[0];
        Phone.walk(Canvas.RIGHT, 2);
        // The cell at (3, 1) has animation 2, the hazard, so she waits there for the platform to
        // carry her.
        assertEquals(2, Phone.anim(3, 1));
        // Nina rides until the platform stops in column 5, where she is expected to be too.
        Phone.waitFor("the far side", 8000, () -> ferry.column == 5 && ferry.moveState == 0);
        assertEquals(5, FruitGame.player.cellX);
        Phone.walk(Canvas.RIGHT, 1);
        assertEquals(6, FruitGame.player.cellX);
    }

    @Test
    public void aTeleportMovesNinaToItsPairAndAnOddSwitchClearsBothTiles() throws Exception {
        Phone.play(5);
        Phone.walk(Canvas.RIGHT, 2);
        TileWalker nina = FruitGame.player;
        Phone.waitFor("the teleport to its pair", 3000, () -> !nina.expanding && nina.cellX == 5 && nina.cellY == 1);
        Phone.walk(Canvas.DOWN, 2);
        Phone.walk(Canvas.RIGHT, 1);
        // Passing the odd switch sets both paired tiles to animation 0 with frames 6 and 4. The
        // cleared cell at (5, 4) then lets her step down to row 4.
        assertEquals(0, Phone.anim(6, 3));
        assertEquals(0, Phone.anim(5, 4));
        assertEquals(6, Phone.frame(6, 3));
        assertEquals(4, Phone.frame(5, 4));
        Phone.walk(Canvas.LEFT, 1);
        Phone.walk(Canvas.DOWN, 1);
        assertEquals(4, nina.cellY);
    }

    @Test
    public void aSlideCarriesNinaOnTurnsHerAtAWallAndStopsOffIt() throws Exception {
        Phone.play(6);
        Phone.walk(Canvas.DOWN, 4);
        Phone.walk(Canvas.RIGHT, 5);
        TileWalker nina = FruitGame.player;
        Phone.waitFor("the wall end of the slide", 3000, () -> nina.cellX == 7);
        Phone.waitFor("the slide back", 3000, () -> nina.cellX == 5 && nina.dirMoving == 0);
        // The pause checks that she stays put once off the slide rather than being carried on.
        Thread.sleep(300);
        assertEquals(5, nina.cellX);
        assertEquals(1, nina.dirFacing);
    }

    @Test
    public void aKindTwoMonsterPatrolsAndTurns() throws Exception {
        Phone.play(1);
        Monster dog = FruitGame.monsters[0];
        assertEquals(2, dog.kind);
        // The dog reaches column 6 and then walks back to column 3, so it turns at the end of its
        // lane.
        Phone.waitFor("the end of its lane", 5000, () -> dog.tileX == 6);
        Phone.waitFor("the way back", 8000, () -> dog.tileX == 3);
    }
}
