/*
 * Boots, starts a new game on field 5, and checks walking, the minimap and the in-game menu
 * through taps and held keys. The hero's tile is read from PlayerInfo. The tests share one game
 * and each must end on the field (state 5), which the @After asserts. The first test walks back to
 * row 43, because the others start from where it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3, jobs 2, 5 and 6: walking, the minimap and the in-game menu. Each test ends on the field. */
public class WalkIT {

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToTitle();
        Phone.newGame();
    }

    @After
    public void backOnTheField() throws Exception {
        assertEquals(5, Phone.state());
        Phone.assertNoErrors();
    }

    @Test
    public void heldKeyWalksTileByTileAndWallsStopTheHero() throws Exception {
        // Baseline for checking that the camera follows the hero, one row per tile.
        int cameraY = Phone.num("PlayerInfo.cameraY");
        Phone.press(Phone.UP);
        Phone.await("two tiles", () -> Phone.y() <= 41);
        Phone.release(Phone.UP);
        Phone.await("the walker to rest", () -> !Phone.bool("screen.game.turnPending"));
        int y = Phone.y();
        // A step already under way finishes after the release, so the hero stops on row 41 or 40.
        assertTrue(y == 41 || y == 40);
        assertEquals(34, Phone.x());
        // The camera follows the hero.
        assertEquals(cameraY - (43 - y), Phone.num("PlayerInfo.cameraY"));
        // After a pause, the row must not have changed: releasing the key stopped the walk.
        Thread.sleep(200);
        assertEquals(y, Phone.y());

        // Back to the start row, so the right-hand walk and later tests begin from row 43.
        Phone.steps(Phone.DOWN, 43 - y);
        // Four tiles right is column 38, a closed exit (82): the hero stays on field 5. Column 39
        // is the wall.
        Phone.steps(Phone.RIGHT, 5);
        assertEquals(38, Phone.x());
        assertEquals(43, Phone.y());
        assertEquals(5, Phone.num("PlayerInfo.nowField"));
        // heading is checked as 3 after the taps to the right, the blocked one included.
        assertEquals(3, Phone.num("screen.game.heading"));
    }

    @Test
    public void starOpensTheMinimapAndFireClosesIt() throws Exception {
        // STAR opens state 10, and UP there does not leave it. FIRE closes it, and two STAR taps
        // open it and close it again.
        Phone.tap(Phone.STAR);
        assertEquals(10, Phone.state());
        Phone.tap(Phone.UP);
        assertEquals(10, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals(5, Phone.state());
        Phone.tap(Phone.STAR);
        Phone.tap(Phone.STAR);
        assertEquals(5, Phone.state());
    }

    @Test
    public void inGameMenuOpensHelpAndAboutOverTheMapAndCloses() throws Exception {
        Phone.tap(Phone.SOFT_LEFT);
        // SOFT_LEFT opens the menu, state 19, with the cursor on item 1.
        assertEquals(19, Phone.state());
        assertEquals(1, Phone.num("screen.game.battlePhase"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("screen.game.battleSubPhase"));
        Phone.tap(Phone.DOWN);
        // The left soft key chooses on this screen, as fire does.
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(39, Phone.state());
        // returnState 19 makes closing the about view go back to the menu rather than to the
        // field.
        assertEquals(19, Phone.num("screen.game.returnState"));
        // Ten FIRE taps pass the ten pages of about, and the last tap leaves it.
        for (int page = 0; page < 10; page++) {
            Phone.tap(Phone.FIRE);
        }
        assertEquals(19, Phone.state());
        assertEquals(1, Phone.num("screen.game.battleSubPhase"));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(131, Phone.state());
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(19, Phone.state());
        assertEquals(0, Phone.num("screen.game.battleSubPhase"));
        // A second SOFT_RIGHT closes the menu. The field resumes with the cursor reset to 0 and no
        // step pending.
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.state());
        assertEquals(0, Phone.num("screen.game.battlePhase"));
        assertFalse(Phone.bool("screen.game.turnPending"));
    }
}
