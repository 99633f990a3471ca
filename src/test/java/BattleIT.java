/*
 * Drives battles on field 5 through the Phone helper, reading and setting game fields by path and
 * checking the results against the battle key handling. toBattle brings the hero from the title or
 * the field into a battle, and winTheBattle, leaveTheResult and leaveTheGameOver take it back out.
 * The after-test hook runs these same helpers, so a test may stop in a battle, on its result or on
 * game over. The game is booted once and shared by every test in the class, so each test starts
 * where the one before it stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4, jobs 1 to 7: battles on field 5. Each test ends on the field or the title. */
public class BattleIT {

    @BeforeClass
    public static void start() throws Exception {
        // Booted once for the whole class; each later test starts on the field or the title,
        // wherever the test before it left the game.
        Phone.bootToTitle();
    }

    @After
    public void leaveTheBattle() throws Exception {
        Phone.assertNoErrors();
        // A battle still running is won here, so that the next test starts from the field.
        if (Phone.state() == 63) {
            // Keys do nothing while the battle is paused, so the pause is lifted before
            // winTheBattle taps up.
            if ((Boolean) Phone.get("GameView.battlePaused")) {
                Phone.tap(Phone.SOFT_RIGHT);
            }
            winTheBattle();
        }
        if (Phone.state() == 21) {
            leaveTheResult();
        }
        // Fire counts only once game over reaches phase 2, which leaveTheGameOver waits for.
        if (Phone.state() == 28) {
            leaveTheGameOver();
        }
    }

    /** Walks off the road on field 5 until enemies appear; returns the states passed. */
    static List<Integer> toBattle() throws Exception {
        // A test may start on the title after a game over, and a new game is begun there first.
        Phone.await("a resting state", () -> Phone.state() == 3 || Phone.state() == 5);
        if (Phone.state() == 3) {
            Phone.newGame();
        }
        // Each battle starts with the leader's hp full, whatever the last one left.
        Phone.set("PlayerInfo.hp[0]", Phone.num("PlayerInfo.maxHp[0]"));
        List<Integer> states = Phone.statesUntil("a battle", () -> {
            if (Phone.state() == 5) {
                // Steps back and forth across column 37 until a battle starts, for example right
                // from 36 to 37 and then left to 36. The states passed on the way are kept.
                Phone.step(Phone.num("PlayerInfo.playerX") < 37 ? Phone.RIGHT : Phone.LEFT);
            }
            return Phone.state() == 63;
        });
        // Keys reach the battle once its first frame has run.
        Phone.await("the first battle frame", () -> (Boolean) Phone.get("GameView.battleActive"));
        return states;
    }

    /**
     * Counts the filled slots among the four enemy slots; an empty slot reads as null.
     */
    static int enemies() throws Exception {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            count += Phone.get("screen.game.units[" + i + "]") == null ? 0 : 1;
        }
        return count;
    }

    static void pause() throws Exception {
        Phone.tap(Phone.SOFT_RIGHT);
        // The right soft key toggles the pause, and the assert checks that this tap turned it on
        // rather than off.
        assertTrue((Boolean) Phone.get("GameView.battlePaused"));
    }

    /**
     * Gives every enemy, and each one the boss calls in, 1 hp and attacks with up until the result
     * screen. Up, unlike fire, does nothing there, so a key that comes late does not leave it. The
     * leader's hp is kept full, so the boss cannot win first.
     */
    static void winTheBattle() throws Exception {
        Phone.await("the result", () -> {
            Phone.set("PlayerInfo.hp[0]", Phone.num("PlayerInfo.maxHp[0]"));
            for (int i = 0; i < 4; i++) {
                // Reading attrs of an empty slot throws NullPointerException, which is skipped; a
                // slot the boss fills later is lowered on a later round.
                try {
                    if (Phone.num("screen.game.units[" + i + "].attrs[8]") > 1) {
                        Phone.set("screen.game.units[" + i + "].attrs[8]", 1);
                    }
                } catch (NullPointerException emptySlot) {
                    // no enemy there
                }
            }
            // Up while idle starts skill 0, and after skill 4 of a combo it starts skill 9, so
            // every tap is an attack. On the result screen only fire or the left soft key set
            // phaseTimer, so a late up stays there.
            Phone.tap(Phone.UP);
            return Phone.state() == 21;
        }, 60000);
    }

    /** The result screen takes keys from its first frame on; fire returns to the field. */
    static void leaveTheResult() throws Exception {
        // Fire pressed before the result screen takes input would be lost, so the helper waits for
        // input first.
        Phone.await("the result screen", () -> Phone.bool("screen.game.inputEnabled"));
        Phone.tap(Phone.FIRE);
        Phone.await("the field", () -> Phone.state() == 5);
    }

    /** Fire counts once the game-over screen's last phase shows; it leads to the title. */
    static void leaveTheGameOver() throws Exception {
        Phone.await("the last phase", () -> Phone.num("screen.game.battlePhase") == 2);
        Phone.tap(Phone.FIRE);
        Phone.await("the title", () -> Phone.state() == 3);
    }

    @Test
    public void walkingOffTheRoadMeetsEnemies() throws Exception {
        List<Integer> states = toBattle();
        // The battle is entered through states 2, 1 and 61 and then 63. States before 2 depend on
        // how many field steps were taken, so they are cut off.
        assertEquals(Arrays.asList(2, 1, 61, 63), states.subList(states.indexOf(2), states.size()));
        assertEquals(3, enemies());
        for (int i = 0; i < 3; i++) {
            int type = Phone.num("screen.game.units[" + i + "].attrs[4]");
            // Field 5 fills three slots, each with type 2 or 3 at level 2.
            assertTrue(type == 2 || type == 3);
            assertEquals(2, Phone.num("screen.game.units[" + i + "].level"));
        }
    }

    @Test
    public void fireAttacksEnemiesFightBackAndGuardMakesThemMiss() throws Exception {
        toBattle();
        int hp = Phone.num("PlayerInfo.hp[0]");
        // Fire until an enemy is hit; its damage is shown, and enough hits take it down and out.
        Phone.await("a hit", () -> {
            // Fire while idle starts skill 1, and fire inside a combo goes on to skills 2 to 4. A
            // hit shows as hp below max hp, attrs[8] under attrs[12].
            Phone.tap(Phone.FIRE);
            for (int i = 0; i < 3; i++) {
                if (Phone.get("screen.game.units[" + i + "]") != null
                        && Phone.num("screen.game.units[" + i + "].attrs[8]") < Phone.num("screen.game.units[" + i + "].attrs[12]")) {
                    return true;
                }
            }
            return false;
        }, 60000);
        Phone.await("an enemy down and gone", () -> {
            // Up keeps attacking until one of the three enemies leaves its slot or the battle
            // ends.
            Phone.tap(Phone.UP);
            return enemies() < 3 || Phone.state() != 63;
        }, 60000);
        // Enemies hit back.
        Phone.await("an enemy hit", () -> Phone.num("PlayerInfo.hp[0]") < hp || Phone.state() != 63, 60000);
        // The wait above also ends when the battle ends, so this assert fails if no enemy landed a
        // blow first.
        assertTrue(Phone.num("PlayerInfo.hp[0]") < hp);

        // Guarding, an enemy's blow misses. A blow that lands before the pause ends the guard, so
        // the guard is tried again.
        boolean guarding = false;
        while (!guarding && Phone.state() == 63 && enemies() > 0) {
            // Down counts only while the leader is idle, so the loop waits for action 0 before
            // pressing it.
            Phone.await("the leader idle", () -> Phone.num("screen.game.unitStats[0][0]") == 0 || Phone.state() != 63);
            if (Phone.state() != 63) {
                break;
            }
            // Down sets the leader's action to 9, the guard, and pausing right away freezes the
            // action for the check.
            Phone.tap(Phone.DOWN);
            pause();
            guarding = Phone.num("screen.game.unitStats[0][0]") == 9;
            if (!guarding) {
                // An enemy blow landed between the key and the pause and ended the guard, so the
                // pause is lifted and the guard is tried again.
                Phone.tap(Phone.SOFT_RIGHT);
            }
        }
        if (guarding) {
            int guarded = Phone.num("PlayerInfo.hp[0]");
            int enemy = Phone.get("screen.game.units[0]") != null ? 0 : Phone.get("screen.game.units[1]") != null ? 1 : 2;
            // With the battle paused, engageUnits is called with slot 0 and the first enemy slot
            // still filled. The test expects the guarding leader to lose no hp and to end with
            // action 5.
            Phone.call("screen.game", "engageUnits", 0, enemy, 3, 0, 0);
            assertEquals(guarded, Phone.num("PlayerInfo.hp[0]"));
            assertEquals(5, Phone.num("screen.game.unitStats[0][0]"));
            // Lifts the pause so that the after-test hook can win the battle.
            Phone.tap(Phone.SOFT_RIGHT);
        }
    }

    @Test
    public void victoryPaysMoneyAndExperienceAndLevelsUp() throws Exception {
        toBattle();
        int x = Phone.x();
        int y = Phone.y();
        int money = Phone.num("PlayerInfo.money");
        int reward = Phone.num("screen.game.lastField");
        int level = Phone.num("PlayerInfo.level[0]");
        int maxHp = Phone.num("PlayerInfo.maxHp[0]");
        // One more point of experience than this is due for the next level.
        Phone.set("PlayerInfo.exp[0]", 10 * level * level + 2 * level - 1);
        winTheBattle();
        // stateTimer is 0 after a win, while a flight leaves 2.
        assertEquals(0, Phone.num("screen.game.stateTimer"));
        // lastField, read when the battle began, is the money a win pays and the money a flight
        // can cost.
        assertEquals(money + reward, Phone.num("PlayerInfo.money"));
        assertEquals(level + 1, Phone.num("PlayerInfo.level[0]"));
        int grown = Phone.num("PlayerInfo.maxHp[0]") - maxHp;
        // On the level up max hp grows by 9 to 11, hp is filled to the new max and experience
        // starts again from 0.
        assertTrue(grown >= 9 && grown <= 11);
        assertEquals(maxHp + grown, Phone.num("PlayerInfo.hp[0]"));
        assertEquals(0, Phone.num("PlayerInfo.exp[0]"));
        assertEquals(1, Phone.num("screen.game.unitMode[0]"));
        leaveTheResult();
        // The hero comes back to the field cell where the battle began.
        assertEquals(x, Phone.x());
        assertEquals(y, Phone.y());
        assertEquals(0, enemies());
    }

    @Test
    public void walkingBackFarEnoughFleesAtACost() throws Exception {
        toBattle();
        // Experience is set to 500 so that a flight paid in experience shows as a drop below 500.
        Phone.set("PlayerInfo.exp[0]", 500);
        int money = Phone.num("PlayerInfo.money");
        int reward = Phone.num("screen.game.lastField");
        Phone.await("the flee result", () -> {
            // Left while idle sets the leader walking back with heading 2. Kept up long enough,
            // this walk ends the battle as a flight.
            Phone.tap(Phone.LEFT);
            return Phone.state() != 63;
        }, 60000);
        assertEquals(21, Phone.state());
        assertEquals(2, Phone.num("screen.game.stateTimer"));
        boolean paid = Phone.num("PlayerInfo.money") == money - reward;
        boolean lostExp = Phone.num("PlayerInfo.exp[0]") < 500 && Phone.num("PlayerInfo.money") == money;
        // A flight is paid either with lastField money or with experience, and the second case
        // must leave the money as it was.
        assertTrue(paid || lostExp);
        leaveTheResult();
    }

    @Test
    public void zeroHealsALowMemberFor100Money() throws Exception {
        toBattle();
        int money = Phone.num("PlayerInfo.money");
        // With hp full no slot is flagged, so zero heals nothing and spends nothing.
        Phone.tap(Phone.ZERO);
        assertEquals(money, Phone.num("PlayerInfo.money"));
        pause();
        // Hp is lowered while paused; after the battle resumes it raises unitAttackFlags[0][0] to
        // 1.
        Phone.set("PlayerInfo.hp[0]", 10);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("the low hp prompt", () -> Phone.num("screen.game.unitAttackFlags[0][0]") == 1);
        int hp = Phone.num("PlayerInfo.hp[0]");
        // Zero calls healUnit with 30 for each slot flagged 1. The test expects 100 money to be
        // spent and hp to rise by more than 20 and at most 30.
        Phone.tap(Phone.ZERO);
        assertEquals(money - 100, Phone.num("PlayerInfo.money"));
        int healed = Phone.num("PlayerInfo.hp[0]") - hp;
        assertTrue("healed " + healed, healed > 20 && healed <= 30);
    }

    @Test
    public void rightSoftKeyPausesAndResumesTheBattle() throws Exception {
        toBattle();
        pause();
        int ticks = Phone.num("screen.game.battleScroll");
        int action = Phone.num("screen.game.unitStats[0][0]");
        // Fire and left are tapped while paused; neither may start a skill or a walk.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.LEFT);
        // Half a second lets frames run, but battleScroll and the leader's action must stay where
        // they were.
        Thread.sleep(500);
        assertEquals(ticks, Phone.num("screen.game.battleScroll"));
        assertEquals(action, Phone.num("screen.game.unitStats[0][0]"));
        // The paused battle has titleImage loaded.
        assertNotNull(Phone.get("screen.game.frameRenderer.titleImage"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get("GameView.battlePaused"));
        // After the pause is lifted, left walks the leader back and battleScroll moves again.
        Phone.tap(Phone.LEFT);
        Phone.await("the leader to walk back", () -> Phone.num("screen.game.battleScroll") != ticks || Phone.state() != 63);
    }

    @Test
    public void defeatShowsGameOverThenTheTitle() throws Exception {
        toBattle();
        pause();
        // Hp is set to 1 while paused, so the next enemy blow loses the battle.
        Phone.set("PlayerInfo.hp[0]", 1);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("game over", () -> Phone.state() == 28, 120000);
        Phone.tap(Phone.FIRE);
        // The first fire moves game over on to phase 1. Fire before phase 2 is ignored by the key
        // handler, so the state stays 28.
        Phone.await("phase 1", () -> Phone.num("screen.game.battlePhase") == 1);
        assertNotNull(Phone.get("screen.game.frameRenderer.gameOverImages[2]"));
        Phone.tap(Phone.FIRE);
        assertEquals(28, Phone.state());
        leaveTheGameOver();
        // Game over clears the money, the party and the enemy slots.
        assertEquals(0, Phone.num("PlayerInfo.money"));
        assertEquals(0, Phone.num("PlayerInfo.inParty[0]"));
        assertEquals(0, enemies());
    }
}
