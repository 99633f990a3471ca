/*
 * Boots to the title menu once, then drives the menu with taps. The cursor is read from
 * battlePhase, the page number from battleSubPhase and the screen from currentState. Every test
 * shares one game, and JUnit fixes no order, so each test must finish on the title (state 3). The
 * @After check waits for that and fails on any printed exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 2, jobs 3 to 6 and 8: the title menu and what it opens. Each test ends on the title. */
public class TitleIT {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
    }

    @After
    public void backOnTheTitle() throws Exception {
        // Waits rather than asserts, because the last tap may still be changing the state.
        Phone.await("the title", () -> Phone.state() == 3);
        Phone.assertNoErrors();
    }

    /** Moves the title cursor to an item with the down key. */
    static void select(int item) throws Exception {
        // Only DOWN is tapped, relying on the wrap that the next test checks. With items 0 to 4,
        // any start reaches the target within four taps.
        while (Phone.num("screen.game.battlePhase") != item) {
            Phone.tap(Phone.DOWN);
        }
    }

    @Test
    public void upAndDownMoveTheCursorAndWrap() throws Exception {
        select(0);
        // UP from the first item wraps to the last one, 4.
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.num("screen.game.battlePhase"));
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("screen.game.battlePhase"));
        // RIGHT moves the cursor as DOWN does, and LEFT as UP does: 0 goes to 1 by RIGHT, then to
        // 2 by DOWN, and back to 1 by LEFT.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        assertEquals(2, Phone.num("screen.game.battlePhase"));
        Phone.tap(Phone.LEFT);
        assertEquals(1, Phone.num("screen.game.battlePhase"));
    }

    /** Pages forward to the last one, back to the first (not below it), then past the end. */
    static void turnPages(int state, int pages) throws Exception {
        assertEquals(state, Phone.state());
        for (int page = 1; page < pages; page++) {
            // DOWN and FIRE take turns, and both must turn one page forward: DOWN gives page 1,
            // FIRE page 2, and so on.
            Phone.tap(page % 2 == 0 ? Phone.FIRE : Phone.DOWN);
            assertEquals(page, Phone.num("screen.game.battleSubPhase"));
        }
        for (int page = pages - 2; page >= 0; page--) {
            Phone.tap(Phone.UP);
            assertEquals(page, Phone.num("screen.game.battleSubPhase"));
        }
        // At page 0, LEFT must not go below the first page.
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.num("screen.game.battleSubPhase"));
        // RIGHT also turns forward. After pages - 1 taps the view is on the last page but still in
        // the same state, and the closing FIRE leaves it.
        for (int page = 0; page < pages - 1; page++) {
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(state, Phone.state());
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void helpShowsSixPagesAndReturnsWithTheCursorKept() throws Exception {
        select(1);
        Phone.tap(Phone.FIRE);
        // State 131 is the help view. Returning keeps the cursor on item 1.
        turnPages(131, 6);
        assertEquals(3, Phone.state());
        assertEquals(1, Phone.num("screen.game.battlePhase"));
    }

    @Test
    public void aboutShowsTenPagesAndTheRightSoftKeyCloses() throws Exception {
        select(2);
        Phone.tap(Phone.FIRE);
        turnPages(39, 10);
        assertEquals(2, Phone.num("screen.game.battlePhase"));
        // Reopens about, turns one page, and checks that SOFT_RIGHT closes it from a middle page.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());
    }

    @Test
    public void moreGamesOpensThePortalAndStaysOnTheTitle() throws Exception {
        select(3);
        Phone.tap(Phone.FIRE);
        // The URL the game asks the device to open arrives as an emulator message, which Phone
        // collects.
        Phone.await("the portal request", () -> Phone.messaged("http://portal.example"));
        assertEquals(3, Phone.state());
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumes() throws Exception {
        Display display = Display.getDisplay((MIDlet) Phone.midlet);
        Displayable canvas = display.getCurrent();
        // gameStarted serves as the pause marker here: false while the canvas shows, and true once
        // a Form replaces it.
        assertFalse(Phone.bool("screen.game.gameStarted"));
        display.setCurrent(new Form("call"));
        Phone.await("pauseGame", () -> Phone.bool("screen.game.gameStarted"));
        display.setCurrent(canvas);
        Phone.await("the canvas again", () -> display.getCurrent() == canvas);
        // Gives the resume path time to run before the flags are read.
        Thread.sleep(300);
        // Outside a battle the pause flag stays down, so the title keeps running.
        assertFalse((Boolean) Phone.get("GameView.battlePaused"));
        // blinkFlag changes from frame to frame, so seeing it change proves painting has resumed.
        boolean blink = Phone.bool("screen.game.blinkFlag");
        Phone.await("a new frame", () -> Phone.bool("screen.game.blinkFlag") != blink);
    }
}
