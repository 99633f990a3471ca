import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Issue 2, jobs 1 and 2: start and intro. */
public class StartIT {

    @Test
    public void startsAndRunsTheIntroUpToTheTitleMenu() throws Exception {
        // Boots without bootToTitle so the intro stages can be watched from the start.
        Phone.boot();
        // The stand-in platform called onGS: the canvas is current and its thread paints.
        Object canvas = Phone.get("screen");
        assertSame(canvas, Display.getDisplay((javax.microedition.midlet.MIDlet) Phone.midlet).getCurrent());
        assertNotNull(Phone.get("screen.thread"));

        // Stages 0, 1, 2 come in order; a key before stage 3 is ignored.
        Phone.await("stage 1", () -> Phone.num("screen.intro.stage") == 1);
        Phone.tap(Phone.FIRE);
        Phone.await("stage 2", () -> Phone.num("screen.intro.stage") == 2);
        Phone.tap(Phone.FIRE);
        Phone.await("stage 3", () -> Phone.num("screen.intro.stage") == 3);
        // Half a second at stage 3 shows the intro waits for a key there instead of moving on by
        // itself.
        Thread.sleep(500);
        assertEquals(3, Phone.num("screen.intro.stage"));
        assertTrue(Phone.bool("screen.inIntro"));

        // A key at stage 3 builds the game stage by stage and ends on the title menu.
        Phone.tap(Phone.FIRE);
        Phone.await("the title", () -> !Phone.bool("screen.inIntro"));
        assertEquals(3, Phone.state());
        // The intro counter stops at 12 once the title is up.
        assertEquals(12, Phone.num("screen.intro.stage"));
        assertNotNull(Phone.get("screen.game.frameRenderer.backgrounds[4]"));
        assertNotNull(Phone.get("screen.game.playerInput"));
        assertFalse(Phone.bool("screen.game.loadedFlag"));
        Phone.assertNoErrors();
    }
}
