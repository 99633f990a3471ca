/*
 * Walks one hero across fields 5, 4 and 3. It checks each exit's loading screen and arrival cell,
 * opens a chest only once, and enters the door zone whose scripted walk leads to the final fight.
 * The three tests share a game booted once, and each goes on from the cell where the one before it
 * stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 3, jobs 3, 4 and 8: map changes, the chest and the door zone. The tests run in name order,
 * each going on from where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapChangeIT {

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToTitle();
        Phone.newGame();
    }

    /** Steps onto an exit and checks the loading screen, the arrival cell and the caption. */
    static void exit(int key, int field, int x, int y) throws Exception {
        Phone.step(key);
        List<Integer> states = Phone.statesUntil("field " + field, () -> Phone.state() == 5);
        // An exit passes only the loading state 9 before the field state 5 returns.
        assertEquals(Arrays.asList(9, 5), states);
        assertEquals(field, Phone.num("PlayerInfo.nowField"));
        assertEquals(x, Phone.x());
        assertEquals(y, Phone.y());
        assertEquals("1", Phone.get("screen.game.messageLabel"));
        assertTrue(Phone.num("screen.game.messageTimer") > 0);
    }

    @Test
    public void a_exitsLeadFromFieldToField() throws Exception {
        Phone.steps(Phone.UP, 23);
        Phone.steps(Phone.RIGHT, 3);
        // From the start at 34,43, 23 steps up and 3 right reach 37,20, and the next step right
        // exits to field 4 at 2,40. Left from there leads back to 37,20 on field 5.
        exit(Phone.RIGHT, 4, 2, 40);
        exit(Phone.LEFT, 5, 37, 20);
        exit(Phone.RIGHT, 4, 2, 40);
        // From 2,40 on field 4, 29 steps right and 36 up reach 31,4, where up exits to field 3 at
        // 4,43.
        Phone.steps(Phone.RIGHT, 29);
        Phone.steps(Phone.UP, 36);
        exit(Phone.UP, 3, 4, 43);
        exit(Phone.DOWN, 4, 31, 4);
        exit(Phone.UP, 3, 4, 43);
        Phone.assertNoErrors();
    }

    @Test
    public void b_chestGivesMoneyOnce() throws Exception {
        Phone.steps(Phone.UP, 2);
        // The step right leaves x at 4, and fire then acts on the cell the hero faces.
        Phone.step(Phone.RIGHT);
        assertEquals(4, Phone.x());
        int money = Phone.num("PlayerInfo.money");
        Phone.tap(Phone.FIRE);
        assertEquals(40, Phone.state());
        assertEquals(money + 1000, Phone.num("PlayerInfo.money"));
        assertEquals(1, Phone.num("PlayerInfo.flags[33]"));
        // Fire on the item screen goes back to the field. A second fire at the opened chest, with
        // flag 33 set, must pay nothing more.
        Phone.tap(Phone.FIRE);
        assertEquals(5, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals(5, Phone.state());
        assertEquals(money + 1000, Phone.num("PlayerInfo.money"));
        Phone.assertNoErrors();
    }

    @Test
    public void c_doorZoneWalksByItselfToTheFinalFight() throws Exception {
        Phone.steps(Phone.UP, 32);
        Phone.steps(Phone.RIGHT, 11);
        Phone.step(Phone.UP);
        // A further press and release of up enters the door zone and starts the scripted walk,
        // state 7.
        Phone.press(Phone.UP);
        Phone.release(Phone.UP);
        Phone.await("the scripted walk", () -> Phone.state() == 7);
        // Keys do nothing during the scripted walk, so this tap must not stop it.
        Phone.tap(Phone.RIGHT);
        List<Integer> states = Phone.statesUntil("the battle", () -> Phone.state() == 63);
        assertEquals(Arrays.asList(7, 2, 1, 61, 63), states.subList(states.indexOf(7), states.size()));
        // The walk ends at cell 7,7 and starts the fight with the type 19 boss in slot 2.
        assertEquals(7, Phone.x());
        assertEquals(7, Phone.y());
        assertTrue(Phone.bool("screen.game.battleTransition"));
        assertEquals(19, Phone.num("screen.game.units[2].attrs[4]"));
        Phone.assertNoErrors();
    }
}
