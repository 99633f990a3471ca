/*
 * Plays the final fight twice, each time reached by the door walk on field 3, with the tests run
 * in name order. The first test wins it, which ends on the title with the field and the party
 * cleared. The second loses it and then checks that the next ordinary battle has no type 19 boss
 * and no battle transition flag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4, job 8: the final fight after the field 3 door walk, won and then lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalFightIT {

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToTitle();
    }

    static void toTheFinalFight() throws Exception {
        Phone.newGame();
        Phone.walkToFieldThree();
        Phone.walkToTheDoor();
        // The boss, type 19, stands in slot 2.
        Phone.await("the final fight", () -> Phone.state() == 63 && (Boolean) Phone.get("GameView.battleActive"));
        assertEquals(19, Phone.num("screen.game.units[2].attrs[4]"));
    }

    @Test
    public void a_winningTheFinalFightReturnsToTheTitle() throws Exception {
        toTheFinalFight();
        BattleIT.winTheBattle();
        Phone.await("the result screen", () -> Phone.bool("screen.game.inputEnabled"));
        Phone.tap(Phone.FIRE);
        Phone.await("the title", () -> Phone.state() == 3);
        // Winning this fight clears the transition flag and leaves field 0 with the party empty.
        assertFalse(Phone.bool("screen.game.battleTransition"));
        assertEquals(0, Phone.num("PlayerInfo.nowField"));
        assertEquals(0, Phone.num("PlayerInfo.inParty[0]"));
        Phone.assertNoErrors();
    }

    @Test
    public void b_afterLosingTheFinalFightLaterBattlesAreOrdinary() throws Exception {
        toTheFinalFight();
        BattleIT.pause();
        Phone.set("PlayerInfo.hp[0]", 1);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("game over", () -> Phone.state() == 28, 120000);
        BattleIT.leaveTheGameOver();

        // Game over ends on the title, so toBattle starts a new game there first.
        BattleIT.toBattle();
        for (int i = 0; i < 4; i++) {
            if (Phone.get("screen.game.units[" + i + "]") != null) {
                assertTrue(Phone.num("screen.game.units[" + i + "].attrs[4]") != 19);
            }
        }
        assertFalse(Phone.bool("screen.game.battleTransition"));
        Phone.assertNoErrors();
    }
}
