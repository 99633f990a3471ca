/*
 * Checks the exit prompt opened from the title. The right soft key goes back to the title;
 * confirming twice starts the portal request and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 2, job 7: the exit prompt. */
public class ExitIT {

    @Test
    public void exitPromptGoesBackOrOpensThePortalAndEnds() throws Exception {
        Phone.bootToTitle();
        // Up from cursor 0 wraps round to item 4, since (0 + 4) % 5 = 4.
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.num("screen.game.battlePhase"));
        Phone.tap(Phone.FIRE);
        assertEquals(35, Phone.state());
        assertEquals(0, Phone.num("screen.game.frameRenderer.screenState"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.state());

        Phone.tap(Phone.FIRE);
        assertEquals(35, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.num("screen.game.frameRenderer.screenState"));
        Phone.assertNoErrors();
        // The MIDlet ends on this press, before any release.
        Phone.press(Phone.FIRE);
        Phone.await("the portal request", () -> Phone.messaged("http://portal.example"));
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(Phone.get("screen.game"));
    }
}
