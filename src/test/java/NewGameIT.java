/*
 * Starts a new game and checks the hero and the loaded data on field 5. It then goes back to the
 * main menu through the in-game menu and its confirm prompt. The next new game must bring the
 * saved inventory back, while everything else starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Issue 3, jobs 1 and 7: a new game, and the return to the main menu with the inventory saved. */
public class NewGameIT {

    static void assertNewGameOnFieldFive() throws Exception {
        assertEquals(5, Phone.state());
        assertEquals(5, Phone.num("PlayerInfo.nowField"));
        assertEquals(34, Phone.x());
        assertEquals(43, Phone.y());
        assertEquals(1, Phone.num("PlayerInfo.inParty[0]"));
        assertEquals(0, Phone.num("PlayerInfo.inParty[1]"));
        assertEquals(10, Phone.num("PlayerInfo.level[0]"));
        assertEquals(45, Phone.num("PlayerInfo.hp[0]"));
        assertEquals(5000, Phone.num("PlayerInfo.money"));
        // The map, its tiles and the hero's images are loaded.
        assertEquals(82, Phone.num("screen.game.tileGrid[43][38]"));
        assertNotNull(Phone.get("screen.game.frameRenderer.mapTileSets[0][15]"));
        assertNotNull(Phone.get("screen.game.frameRenderer.heroSprites[11]"));
        assertNotNull(Phone.get("screen.game.frameRenderer.battleTiles[3]"));
    }

    @Test
    public void newGameThenReturnToTheMainMenuSavesAndStartsCleanlyAgain() throws Exception {
        Phone.bootToTitle();
        Phone.newGame();
        assertNewGameOnFieldFive();

        // Row 30 is the first equipment row and row 2 a bag row; both rows go into the inventory
        // that is saved on the way back.
        Phone.set("PlayerInfo.items[30][1]", 5);
        Phone.set("PlayerInfo.items[2][3]", 9);
        Phone.tap(Phone.SOFT_LEFT);
        // The in-game menu opens on row 0, and up wraps round to row 2, the main menu, since (0 +
        // 2) % 3 = 2.
        Phone.tap(Phone.UP);
        assertEquals(2, Phone.num("screen.game.battleSubPhase"));
        Phone.tap(Phone.FIRE);
        assertEquals(54, Phone.state());
        // Cancelling the prompt returns to the menu with the cursor still on row 2, so fire opens
        // the prompt again.
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(19, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals(54, Phone.state());
        Phone.tap(Phone.FIRE);
        Phone.await("the title", () -> Phone.state() == 3);
        // Back on the title, money and equipment read 0 and the map tiles are unloaded.
        assertEquals(0, Phone.num("PlayerInfo.money"));
        assertEquals(0, Phone.num("PlayerInfo.items[30][1]"));
        assertEquals(null, Phone.get("screen.game.frameRenderer.mapTileSets[0][0]"));

        Phone.newGame();
        assertNewGameOnFieldFive();
        // The new game reads the saved inventory back, so both values set before saving return.
        assertEquals(5, Phone.num("PlayerInfo.items[30][1]"));
        assertEquals(9, Phone.num("PlayerInfo.items[2][3]"));
        Phone.assertNoErrors();
    }
}
