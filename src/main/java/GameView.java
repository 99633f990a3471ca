/*
 * Runs the game frame by frame as a state machine: renderFrame dispatches on currentState to the
 * field walker, loading screens and battle routines, and handleKeyPressed maps keypad digits to
 * directions before forwarding each key to the InputHandler method for that state. Scene changes
 * go through setNextState and ResourceLoader, and enterField places the player on the new map.
 * Position, camera, stats, money and story flags live in the static PlayerInfo fields. In battle,
 * updateUnitAi drives party slot 0, stepUnitAnimState and updateUnitAiWeights drive enemies, and
 * startUnitAttack, engageUnits, rollHitChance and calcDamage settle hits until no enemy remains
 * and updateBattleResult leaves.
 */
import javax.microedition.lcdui.Graphics;

public class GameView {

    /**
     * The values here do not match the codes the state switches use. renderFrame and
     * handleKeyPressed test literal numbers: 5 is the field walker, 7 the scripted walk, 9 the
     * loading screen, 21 the battle result, 28 game over, 61 the battle intro and 63 the battle.
     * Within this class only STATE_MENU_PAGE_A (61) is read, as the argument enterField passes to
     * loadActionImages.
     */
    static final int STATE_ROUTE_NORTH = 130;
    static final int STATE_ROUTE_SOUTH = 131;
    static final int STATE_ROUTE_EXTRA = 132;
    static final int DIR_UP = 0;
    static final int DIR_RIGHT = 1;
    static final int DIR_DOWN = 2;
    static final int DIR_LEFT = 3;
    static final int KEY_SOFT_LEFT_CODE = 101;
    static final int STATE_BATTLE_START = 32;
    static final int STATE_BATTLE_ITEM = 35;
    static final int STATE_BATTLE_SKILL = 36;
    static final int STATE_BATTLE_ATTACK = 33;
    static final int KEY_FIRE_CODE = 103;
    static final int STATE_BATTLE_GUARD = 37;
    static final int STATE_TITLE_LOAD = 11;
    static final int STATE_BATTLE_ESCAPE = 39;
    static final int STATE_BATTLE_TURN = 38;
    static final int KEY_LEFT_CODE = 102;
    static final int STATE_MAP_EVENT = 20;
    static final int PHASE_WALK_END = 4;
    static final int KEY_UP_CODE = 100;
    static final int KEY_DOWN_CODE = 104;
    static final int KEY_RIGHT_CODE = 105;
    static final int PHASE_MOVE_ANIM = 5;
    static final int STATE_SHOP = 40;
    static final int STATE_INVENTORY = 41;
    static final int STATE_SAVE = 42;
    static final int STATE_CONFIG = 43;
    static final int STATE_STATUS = 44;
    static final int STATE_ENDING = 45;
    static final int STATE_GAME_OVER = 46;
    static final int STATE_CREDITS = 47;
    static final int TILE_WALL = 6;
    static final int TILE_DOOR = 7;
    static final int FACE_DOWN = 0;
    static final int FACE_UP = 1;
    static final int FACE_LEFT = 2;
    static final int FACE_RIGHT = 3;
    static final int ANIM_FRAME_4 = 4;
    static final int ANIM_FRAME_5 = 5;
    static final int ANIM_FRAME_6 = 6;
    static final int ANIM_FRAME_7 = 7;
    static final int ANIM_FRAME_8 = 8;
    static final int ANIM_FRAME_9 = 9;
    static final int ANIM_FRAME_10 = 10;
    static final int ANIM_FRAME_12 = 12;
    static final int ANIM_FRAME_13 = 13;
    static final int STATE_MAP_SCROLL = 48;
    static final int ANIM_FRAME_14 = 14;
    static final int STATE_MAP_TALK = 50;
    static final int ANIM_FRAME_15 = 15;
    static final int STATE_PAUSE = 71;
    static final int STATE_RESULT = 72;
    static final int STATE_FIELD_MOVE = 49;
    static final int ANIM_FRAME_16 = 16;
    static final int STATE_LEVEL_UP = 73;
    static final int ANIM_FRAME_17 = 17;
    static final int ANIM_FRAME_18 = 18;
    static final int ANIM_FRAME_19 = 19;
    static final int STATE_ITEM_USE = 51;
    static final int STATE_EVENT_WAIT = 54;
    static final int STATE_MENU_PAGE_A = 61;
    static final int STATE_MENU_PAGE_B = 62;
    static final int STATE_MENU_PAGE_C = 63;
    static final int STATE_MENU_PAGE_D = 64;
    static final int ANIM_FRAME_21 = 21;
    static final int ANIM_FRAME_22 = 22;
    static final int ANIM_FRAME_23 = 23;
    static final int STATE_HELP = 90;
    static final int ANIM_FRAME_25 = 25;
    static final int ANIM_FRAME_26 = 26;
    static final int ANIM_FRAME_27 = 27;
    static final int ANIM_FRAME_28 = 28;
    static final int ANIM_FRAME_29 = 29;
    static final int ANIM_FRAME_30 = 30;
    DataStore dataStore;
    ResourceLoader resourceLoader;
    /**
     * Enemy slots for the current battle, where null marks an empty slot. setupBattleUnits fills
     * indices 0 to 2. A type 19 enemy can add a helper to the first null slot from
     * stepUnitAnimState. updateBattleUnits nulls a unit once its action code reaches 10.
     * updateBattle treats the battle as won on the first frame in which every slot is null.
     */
    Unit[] units = new Unit[4];
    Graphics screenGraphics;
    /**
     * Mode code that renderFrame draws and handleKeyPressed routes on. returnState holds the code
     * that updateLoadingScreen switches to when its wait ends. updateField sets it to 5 before
     * leaving through an exit, so the walker resumes after the load.
     */
    int currentState;
    int returnState;
    /**
     * Gate for the result screen. updateBattle and scrollBattle set it to 0, and while it stays 0
     * updateBattleResult only blinks and accepts keys. Any other value makes the next
     * updateBattleResult frame apply the outcome and load the next scene.
     */
    int phaseTimer;
    boolean needsRepaint;
    /**
     * Key gate written by the update routines. A frame clears it when it starts a transition, an
     * event or a battle, and sets it again at the end of a normal frame.
     */
    boolean inputEnabled;
    /**
     * Per party slot. engageUnits clears it when an enemy attack reaches the member, whether it
     * hits or misses. The last frame of an action in updateUnitAi, or a set frame within a skill,
     * raises it again.
     */
    boolean[] unitActive = new boolean[3];
    /**
     * updateBattle sets this pair to the values for a scripted case, and updateBattleResult clears
     * both. updateGameOverScreen reuses battlePhase as its own 0, 1, 2 stage counter, and
     * openChest resets it to 0.
     */
    int battlePhase;
    int battleSubPhase;
    int cursorColumn;
    int cursorRow;
    byte playerCount;
    /**
     * Shared frame counter whose meaning depends on the state. It serves as the title animation
     * counter, the count of walking frames since the last encounter or exit (checkRandomEncounter
     * waits for more than 30), the loading wait and the five-frame battle intro. In state 21 it is
     * a signal: 1 means a scripted party join, and 0 or 2 mean none. Most transitions reset it to
     * 0 so the next user counts from the start.
     */
    int stateTimer;
    int blinkToggle;
    int scrollX;
    int scrollY;
    int selectedTarget;
    /**
     * updateBattleResult toggles it every frame while it waits for input. updateTitleMenu reads it
     * to decide whether a running stateTimer counts up and wraps after 3, or counts down to 0.
     */
    boolean walkFlag;
    byte saveSlot;
    String messageText;
    int messageIndex;
    byte startValue = 22;
    int screenWidthHint = 220;
    /**
     * Map limits used by movePlayer: columns for moving right (mapColumns) and rows for
     * moving down (mapRows).
     */
    byte mapColumns = 40;
    byte mapRows = 50;
    /**
     * Width and height of the visible area in cells: 2 * tilesAcross + 1 and 2 * tilesDown + 1.
     * movePlayer stops the camera at mapColumns - maxCellX and mapRows - maxCellY. That equals the
     * cap placePlayer uses for kind 2 maps, since 40 - (2t + 1) = 39 - 2t.
     */
    byte maxCellX;
    byte maxCellY;
    /**
     * Cells from the screen centre to its edge, rounded up and set once in the constructor.
     * movePlayer also uses it to bound scrollOffsetX and scrollOffsetY to ±(tiles - 1) * 2
     * half-cells.
     */
    byte tilesAcross;
    byte tilesDown;
    /**
     * Unit vector from the player to the cell ahead in the current heading. updateField reads
     * tileEvents and tileGrid at the player position plus this offset, so the offset must be
     * rebuilt whenever heading changes.
     */
    int offsetX;
    int offsetY;
    /**
     * movePlayer sets these on the half-step of a move that scrolls the camera. updateField clears
     * them on every completed cell.
     */
    int pendingDx;
    int pendingDy;
    /**
     * Direction codes as movePlayer applies them: 0 raises playerY, 1 lowers it, 2 lowers playerX
     * and 3 raises it. nextHeading is the direction requested by the keys. updateField copies it
     * into heading only at a cell boundary while keyHeld is true, so a turn never happens in the
     * middle of a cell.
     */
    byte heading;
    byte nextHeading;
    /**
     * Cycles 1, 2, 3, 0 during a walk. Odd values are half-steps and even values complete a cell,
     * so the player crosses one cell every two frames. Every tile test runs on an even value.
     */
    byte stepCounter;
    /**
     * On the field it is true while a walk is in progress, and it is cleared at a cell boundary
     * once the key has been released. In battle, dash action 2 of updateUnitAi flips it every
     * frame, so its value only means something to the state that last wrote it.
     */
    boolean turnPending;
    /**
     * handleKeyReleased clears it on any key release. updateField reads it at each cell boundary
     * to decide whether to keep walking.
     */
    boolean keyHeld;
    /**
     * 111 marks a party slot with nothing pending; a level-up sets the slot to 1 and
     * updateBattleResult restores 111.
     */
    byte[] unitMode = {111, 111, 111};
    int battleScroll;
    /**
     * Has two uses. On the field, updateField cycles it 0, 1, 2. In battle, setupBattleUnits sets
     * it to (screenWidth + 60) / 10, and advanceUnitAnim uses it as a projectile's lifetime in
     * frames. On a 240-pixel-wide screen that is 30 frames, or 450 pixels at 15 pixels a frame.
     */
    byte animTick;
    /**
     * Battle state per party slot. Index 0 is the action code that updateUnitAi switches on; 6
     * marks a member collapsing and 7 a member out of the fight. Index 1 is the pose, 2 the x
     * position, 3 a vertical offset and 4 the frame count within the current action. Index 5 is
     * the move direction: 2 lowers x or scrolls by a positive delta, and 3 does the opposite.
     * Index 6 is the skill number for action 3, and index 7 the last damage taken.
     */
    int[][] unitStats = new int[3][8];
    /**
     * updateUnitAi resets slot 0's entry to 0 every frame. Only the skill frames that need a value
     * set it to 7 or 8.
     */
    int[] unitFlags = new int[3];
    /**
     * Overlay sprite per slot: element 0 is a frame id, where 99 means none, and elements 1 and 2
     * are its offsets. updateUnitAi resets slot 0's id to 99 each frame, so an overlay shows only
     * on the frames that set it.
     */
    int[][] unitSprites = new int[3][3];
    /**
     * Hit effects started by skills 5 and 7. unitHitFlags marks a running effect, and countHitFlag
     * counts its frames. unitHitSides selects which effect runs. unitPositions holds the effect's
     * coordinates, and scrollBattle shifts its element 3 for most side values.
     */
    int[][] unitPositions = new int[3][4];
    byte[] unitHitFlags = {0, 0, 0};
    byte[] unitHitSides = {0, 0, 0};
    /**
     * Two sprite triples for party slot 0: element 0 is an id, where 99 means none, and elements 1
     * and 2 are offsets. Both are reset to 99 at the start of each updateUnitAi frame and are
     * filled in only by the skill frames that show them.
     */
    int[] unitSpriteSeq = {99, 0, 0};
    int[] unitSpriteSeqB = {99, 0, 0};
    /**
     * Index of the leading slot, used directly as a unitStats slot. When it is 0, slot 0's own
     * moves call scrollBattle, which shifts everything else instead. For any other value, slot 0
     * moves its own x and keeps formation with unitStats[turnOrder].
     */
    byte turnOrder;
    /**
     * Maps a turn position to a party slot. updateBattleIntro saves both maps and
     * updateBattleResult restores them.
     */
    byte[] turnSlots = {0, 1, 2};
    /**
     * Position order used by the battle loops. setupBattleUnits places turnSlotsB[0], [1] and [2]
     * at x 60, 25 and -10. That is 35 apart, the spacing that updateUnitAi's formation gaps
     * assume.
     */
    byte[] turnSlotsB = {0, 1, 2};
    byte savedTurnOrder;
    byte[] savedSlots = new byte[3];
    byte[] savedSlotsB = new byte[3];
    byte activeSlot;
    /**
     * Two targets, where 99 means none. resetTurnOrder clears both.
     */
    byte[] slotTargets = {99, 99};
    byte[] unitDamageFlags = new byte[3];
    /**
     * Used by dash action 2 when slot 0 is not leading. A value of 2 switches the following frames
     * to a slower four-pixel glide, and the third glide frame sets it back to 0.
     */
    int counterTimer;
    /**
     * When nonzero, rollHitChance skips both the hit roll and the critical roll and always deals
     * normal damage. updateBattleResult sets it back to 0.
     */
    byte pendingEnemyId;
    byte enemyHold;
    /**
     * Used for more than the previous field. During a battle it holds the money reward, and 99
     * tells updateLoadingScreen to stay on its screen.
     */
    int lastField = 0;
    /**
     * Within this class it only receives values. It gets the current field number when an exit is
     * taken, and 111 when a battle ends by victory, by the retreat in scrollBattle or through
     * payBattleReward.
     */
    int encounterDelay = 0;
    /**
     * Enemy strength tier. setupBattleUnits passes encounterLevel * 2 as the third Unit argument.
     * resetBattleState and openChest put it back to 1.
     */
    int encounterLevel = 1;
    /**
     * Experience the party has earned in the current battle. addBattleExp adds to it on each kill.
     * updateBattle scales it and splits it among the members on victory, and resetBattleState
     * zeroes it.
     */
    int accumulatedExp = 0;
    /**
     * Per party slot, the result of the last enemy attack: 2 after a miss, 1 after a critical hit
     * and 0 otherwise.
     */
    byte[] unitRetreat = new byte[3];
    int roundCounter;
    int roundLimit = 100;
    /**
     * Low-resource warnings per party slot, where column 0 is HP and column 1 is MP.
     * updateBattleUnits sets a flag while the value is below a third of its maximum and counts the
     * matching timer up to 8. Both are reset when the value recovers.
     */
    byte[][] unitAttackFlags = new byte[3][2];
    byte[][] unitAttackTimers = new byte[3][2];
    boolean blinkFlag;
    /**
     * Timer for the field caption box. At 0 the box is hidden. From 1 it counts up on each walker
     * frame and clears after passing 10. updateUnitAi also compares it with 1, 3, 9 and 11 in
     * state 104.
     */
    byte messageTimer;
    /**
     * The string "1" is a marker telling updateField to show getSceneCaption for the current field
     * instead of this text.
     */
    String messageLabel;
    /**
     * Map layers indexed [row][column], that is [playerY][playerX]. To step onto a cell, the
     * walker needs its event to be 0 and its code to lie outside 1 to 50. Codes 71 to 80 and 91 to
     * 118 count as walkable for sliding. Codes 81 to 90 are exits, subject to isPassableTile. Code
     * 45 is the chest that checkFieldMoveTarget looks for.
     */
    byte[][] tileGrid;
    byte[][] tileFlags;
    byte[][] tileEvents;
    byte[][] tileNames;
    GameRenderer frameRenderer;
    GameCanvas canvas;
    InputHandler playerInput;
    int screenWidth;
    int screenHeight;
    int halfWidth;
    int halfHeight;
    int cameraMinX;
    int cameraMinY;
    /**
     * When true, renderFrame covers the cleared screen with a second full-screen fill. Entering
     * state 3 turns it on, and nothing in this class turns it off.
     */
    public boolean daytime = false;
    public boolean gameStarted = false;
    public boolean paused;
    public int debugCounter;
    boolean loadedFlag = false;
    public boolean battleTransition = false;
    /**
     * Statics shared by every instance. Each renderFrame recomputes battleActive and
     * hideStatusBar, and handleKeyPressed reads them, so key handling follows the state drawn
     * last. pauseGame or the right soft key raise battlePaused and debugMode. easyMode skips
     * random encounters, stops party HP loss and boosts the starting stats.
     */
    public static boolean debugMode = false;
    public static boolean battleActive = false;
    public static boolean battlePaused = false;
    public boolean soundEnabled = true;
    public boolean firstRun = true;
    public static boolean hideStatusBar = false;
    public static boolean easyMode = false;
    int spare1;
    int spare2;
    int spare3;

    void updateHelpPages() {
        frameRenderer.drawHelpPages();
    }

    /**
     * Works out the tile geometry once from the canvas size. Each half-dimension is divided into
     * 16-pixel cells and rounded up. A 240 x 320 screen gives tilesAcross 8 and tilesDown 10, and
     * so maxCellX 17 and maxCellY 21. All three party slots start active.
     */
    public GameView(GameCanvas canvas) {
        this.canvas = canvas;
        screenWidth = canvas.width;
        screenHeight = canvas.height;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        tilesAcross = (byte)(halfWidth % 16 != 0 ? halfWidth / 16 + 1 : halfWidth / 16);
        tilesDown = (byte)(halfHeight % 16 != 0 ? halfHeight / 16 + 1 : halfHeight / 16);
        // cameraMinX and cameraMinY are measured against a fixed 320 x 240 reference whose halves
        // give 10 cells across and 8 down. For the 240 x 320 example both results are 0, from 8 -
        // 8 and 10 - 10.
        int rawHeight = 240;
        int rawHalfWidth = 320 / 2;
        int rawHalfHeight = rawHeight / 2;
        byte cellsY = (byte)(rawHalfHeight % 16 != 0 ? rawHalfHeight / 16 + 1 : rawHalfHeight / 16);
        byte cellsX = (byte)(rawHalfWidth % 16 != 0 ? rawHalfWidth / 16 + 1 : rawHalfWidth / 16);
        cameraMinX = cellsY - tilesAcross;
        cameraMinY = cellsX - tilesDown;
        maxCellX = (byte)(tilesAcross * 2 + 1);
        maxCellY = (byte)(tilesDown * 2 + 1);
        stateTimer = 0;
        needsRepaint = true;
        inputEnabled = true;
        unitActive[0] = true;
        unitActive[1] = true;
        unitActive[2] = true;
    }

    public void checkStarted() {
        if (gameStarted && !battlePaused) {
            ;
        }
    }

    /**
     * The statics are shared. Calling this during a battle raises battlePaused, and while that
     * flag is up handleKeyPressed drops every key.
     */
    public void pauseGame() {
        gameStarted = true;
        if (battleActive) {
            battlePaused = true;
            debugMode = true;
        }
    }

    /**
     * Handles the two transitional states. State 1 only draws the progress bar until the load
     * moves the view on. State 2, entered when an encounter triggers or the field 3 scripted walk
     * ends, lasts one frame and then calls setNextState(5, 61), which puts the view back into
     * state 1.
     */
    void updateLoading(int state) {
        switch (state) {
        case 1: 
            frameRenderer.drawProgressBar();
            break;

        case 2: 
            setNextState(5, 61);
            break;

        default: 
            break;
        }
    }

    /**
     * Title screen frame. A nonzero stateTimer is a running animation. With walkFlag set it climbs
     * and wraps to 0 after 3 (1, 2, 3, 0); otherwise it falls by one each frame until it reaches 0
     * and stops. blinkFlag alternates every frame.
     */
    void updateTitleMenu() {
        frameRenderer.drawTitleMenu();
        if (stateTimer != 0) {
            if (walkFlag) {
                stateTimer++;
                if (stateTimer > 3) {
                    stateTimer = 0;
                }
            } else {
                stateTimer--;
            }
        }
        if (blinkFlag) {
            blinkFlag = false;
        } else {
            blinkFlag = true;
        }
        inputEnabled = true;
    }

    /**
     * Field walker frame for state 5. During a walk it advances one half-cell per frame through
     * movePlayer. On each full cell it picks the next heading and slides around corners, then
     * tests the cell just entered for an exit, a door trigger or a random encounter; any of these
     * ends the frame early. Otherwise it animates, draws the map and draws the caption box.
     */
    void updateField() {
        byte tileEvent;
        byte tileCode;
        // Reads the look-ahead cell before moving. After an even half-step that succeeds, this is
        // also the cell the player now stands on, and the checks further down rely on that.
        tileEvent = tileEvents[PlayerInfo.playerY + offsetY][PlayerInfo.playerX + offsetX];
        tileCode = tileGrid[PlayerInfo.playerY + offsetY][PlayerInfo.playerX + offsetX];
        if (turnPending) {
            // stateTimer counts walking frames for checkRandomEncounter.
            stateTimer++;
            stepCounter++;
            if (stepCounter == 4) {
                stepCounter = 0;
            }
            // A step needs the cell ahead to have event 0 and a code outside 1 to 50. When the
            // cell fails this test the counter still cycles but the player stays put, so a held
            // key retries the turn logic at each even count.
            if (tileEvent == 0 && (tileCode <= 0 || tileCode > 50)) {
                movePlayer(heading);
            }
            // An even count means the current cell is finished. The offsets are cleared and, if
            // the key is still held, rebuilt from nextHeading.
            if (stepCounter % 2 == 0) {
                pendingDx = 0;
                pendingDy = 0;
                offsetX = 0;
                offsetY = 0;
                if (keyHeld) {
                    heading = nextHeading;
                    if (heading == 0) {
                        offsetY = 1;
                    } else if (heading == 1) {
                        offsetY = -1;
                    } else if (heading == 2) {
                        offsetX = -1;
                    } else if (heading == 3) {
                        offsetX = 1;
                    }
                    byte nextEvent = tileEvents[PlayerInfo.playerY + offsetY][PlayerInfo.playerX + offsetX];
                    byte nextCode = tileGrid[PlayerInfo.playerY + offsetY][PlayerInfo.playerX + offsetX];
                    // This condition is the negation of canMoveTo for the cell ahead. When it
                    // holds, the walker tries to slide. A vertical heading turns left, or else
                    // right, when both the diagonal cell and the side cell are walkable; a
                    // horizontal heading prefers down, then up. Example: heading 1 with a wall
                    // above turns to heading 2 when the cells at (-1, -1) and (-1, 0) are
                    // walkable.
                    if ((nextCode < 71 || nextCode >= 81) && (nextCode < 91 || nextCode >= 119) && (!isPassableTile(nextCode) || nextCode < 81 || nextCode >= 91) && nextEvent != 0) {
                        if (heading == 0 || heading == 1) {
                            if (canMoveTo(offsetX - 1, offsetY) && canMoveTo(-1, 0)) {
                                heading = 2;
                            } else if (canMoveTo(offsetX + 1, offsetY) && canMoveTo(1, 0)) {
                                heading = 3;
                            }
                        } else if (heading == 2 || heading == 3) {
                            if (canMoveTo(offsetX, offsetY + 1) && canMoveTo(0, 1)) {
                                heading = 0;
                            } else if (canMoveTo(offsetX, offsetY - 1) && canMoveTo(0, -1)) {
                                heading = 1;
                            }
                        }
                        // Rebuilds the offsets for the heading chosen above. If no side was open,
                        // the heading is unchanged and the same blocked cell stays ahead.
                        offsetX = 0;
                        offsetY = 0;
                        if (heading == 0) {
                            offsetY = 1;
                        } else if (heading == 1) {
                            offsetY = -1;
                        } else if (heading == 2) {
                            offsetX = -1;
                        } else if (heading == 3) {
                            offsetX = 1;
                        }
                    }
                } else {
                    // The key has been released, so this cell is the last one walked.
                    turnPending = false;
                }
                // The exit, door and encounter tests run only when the cell read this frame lies
                // outside the walkable ranges 71 to 80 and 91 to 118. The exit test then narrows
                // this to 81 to 90.
                if ((tileCode < 101 || tileCode >= 119) && (tileCode < 91 || tileCode >= 101) && (tileCode < 71 || tileCode >= 81)) {
                    // Codes 81..90 are exits unless isPassableTile returns false for this field.
                    // The walker stores the current field in encounterDelay and shows the new
                    // field's name through messageLabel "1".
                    if (isPassableTile(tileCode) && tileCode >= 81 && tileCode < 91) {
                        stateTimer = 0;
                        inputEnabled = false;
                        needsRepaint = false;
                        encounterDelay = PlayerInfo.nowField;
                        // 99 holds updateLoadingScreen in place until the loader sets lastField
                        // again.
                        lastField = 99;
                        // returnState 5 is where updateLoadingScreen sends the view once the hold
                        // ends.
                        returnState = 5;
                        currentState = 9;
                        needsRepaint = true;
                        messageLabel = "1";
                        messageTimer = 1;
                        // Resource set 300 carries the exit tile code, which enterField uses
                        // to pick the destination.
                        resourceLoader.start(300, tileCode);
                        return;
                    }
                    // checkDoorTrigger may switch to state 7. The map is drawn here because the
                    // frame returns before the normal drawing below.
                    if (checkDoorTrigger()) {
                        inputEnabled = false;
                        stateTimer = 0;
                        needsRepaint = true;
                        frameRenderer.drawMap();
                        return;
                    }
                    // checkRandomEncounter is evaluated even in easy mode, so its random rolls are
                    // still used up; only the switch to state 2 is skipped. On the next frame,
                    // state 2 hands the battle load to setNextState.
                    if (checkRandomEncounter() && !easyMode) {
                        stateTimer = 0;
                        inputEnabled = false;
                        currentState = 2;
                        return;
                    }
                }
            }
        }
        // animTick cycles 0, 1, 2 on every walker frame, whether or not the player is walking.
        animTick++;
        if (animTick > 2) {
            animTick = 0;
        }
        frameRenderer.drawMap();
        // The caption box stays up for ten frames: messageTimer runs from 1 to 10 and is cleared
        // once it passes 10.
        if (messageTimer > 0) {
            screenGraphics.setColor(8537);
            screenGraphics.fillRect(frameRenderer.centerX - 60, 15, 120, 22);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(frameRenderer.centerX - 60, 15, 120, 22);
            screenGraphics.setColor(14417919);
            if (messageLabel.equals("1")) {
                screenGraphics.drawString(getSceneCaption(PlayerInfo.nowField), frameRenderer.centerX, 18, Graphics.TOP | Graphics.HCENTER);
            } else {
                screenGraphics.drawString(messageLabel, frameRenderer.centerX, 18, Graphics.TOP | Graphics.HCENTER);
            }
            messageTimer++;
            if (messageTimer > 10) {
                messageTimer = 0;
            }
        }
        // In field 1, needsRepaint stays set on every walker frame.
        if (PlayerInfo.nowField == 1 && currentState == 5) {
            needsRepaint = true;
        }
        inputEnabled = true;
    }

    /**
     * Scripted walk for state 7, entered through checkDoorTrigger. In field 3 it moves the player
     * left every frame using the same two-frame half-step scheme that movePlayer uses for heading
     * 2, without consulting the tiles. Starting from column 13 to 17, it takes 12 to 20 frames to
     * reach column 7. In every other field it only draws.
     */
    void updateFieldSpecial() {
        frameRenderer.drawMapSimple();
        switch (PlayerInfo.nowField) {
        case 3: 
            stepCounter++;
            if (stepCounter == 4) {
                stepCounter = 0;
            }
            if (stepCounter % 2 == 0) {
                if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX > 0) {
                    PlayerInfo.cameraX--;
                    PlayerInfo.playerX--;
                } else if (PlayerInfo.scrollOffsetX > -(tilesAcross - 1) * 2) {
                    PlayerInfo.scrollOffsetX--;
                    PlayerInfo.playerX--;
                }
            } else if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX > 0) {
                pendingDx = 1;
            } else if (PlayerInfo.scrollOffsetX > -(tilesAcross - 1) * 2) {
                PlayerInfo.scrollOffsetX--;
            }
            if (stepCounter % 2 == 0) {
                pendingDx = 0;
                pendingDy = 0;
            }
            // Reaching cell (7, 7) advances chapterStep and starts a battle through state 2 with
            // battleTransition set. That flag makes setupBattleUnits put a type 19 enemy in the
            // last slot and stops scrollBattle's retreat from ending the battle.
            if (PlayerInfo.playerX == 7 && PlayerInfo.playerY == 7) {
                PlayerInfo.chapterStep++;
                currentState = 2;
                battleTransition = true;
            }
            break;

        default: 
            break;
        }
        inputEnabled = true;
    }

    void drawLoadingScreen() {
        frameRenderer.drawLoadingScreen();
    }

    /**
     * Loading screen for state 9. Once stateTimer passes 13, it is pinned at 15 while lastField is
     * 99. When enterField changes lastField, the counters are cleared and the view switches to
     * returnState with input enabled. This method does not advance stateTimer itself.
     */
    void updateLoadingScreen() {
        frameRenderer.drawLoadingScreen();
        if (stateTimer > 13) {
            stateTimer = 15;
            if (lastField != 99) {
                lastField = 0;
                stateTimer = 0;
                stepCounter = 0;
                currentState = returnState;
                returnState = 0;
                inputEnabled = true;
            }
        }
    }

    /**
     * Battle intro, state 61. After five frames it snapshots the turn order so that
     * updateBattleResult can restore it, then enters the battle (state 63).
     */
    void updateBattleIntro() {
        frameRenderer.drawBattle();
        stateTimer++;
        if (stateTimer > 4) {
            stateTimer = 0;
            savedTurnOrder = turnOrder;
            savedSlots[0] = turnSlots[0];
            savedSlots[1] = turnSlots[1];
            savedSlots[2] = turnSlots[2];
            savedSlotsB[0] = turnSlotsB[0];
            savedSlotsB[1] = turnSlotsB[1];
            savedSlotsB[2] = turnSlotsB[2];
            for (int idx = 0; idx < units.length; idx++) {
                if (units[idx] != null) {
                    units[idx].prepareForBattle();
                }
            }
            currentState = 63;
        }
    }

    /**
     * Battle frame for state 63. updateBattleUnits moves everything and settles hits, then the
     * frame is drawn. Enemies not of type 21 then pick their next action, and the battle ends once
     * every enemy slot is empty.
     */
    void updateBattle() {
        updateBattleUnits();
        frameRenderer.drawBattleUnits();
        // Despite its name, allIdle stays 1 only when every slot in units is null. That happens
        // once all enemies have finished their defeat animation and been removed.
        int allIdle = 1;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null) {
                allIdle = 0;
                // attrs[4] holds the enemy type. A type 21 enemy never changes its action through
                // updateUnitAiWeights.
                if (units[idx].attrs[4] != 21) {
                    updateUnitAiWeights(units[idx]);
                }
            }
        }
        if (blinkToggle == 0) {
            blinkToggle = 1;
        } else {
            blinkToggle = 0;
        }
        // Victory. The scripted battles listed below give no experience or money; they only pass
        // stateTimer 1 to the result screen.
        if (allIdle != 0) {
            inputEnabled = false;
            encounterDelay = 111;
            // These field, chapter and step triples must match those in updateBattleResult, which
            // adds the party members for the chosen case. stateTimer 1 is the signal between them.
            if (PlayerInfo.nowField == 4 && PlayerInfo.chapter == 2 && PlayerInfo.chapterStep == 3) {
                battlePhase = 0;
                battleSubPhase = 1;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 4 && PlayerInfo.chapter == 3 && PlayerInfo.chapterStep == 2) {
                battlePhase = 0;
                battleSubPhase = 2;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 11 && PlayerInfo.chapter == 2 && PlayerInfo.chapterStep == 22) {
                battlePhase = 1;
                battleSubPhase = 2;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 14 && PlayerInfo.chapter == 3 && PlayerInfo.chapterStep == 15) {
                battlePhase = 1;
                battleSubPhase = 3;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 1) {
                battlePhase = 2;
                battleSubPhase = 4;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 2) {
                battlePhase = 1;
                battleSubPhase = 4;
                stateTimer = 1;
            } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 3) {
                battlePhase = 0;
                battleSubPhase = 3;
                stateTimer = 1;
            } else {
                // Ordinary victory. attackers counts the party members, and activeCount counts
                // those still standing (action code not 7). Experience is scaled by party size,
                // times 1.5 for two members and times 2 for three, then split among the standing
                // members. For example, 40 gathered with three members, one of them out, becomes
                // 80, or 40 each. The division runs only for a standing member, so activeCount is
                // at least 1 whenever it is reached.
                int activeCount = 0;
                int attackers = 0;
                for (int idx = 0; idx < 3; idx++) {
                    if (PlayerInfo.inParty[idx] == 1) {
                        attackers++;
                    }
                    if (PlayerInfo.inParty[idx] == 1 && unitStats[idx][0] != 7) {
                        activeCount++;
                    }
                }
                if (attackers == 2) {
                    accumulatedExp = accumulatedExp * 150 / 100;
                } else if (attackers == 3) {
                    accumulatedExp = accumulatedExp * 200 / 100;
                }
                for (int idx = 0; idx < 3; idx++) {
                    if (PlayerInfo.inParty[idx] == 1 && unitStats[idx][0] != 7) {
                        PlayerInfo.exp[idx] += accumulatedExp / activeCount;
                        // A level-up needs 10 * L * L + 2 * L experience: 12 at level 1 and 1020
                        // at level 10. At most one level is gained per battle, and because
                        // levelUpUnit zeroes exp, any surplus is not carried over.
                        if (PlayerInfo.exp[idx] >= 10 * (PlayerInfo.level[idx] * PlayerInfo.level[idx]) + 2 * PlayerInfo.level[idx]) {
                            levelUpUnit(idx);
                            unitMode[idx] = 1;
                        }
                    }
                }
                // payBattleReward adds the reward that setupBattleUnits gathered in lastField.
                // stateTimer 0 tells updateBattleResult that there is no scripted join.
                payBattleReward();
                stateTimer = 0;
            }
            phaseTimer = 0;
            currentState = 21;
        }
    }

    /**
     * Result screen for state 21. While phaseTimer is 0 it toggles walkFlag and accepts keys. Once
     * phaseTimer holds any other value, it applies a scripted party join if stateTimer is 1,
     * restores the turn order, clears the battle counters and loads the next scene.
     */
    void updateBattleResult() {
        frameRenderer.drawBattleResult();
        if (phaseTimer == 0) {
            if (walkFlag) {
                walkFlag = false;
            } else {
                walkFlag = true;
            }
            inputEnabled = true;
        } else {
            if (stateTimer == 1) {
                if (PlayerInfo.nowField == 4 && PlayerInfo.chapter == 2 && PlayerInfo.chapterStep == 3) {
                    PlayerInfo.inParty[1] = 1;
                } else if (PlayerInfo.nowField == 4 && PlayerInfo.chapter == 3 && PlayerInfo.chapterStep == 2) {
                    PlayerInfo.inParty[1] = 1;
                    PlayerInfo.inParty[2] = 1;
                } else if (PlayerInfo.nowField == 11 && PlayerInfo.chapter == 2 && PlayerInfo.chapterStep == 22) {
                    PlayerInfo.inParty[0] = 1;
                    PlayerInfo.inParty[2] = 1;
                } else if (PlayerInfo.nowField == 14 && PlayerInfo.chapter == 3 && PlayerInfo.chapterStep == 15) {
                    PlayerInfo.inParty[0] = 1;
                    PlayerInfo.inParty[2] = 1;
                } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 1) {
                    PlayerInfo.inParty[0] = 1;
                    PlayerInfo.inParty[1] = 1;
                } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 2) {
                    PlayerInfo.inParty[0] = 1;
                    PlayerInfo.inParty[2] = 1;
                } else if (PlayerInfo.nowField == 24 && PlayerInfo.chapter == 6 && PlayerInfo.chapterStep == 3) {
                    PlayerInfo.inParty[1] = 1;
                    PlayerInfo.inParty[2] = 1;
                }
                // Undoes any turn-order changes made during the battle, using the snapshot from
                // updateBattleIntro.
                turnOrder = savedTurnOrder;
                turnSlots[0] = savedSlots[0];
                turnSlots[1] = savedSlots[1];
                turnSlots[2] = savedSlots[2];
                turnSlotsB[0] = savedSlotsB[0];
                turnSlotsB[1] = savedSlotsB[1];
                turnSlotsB[2] = savedSlotsB[2];
                activeSlot = turnSlots[turnOrder];
            }
            phaseTimer = 0;
            stepCounter = 0;
            stateTimer = 0;
            battlePhase = 0;
            battleSubPhase = 0;
            pendingEnemyId = 0;
            enemyHold = 0;
            needsRepaint = false;
            unitMode[0] = 111;
            unitMode[1] = 111;
            unitMode[2] = 111;
            // A normal battle reloads through setNextState(61, 5). A battle started by the field 3
            // scripted walk clears battleTransition first, so later battles are ordinary, and
            // loads with (28, 3) instead.
            if (!battleTransition) {
                setNextState(61, 5);
            } else {
                battleTransition = false;
                setNextState(28, 3);
            }
        }
    }

    /**
     * Game-over sequence for state 28, entered from updateBattleUnits when no member is left
     * standing. battlePhase serves as the stage. Stage 0 waits until stateTimer exceeds max(width,
     * height) / 20, which takes 17 frames on 240 x 320, then frees the battle sprites and loads
     * the three game-over images. Stage 1 lasts until stateTimer * 15 exceeds half the width, 9
     * frames at width 240. Stage 2 restarts its counter every 10 frames.
     */
    void updateGameOverScreen() {
        frameRenderer.drawTransition();
        stateTimer++;
        if (battlePhase == 0 && stateTimer > Math.max(frameRenderer.screenWidth, frameRenderer.screenHeight) / 20) {
            stateTimer = 0;
            resourceLoader.clearImages(frameRenderer.battleSprites);
            frameRenderer.gameOverImages[0] = resourceLoader.loadPng("/image/action/game");
            frameRenderer.gameOverImages[1] = resourceLoader.loadPng("/image/action/over");
            frameRenderer.gameOverImages[2] = resourceLoader.loadPng("/image/action/game_over");
            battlePhase = 1;
        } else if (battlePhase == 1 && stateTimer * 15 > frameRenderer.screenWidth / 2) {
            stateTimer = 0;
            battlePhase = 2;
        } else if (battlePhase == 2 && stateTimer > 9) {
            stateTimer = 0;
        }
        inputEnabled = true;
    }

    /**
     * Called once per frame. The two statics are cleared first and raised again by the states that
     * need them, so they describe the state drawn in this frame. An exception in a state routine
     * is printed and the frame ends without rethrowing, leaving the state as the routine left it.
     */
    void renderFrame() {
        hideStatusBar = false;
        battleActive = false;
        try {
            // The screen is cleared only when screenGraphics has been assigned; the state routines
            // run even when it is null.
            if (screenGraphics != null) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, frameRenderer.screenWidth, frameRenderer.screenHeight);
                if (daytime) {
                    screenGraphics.setColor(7181055);
                    screenGraphics.fillRect(0, 0, frameRenderer.screenWidth, frameRenderer.screenHeight);
                }
            }
            // States not listed here draw nothing beyond the clear. The menu-type states 19, 35,
            // 39, 40 and 54 hide the status bar, which also turns the left soft key into fire in
            // handleKeyPressed.
            switch (currentState) {
            case 1: 
                updateLoading(currentState);
                break;

            case 2: 
                updateLoading(currentState);
                break;

            case 3: 
                daytime = true;
                updateTitleMenu();
                break;

            case 5: 
                battleActive = true;
                updateField();
                break;

            case 7: 
                updateFieldSpecial();
                break;

            case 9: 
                updateLoadingScreen();
                break;

            case 10: 
                frameRenderer.drawMinimap();
                break;

            case 19: 
                hideStatusBar = true;
                frameRenderer.drawGameMenu();
                needsRepaint = false;
                inputEnabled = true;
                break;

            case 21: 
                updateBattleResult();
                break;

            case 28: 
                updateGameOverScreen();
                break;

            case 35: 
                hideStatusBar = true;
                frameRenderer.drawExitPrompt();
                needsRepaint = false;
                inputEnabled = true;
                break;

            case 39: 
                hideStatusBar = true;
                frameRenderer.drawAboutScreen();
                needsRepaint = false;
                inputEnabled = true;
                break;

            case 40: 
                hideStatusBar = true;
                frameRenderer.drawItemObtained();
                needsRepaint = false;
                inputEnabled = true;
                break;

            case 54: 
                hideStatusBar = true;
                frameRenderer.drawExitConfirm();
                needsRepaint = false;
                inputEnabled = true;
                break;

            case 61: 
                updateBattleIntro();
                break;

            case 63: 
                battleActive = true;
                updateBattle();
                break;

            case 131: 
                updateHelpPages();
                break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * battleActive is raised in states 5 and 63, so the right soft key toggles the pause in both.
     * Unpausing does not use up the key: with battlePaused now false, the same right soft key goes
     * on to the state's handler. Pausing returns at once.
     */
    protected void handleKeyPressed(int keyCode) {
        // During a battle, the right soft key toggles the pause flag. While it is up every other
        // key is ignored.
        if (battleActive && keyCode == KeyCodes.KEY_SOFT_RIGHT) {
            if (battlePaused) {
                battlePaused = false;
            } else {
                debugMode = true;
                battlePaused = true;
            }
        }
        if (battlePaused) {
            return;
        }
        try {
            // On screens without the status bar, the left soft key acts as fire.
            if (hideStatusBar && keyCode == KeyCodes.KEY_SOFT_LEFT) {
                keyCode = KeyCodes.KEY_FIRE;
            }
            // The numeric keys 5, 2, 8, 4 and 6 become fire, up, down, left and right, so keypad
            // and navigation keys reach the handlers as the same codes.
            if (keyCode == KeyCodes.KEY_5) {
                keyCode = KeyCodes.KEY_FIRE;
            } else if (keyCode == KeyCodes.KEY_2) {
                keyCode = KeyCodes.KEY_UP;
            } else if (keyCode == KeyCodes.KEY_8) {
                keyCode = KeyCodes.KEY_DOWN;
            } else if (keyCode == KeyCodes.KEY_4) {
                keyCode = KeyCodes.KEY_LEFT;
            } else if (keyCode == KeyCodes.KEY_6) {
                keyCode = KeyCodes.KEY_RIGHT;
            }
            // States 10, 28, 35, 63 and 131 handle keys regardless of inputEnabled. The other
            // states drop keys until their update routine enables input again. Unlisted states
            // ignore every key.
            switch (currentState) {
            case 3: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onTitleMenuKey(keyCode);
                break;

            case 5: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onMapKey(keyCode);
                break;

            case 7: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onFieldEventKey(keyCode);
                break;

            case 10: 
                // The minimap closes only on fire, the right soft key or '*'.
                if (keyCode != KeyCodes.KEY_FIRE && keyCode != KeyCodes.KEY_SOFT_RIGHT && keyCode != KeyCodes.KEY_STAR) {
                    return;
                }
                currentState = 5;
                break;

            case 19: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onGameMenuKey(keyCode);
                break;

            case 21: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onBattleEndKey(keyCode);
                break;

            case 28: 
                playerInput.onGameOverKey(keyCode);
                break;

            case 35: 
                playerInput.onExitPromptKey(keyCode);
                break;

            case 39: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onAboutKey(keyCode);
                break;

            case 40: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onItemObtainedKey(keyCode);
                break;

            case 54: 
                if (!inputEnabled) {
                    return;
                }
                playerInput.onExitConfirmKey(keyCode);
                break;

            case 63: 
                playerInput.onBattleKey(keyCode);
                break;

            case 131: 
                playerInput.onHelpPagesKey(keyCode);
                break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Any key release stops the walk, not only the direction key that started it. updateField
     * still finishes the current cell first.
     */
    protected void handleKeyReleased(int keyCode) {
        keyHeld = false;
    }

    public void exitToMidlet() {
        canvas.shutdown();
    }

    /**
     * Starts a scene change. The view shows the progress bar in state 1, and the pair is passed
     * unchanged to ResourceLoader.start. stateTimer is zeroed so the next state counts from 0.
     */
    void setNextState(int state, int param) {
        stateTimer = 0;
        currentState = 1;
        needsRepaint = true;
        resourceLoader.start(state, param);
    }

    /**
     * Places the player at (col, row) and centres the camera on them, clamped to the map. A state
     * of 2 means a 40 x 50 map (largest indices 39 and 49); anything else means 22 x 22. Camera
     * overshoot is kept in scrollOffset as half-cells. With tilesAcross 8, col 3 gives cameraX -5,
     * so scrollOffsetX becomes -10 and cameraX 0. Col 37 gives 29, over the cap of 39 - 16 = 23,
     * so the offset is 12 and cameraX 23.
     */
    void placePlayer(int state, int col, int row) {
        int maxA;
        int maxB;
        if (state == 2) {
            maxA = 39;
            maxB = 49;
        } else {
            maxA = 21;
            maxB = 21;
        }
        PlayerInfo.playerX = (short)col;
        PlayerInfo.playerY = (short)row;
        PlayerInfo.cameraX = (short)(PlayerInfo.playerX - tilesAcross);
        PlayerInfo.cameraY = (short)(PlayerInfo.playerY - tilesDown);
        // scrollOffsetX and scrollOffsetY are written only when clamping, so a centred placement
        // keeps whatever offset was already there. enterField zeroes them through resetMoveState
        // on every entry except the first.
        if (PlayerInfo.cameraX < 0) {
            PlayerInfo.scrollOffsetX = (short)(PlayerInfo.cameraX * 2);
            PlayerInfo.cameraX = 0;
        } else if (PlayerInfo.cameraX > maxA - tilesAcross * 2) {
            PlayerInfo.scrollOffsetX = (short)((PlayerInfo.cameraX - (maxA - tilesAcross * 2)) * 2);
            PlayerInfo.cameraX = (short)(maxA - tilesAcross * 2);
        }
        if (PlayerInfo.cameraY < 0) {
            PlayerInfo.scrollOffsetY = (short)(PlayerInfo.cameraY * 2);
            PlayerInfo.cameraY = 0;
        } else if (PlayerInfo.cameraY > maxB - tilesDown * 2) {
            PlayerInfo.scrollOffsetY = (short)((PlayerInfo.cameraY - (maxB - tilesDown * 2)) * 2);
            PlayerInfo.cameraY = (short)(maxB - tilesDown * 2);
        }
    }

    /**
     * Zeroes the position, camera, scroll offsets and all walker state, so the next walk starts
     * from a clean cell boundary.
     */
    void resetMoveState() {
        PlayerInfo.playerX = 0;
        PlayerInfo.playerY = 0;
        PlayerInfo.cameraX = 0;
        PlayerInfo.cameraY = 0;
        PlayerInfo.scrollOffsetX = 0;
        PlayerInfo.scrollOffsetY = 0;
        offsetX = 0;
        offsetY = 0;
        pendingDx = 0;
        pendingDy = 0;
        heading = 0;
        nextHeading = 0;
        stepCounter = 0;
        turnPending = false;
        keyHeld = false;
    }

    /**
     * Sets up the starting party: slot 0 at level 10, slots 1 and 2 at level 1, all with full HP
     * and MP, plus 5000 money. Only slot 0 is placed in the party; updateBattleResult's scripted
     * branches can add the others.
     */
    void initStartupData() {
        dataStore.markStart();
        PlayerInfo.level[0] = 10;
        PlayerInfo.level[1] = 1;
        PlayerInfo.level[2] = 1;
        PlayerInfo.maxHp[0] = 45;
        PlayerInfo.maxHp[1] = 20;
        PlayerInfo.maxHp[2] = 25;
        PlayerInfo.hp[0] = 45;
        PlayerInfo.hp[1] = 20;
        PlayerInfo.hp[2] = 25;
        PlayerInfo.maxMp[0] = 10;
        PlayerInfo.maxMp[1] = 25;
        PlayerInfo.maxMp[2] = 35;
        PlayerInfo.mp[0] = 10;
        PlayerInfo.mp[1] = 25;
        PlayerInfo.mp[2] = 35;
        PlayerInfo.strength[0] = 7;
        PlayerInfo.strength[1] = 3;
        PlayerInfo.strength[2] = 5;
        PlayerInfo.magic[0] = 3;
        PlayerInfo.magic[1] = 7;
        PlayerInfo.magic[2] = 6;
        PlayerInfo.money = 5000;
        // Easy mode overrides money, levels, strength and skill levels, but leaves HP, MP and
        // magic at their normal values.
        if (easyMode) {
            PlayerInfo.money = 10000000;
            PlayerInfo.level[0] = 99;
            PlayerInfo.level[1] = 99;
            PlayerInfo.level[2] = 99;
            PlayerInfo.strength[0] = 5000;
            PlayerInfo.strength[1] = 5000;
            PlayerInfo.strength[2] = 5000;
            PlayerInfo.skillLevel[0] = 99;
            PlayerInfo.skillLevel[1] = 99;
            PlayerInfo.skillLevel[2] = 99;
        }
        PlayerInfo.inParty[0] = 1;
    }

    /**
     * Clears all progress before a new game or a load. The turn order is reset too, because
     * updateBattleResult restores it from saved values.
     */
    void loadGameData() {
        PlayerInfo.playTime = 0L;
        dataStore.clear(PlayerInfo.level);
        dataStore.clear(PlayerInfo.maxHp);
        dataStore.clear(PlayerInfo.hp);
        dataStore.clear(PlayerInfo.maxMp);
        dataStore.clear(PlayerInfo.mp);
        dataStore.clear(PlayerInfo.strength);
        dataStore.clear(PlayerInfo.magic);
        dataStore.clear(PlayerInfo.exp);
        PlayerInfo.nowField = 0;
        PlayerInfo.money = 0;
        dataStore.clear(PlayerInfo.items);
        dataStore.clear(PlayerInfo.skillLevel);
        dataStore.clear(PlayerInfo.bag);
        PlayerInfo.storyFlag = 0;
        PlayerInfo.eventCounter = 0;
        PlayerInfo.chapter = 0;
        PlayerInfo.chapterStep = 0;
        dataStore.clear(PlayerInfo.flags);
        dataStore.clear(PlayerInfo.inParty);
        resetMoveState();
        stateTimer = 0;
        resetTurnOrder();
    }

    /**
     * Restores the identity order, where position i holds slot i. It also makes slot 0 active and
     * clears both targets to 99.
     */
    void resetTurnOrder() {
        turnOrder = 0;
        turnSlots[0] = 0;
        turnSlots[1] = 1;
        turnSlots[2] = 2;
        turnSlotsB[0] = 0;
        turnSlotsB[1] = 1;
        turnSlotsB[2] = 2;
        activeSlot = 0;
        slotTargets[0] = 99;
        slotTargets[1] = 99;
    }

    /**
     * Applies one frame of a walk in direction dir. Even stepCounter values finish a cell and
     * change playerX or playerY; odd values do the half-step. While the scroll offset is 0 and the
     * camera is inside its limits, the camera moves with the player and the odd frame only sets
     * pendingDx or pendingDy. Otherwise the player moves across the screen and the offset changes
     * by one on both frames, two per cell. At the offset's far limit nothing moves.
     */
    void movePlayer(int dir) {
        switch (dir) {
        case 0: 
            // Leaving an edge reverses the same rule: a nonzero offset is walked back toward 0
            // first, and only then does the camera scroll again. With tilesDown 10 the offset
            // spans -18 to 18, nine cells either side of centre.
            if (stepCounter % 2 == 0) {
                // Scrolling down stops at mapRows - maxCellY. Example: 50 - 17 gives a highest
                // camera row of 33.
                if (PlayerInfo.scrollOffsetY == 0 && PlayerInfo.cameraY < mapRows - maxCellY) {
                    PlayerInfo.cameraY++;
                    PlayerInfo.playerY++;
                } else if (PlayerInfo.scrollOffsetY < (tilesDown - 1) * 2) {
                    PlayerInfo.scrollOffsetY++;
                    PlayerInfo.playerY++;
                }
            } else if (PlayerInfo.scrollOffsetY == 0 && PlayerInfo.cameraY < mapRows - maxCellY) {
                pendingDy = -1;
            } else if (PlayerInfo.scrollOffsetY < (tilesDown - 1) * 2) {
                PlayerInfo.scrollOffsetY++;
            }
            break;

        // Moving up, the camera stops at row 0 and the offset at -(tilesDown - 1) * 2.
        case 1: 
            if (stepCounter % 2 == 0) {
                if (PlayerInfo.scrollOffsetY == 0 && PlayerInfo.cameraY > 0) {
                    PlayerInfo.cameraY--;
                    PlayerInfo.playerY--;
                } else if (PlayerInfo.scrollOffsetY > -(tilesDown - 1) * 2) {
                    PlayerInfo.scrollOffsetY--;
                    PlayerInfo.playerY--;
                }
            } else if (PlayerInfo.scrollOffsetY == 0 && PlayerInfo.cameraY > 0) {
                pendingDy = 1;
            } else if (PlayerInfo.scrollOffsetY > -(tilesDown - 1) * 2) {
                PlayerInfo.scrollOffsetY--;
            }
            break;

        // Moving left mirrors moving right, with the camera stopping at column 0.
        case 2: 
            if (stepCounter % 2 == 0) {
                if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX > 0) {
                    PlayerInfo.cameraX--;
                    PlayerInfo.playerX--;
                } else if (PlayerInfo.scrollOffsetX > -(tilesAcross - 1) * 2) {
                    PlayerInfo.scrollOffsetX--;
                    PlayerInfo.playerX--;
                }
            } else if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX > 0) {
                pendingDx = 1;
            } else if (PlayerInfo.scrollOffsetX > -(tilesAcross - 1) * 2) {
                PlayerInfo.scrollOffsetX--;
            }
            break;

        case 3: 
            if (stepCounter % 2 == 0) {
                // The camera limit mapColumns - maxCellX is 23 when tilesAcross is 8 (40 - 17).
                if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX < mapColumns - maxCellX) {
                    PlayerInfo.cameraX++;
                    PlayerInfo.playerX++;
                } else if (PlayerInfo.scrollOffsetX < (tilesAcross - 1) * 2) {
                    PlayerInfo.scrollOffsetX++;
                    PlayerInfo.playerX++;
                }
            } else if (PlayerInfo.scrollOffsetX == 0 && PlayerInfo.cameraX < mapColumns - maxCellX) {
                pendingDx = -1;
            } else if (PlayerInfo.scrollOffsetX < (tilesAcross - 1) * 2) {
                PlayerInfo.scrollOffsetX++;
            }
            break;
        }
    }

    /**
     * True when the cell at (dx, dy) from the player can be walked on. That means plain floor, an
     * exit that isPassableTile reports true for, or a cell with event 0.
     */
    boolean canMoveTo(int dx, int dy) {
        byte tileEvent = tileEvents[PlayerInfo.playerY + dy][PlayerInfo.playerX + dx];
        byte tileCode = tileGrid[PlayerInfo.playerY + dy][PlayerInfo.playerX + dx];
        // Because of short-circuit order, isPassableTile, with its grid writes, runs only for
        // codes outside 71 to 80 and 91 to 118. This test is looser than the one updateField uses
        // to step: an event of 0 alone makes a cell count here, even when its code lies in 1 to
        // 50, which the step check rejects.
        if ((tileCode >= 71 && tileCode < 81) || (tileCode >= 91 && tileCode < 119) || (isPassableTile(tileCode) && tileCode >= 81 && tileCode < 91) || tileEvent == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any code that is not gated. It returns false only for the gated exit codes
     * listed for fields 0, 5 and 6. It also writes 0 into fixed grid
     * cells for those fields on every call.
     */
    boolean isPassableTile(byte tileCode) {
        boolean passable = true;
        // Field 0 gates exit 81 only while storyFlag is 2 and chapter is below 6. Fields 5 and 6
        // gate exits 82 and 83 at all times.
        switch (PlayerInfo.nowField) {
        case 0: 
            if (PlayerInfo.storyFlag == 2 && tileCode == 81 && PlayerInfo.chapter < 6) {
                passable = false;
                tileGrid[6][19] = 0;
            }
            break;

        case 5: 
            tileGrid[43][34] = 0;
            if (tileCode == 82) {
                passable = false;
            }
            break;

        case 6: 
            tileGrid[30][37] = 0;
            if (tileCode == 83) {
                passable = false;
            }
            break;
        }
        return passable;
    }

    /**
     * Loads a map and places the player. For kind 2, the exit code in the source field picks the
     * destination. Code 81 in field 3 leads to field 4 at (31, 4). In field 4, code 81 leads to
     * field 5 at (37, 20) and code 82 to field 3 at (4, 43). Code 81 in field 5 leads to field 4
     * at (2, 40), and code 82 in field 6 leads to field 5 at (34, 43). Other pairs keep the
     * current field and position.
     */
    void enterField(int kind, byte code) {
        // On the first call the image reload and walker reset are skipped, and the map comes from
        // initMapBuffersWithTiles plus loadActionImages(61). Every later call reloads the field
        // images, resets the walker and uses initMapBuffers.
        if (!firstRun) {
            resourceLoader.loadFieldImages();
            resetMoveState();
        }
        if (kind == 2) {
            switch (PlayerInfo.nowField) {
            case 3: 
                if (code == 81) {
                    PlayerInfo.nowField = 4;
                    placePlayer(kind, 31, 4);
                }
                break;

            case 4: 
                if (code == 81) {
                    PlayerInfo.nowField = 5;
                    placePlayer(kind, 37, 20);
                    break;
                }
                if (code == 82) {
                    PlayerInfo.nowField = 3;
                    placePlayer(kind, 4, 43);
                }
                break;

            case 5: 
                if (code == 81) {
                    PlayerInfo.nowField = 4;
                    placePlayer(kind, 2, 40);
                }
                break;

            case 6: 
                if (code == 82) {
                    PlayerInfo.nowField = 5;
                    placePlayer(kind, 34, 43);
                }
                break;
            }
        }
        // Writing lastField ends the hold that updateField set up with 99, which lets
        // updateLoadingScreen return to the walker.
        lastField = PlayerInfo.nowField;
        System.out.println("PlayerInfo.now_field = " + PlayerInfo.nowField);
        if (firstRun) {
            resourceLoader.initMapBuffersWithTiles(kind, code);
            resourceLoader.loadActionImages(STATE_MENU_PAGE_A);
            firstRun = false;
        } else {
            resourceLoader.initMapBuffers(kind, code);
        }
    }

    /**
     * Only field 3 has a trigger. Standing in row 7 at columns 13 to 17 starts the scripted walk
     * (state 7) facing left.
     */
    boolean checkDoorTrigger() {
        boolean triggered = false;
        switch (PlayerInfo.nowField) {
        case 3: 
            if (PlayerInfo.playerX >= 13 && PlayerInfo.playerX <= 17 && PlayerInfo.playerY == 7) {
                currentState = 7;
                heading = 2;
                triggered = true;
            }
            break;
        }
        return triggered;
    }

    /**
     * Decides at a cell boundary whether a random battle starts. Nothing happens until more than
     * 30 walking frames have passed since stateTimer was last reset, and fields 0, 9, 12 and 15
     * never roll. Fields 1 and 2 start an encounter when randomBelow(20) gives 1, and other fields
     * when randomBelow(12) gives 1. Items can then cancel it.
     */
    boolean checkRandomEncounter() {
        int rollSource = 0;
        boolean triggered = false;
        if (stateTimer > 30 && PlayerInfo.nowField != 0 && PlayerInfo.nowField != 9 && PlayerInfo.nowField != 12 && PlayerInfo.nowField != 15) {
            if (PlayerInfo.nowField == 1 || PlayerInfo.nowField == 2) {
                if (dataStore.randomBelow(20) == 1) {
                    rollSource = 1;
                }
            } else if (dataStore.randomBelow(12) == 1) {
                rollSource = 1;
            }
            if (rollSource == 1) {
                // level is the highest of the codes 86, 87 and 88 found in entry items[30 + idx *
                // 3 + 2] of any party member: 86 gives 1, 87 gives 2 and 88 gives 3.
                int level = 0;
                for (int idx = 0; idx < 3; idx++) {
                    if (PlayerInfo.inParty[idx] == 1) {
                        if (PlayerInfo.items[30 + idx * 3 + 2][0] == 86) {
                            if (level < 1) {
                                level = 1;
                            }
                        } else if (PlayerInfo.items[30 + idx * 3 + 2][0] == 87) {
                            if (level < 2) {
                                level = 2;
                            }
                        } else if (PlayerInfo.items[30 + idx * 3 + 2][0] == 88 && level < 3) {
                            level = 3;
                        }
                    }
                }
                // Level 0 keeps every encounter. Level 1 keeps it unless randomBelow(3) gives 2,
                // level 2 keeps it when randomBelow(2) gives 1, and level 3 only when
                // randomBelow(5) gives 3. If the rolls are spread evenly, that keeps two in three,
                // one in two and one in five.
                if (level == 0) {
                    triggered = true;
                } else if (level == 1 && dataStore.randomBelow(3) != 2) {
                    triggered = true;
                } else if (level == 2 && dataStore.randomBelow(2) == 1) {
                    triggered = true;
                } else if (level == 3 && dataStore.randomBelow(5) == 3) {
                    triggered = true;
                }
            }
        }
        return triggered;
    }

    /**
     * Places the party and creates the enemies for a new battle. The reward for winning is summed
     * into lastField as attrs[14] * level for each enemy. Enemies are created only in fields 3, 4
     * and 5, and only while flags[20] is not 1; otherwise the units array keeps whatever it
     * already held.
     */
    void setupBattleUnits(int arg) {
        // Here animTick becomes the projectile lifetime: (240 + 60) / 10 = 30 frames on a
        // 240-pixel screen.
        animTick = (byte)((frameRenderer.screenWidth + 60) / 10);
        lastField = 0;
        // scrollBattle ends the battle once battleScroll, starting at 350, passes 560 after
        // the scroll deltas are added.
        battleScroll = 350;
        unitStats[turnSlotsB[0]][2] = 60;
        unitStats[turnSlotsB[1]][2] = 25;
        unitStats[turnSlotsB[2]][2] = -10;
        int[] unitSlots = new int[4];
        byte[] spriteChoices = new byte[5];
        if (PlayerInfo.flags[20] != 1) {
            switch (PlayerInfo.nowField) {
            case 3: 
            case 4: 
            case 5: 
                int count = 3;
                spriteChoices[0] = 2;
                spriteChoices[1] = 3;
                spriteChoices[2] = 2;
                spriteChoices[3] = 3;
                // Three enemies, each of type 2 or 3: randomBelow(4) picks one of the first four
                // entries, which alternate between 2 and 3.
                for (int idx = 0; idx < count; idx++) {
                    unitSlots[idx] = spriteChoices[dataStore.randomBelow(4)];
                }
                // encounterLevel is 1 in field 5, 2 in field 4 and 3 in field 3, so the third Unit
                // argument is 2, 4 or 6.
                encounterLevel = 1;
                if (PlayerInfo.nowField == 5) {
                    encounterLevel = 1;
                }
                if (PlayerInfo.nowField == 4) {
                    encounterLevel = 2;
                }
                if (PlayerInfo.nowField == 3) {
                    encounterLevel = 3;
                }
                for (int idx = 0; idx < count; idx++) {
                    units[idx] = new Unit(unitSlots[idx], idx, encounterLevel * 2);
                    lastField += units[idx].attrs[14] * units[idx].level;
                }
                // After the field 3 scripted walk, the last enemy becomes type 19 with the
                // argument raised by 10 (16 in field 3), and its share of the reward is added as
                // well.
                if (battleTransition) {
                    if (units[count - 1] != null) {
                        units[count - 1] = null;
                    }
                    units[count - 1] = new Unit(19, count - 1, encounterLevel * 2 + 10);
                    lastField += units[count - 1].attrs[14] * units[count - 1].level;
                }
                break;
            }
        }
    }

    /**
     * Clears the enemies and every per-battle array and counter. It also clears battleTransition,
     * so running it between updateFieldSpecial raising that flag and setupBattleUnits reading it
     * would leave out the type 19 enemy.
     */
    void resetBattleState() {
        for (int idx = 0; idx < 4; idx++) {
            if (units[idx] != null) {
                units[idx] = null;
            }
        }
        dataStore.clear(unitStats);
        dataStore.clear(unitSprites);
        dataStore.clear(unitPositions);
        dataStore.clear(unitHitFlags);
        dataStore.clear(unitFlags);
        dataStore.clear(unitHitSides);
        dataStore.clear(unitDamageFlags);
        unitActive[0] = true;
        unitActive[1] = true;
        unitActive[2] = true;
        counterTimer = 0;
        animTick = 0;
        stateTimer = 0;
        blinkToggle = 0;
        encounterLevel = 1;
        accumulatedExp = 0;
        offsetX = 0;
        offsetY = 0;
        pendingDx = 0;
        pendingDy = 0;
        turnPending = false;
        roundCounter = 0;
        roundLimit = 100;
        battleTransition = false;
    }

    /**
     * One battle step per frame. Party slot 0 acts first. Then the low-resource flags and the
     * defeat check run, and finally every enemy animates, fires and is removed once its defeat
     * animation is done. The defeat check switches to state 28, but the rest of the frame still
     * runs.
     */
    void updateBattleUnits() {
        updateUnitAi();
        if (unitHitFlags[0] != 0) {
            countHitFlag(unitHitSides[0]);
        }
        // A member gets the HP flag below a third of maximum HP. With a maximum of 45 that means
        // 14 or less, since 45 / 3 = 15. Members that are collapsing (6), out (7) or not in the
        // party have both flags and timers cleared.
        for (int idx = 0; idx < 3; idx++) {
            if (PlayerInfo.inParty[turnSlotsB[idx]] == 1 && unitStats[turnSlotsB[idx]][0] != 6 && unitStats[turnSlotsB[idx]][0] != 7 && PlayerInfo.hp[turnSlotsB[idx]] < (PlayerInfo.maxHp[turnSlotsB[idx]] + sumUnitBonus(turnSlotsB[idx], 5)) / 3) {
                unitAttackFlags[turnSlotsB[idx]][0] = 1;
            } else {
                unitAttackFlags[turnSlotsB[idx]][0] = 0;
                unitAttackTimers[turnSlotsB[idx]][0] = 0;
            }
            if (PlayerInfo.inParty[turnSlotsB[idx]] == 1 && unitStats[turnSlotsB[idx]][0] != 6 && unitStats[turnSlotsB[idx]][0] != 7 && PlayerInfo.mp[turnSlotsB[idx]] < (PlayerInfo.maxMp[turnSlotsB[idx]] + sumUnitBonus(turnSlotsB[idx], 6)) / 3) {
                unitAttackFlags[turnSlotsB[idx]][1] = 1;
            } else {
                unitAttackFlags[turnSlotsB[idx]][1] = 0;
                unitAttackTimers[turnSlotsB[idx]][1] = 0;
            }
        }
        // Timers count only while their flag is set and stop at 8. The loop above has already
        // zeroed them wherever the flag dropped.
        for (int idx = 0; idx < 3; idx++) {
            if (unitAttackFlags[turnSlotsB[idx]][0] == 1 && unitAttackTimers[turnSlotsB[idx]][0] < 8) {
                unitAttackTimers[turnSlotsB[idx]][0]++;
            }
            if (unitAttackFlags[turnSlotsB[idx]][1] == 1 && unitAttackTimers[turnSlotsB[idx]][1] < 8) {
                unitAttackTimers[turnSlotsB[idx]][1]++;
            }
        }
        // Game over when every slot is either outside the party or has action code 7.
        if ((PlayerInfo.inParty[0] == 0 || PlayerInfo.inParty[0] == 1 && unitStats[0][0] == 7) && (PlayerInfo.inParty[1] == 0 || PlayerInfo.inParty[1] == 1 && unitStats[1][0] == 7) && (PlayerInfo.inParty[2] == 0 || PlayerInfo.inParty[2] == 1 && unitStats[2][0] == 7)) {
            currentState = 28;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null) {
                stepUnitAnimState(units[idx], idx);
                if (units[idx].shotTimer != 0) {
                    advanceUnitAnim(units[idx], idx, units[idx].shotType);
                }
                // Code 10 is set by the last frame of the defeat animation in stepUnitAnimState,
                // earlier in this same loop pass, so a defeated enemy disappears on that frame.
                // While flags[61] is 1 or 2, defeats of type 5 are counted in flags[62], and the
                // eighth such defeat sets flags[61] to 2.
                if (units[idx].attrs[0] == 10) {
                    if ((PlayerInfo.flags[61] == 1 || PlayerInfo.flags[61] == 2) && units[idx].attrs[4] == 5) {
                        PlayerInfo.flags[62]++;
                        if (PlayerInfo.flags[62] >= 8) {
                            PlayerInfo.flags[61] = 2;
                        }
                    }
                    units[idx] = null;
                    System.gc();
                }
            }
        }
    }

    /**
     * Runs one frame of party slot 0's action state machine. The action code in unitStats[0][0]
     * selects the branch, and unitStats[0][4] counts frames within it. The sprite ids are reset to
     * 99 first so that overlays appear only on the frames that set them.
     */
    void updateUnitAi() {
        unitFlags[0] = 0;
        unitSpriteSeq[0] = 99;
        unitSpriteSeqB[0] = 99;
        unitSprites[0][0] = 99;
        switch (unitStats[0][0]) {
        case 0: 
            if (currentState == 104 && turnOrder == 0) {
                if (messageTimer == 9) {
                    if (unitDamageFlags[0] == 1) {
                        selectedTarget = 1;
                    } else {
                        selectedTarget = 0;
                    }
                } else if (messageTimer == 11) {
                    selectedTarget = unitDamageFlags[0];
                } else if (roundCounter == 0) {
                    selectedTarget = 0;
                    scrollY = 0;
                }
            }
            // Idle: pose 0 and a vertical offset that alternates between -7 and -8.
            unitStats[0][1] = 0;
            if (unitStats[0][3] == -7) {
                unitStats[0][3] = -8;
            } else {
                unitStats[0][3] = -7;
            }
            // When another slot leads, slot 0 holds its place in formation. The target gap to the
            // leader is 35 * (turnSlots[turnOrder] - turnSlots[0]), so 35, 70, -35 or -70. A gap
            // that is too small starts a step in direction 3, which raises x, unless an enemy is
            // level with or past slot 0; in that case slot 0 may attack instead. A gap that is too
            // large starts direction 2, and an exact gap may attack. Example: target 35 and gap 20
            // give direction 3.
            if (turnOrder != 0) {
                int gap = unitStats[0][2] - unitStats[turnOrder][2];
                if (turnSlots[0] == 0) {
                    if (turnSlots[turnOrder] == 1) {
                        if (gap < 35) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > 35) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    } else if (turnSlots[turnOrder] == 2) {
                        if (gap < 70) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > 70) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    }
                } else if (turnSlots[0] == 1) {
                    if (turnSlots[turnOrder] == 0) {
                        if (gap < -35) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > -35) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    } else if (turnSlots[turnOrder] == 2) {
                        if (gap < 35) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > 35) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    }
                } else if (turnSlots[0] == 2) {
                    if (turnSlots[turnOrder] == 0) {
                        if (gap < -70) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > -70) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    } else if (turnSlots[turnOrder] == 1) {
                        if (gap < -35) {
                            if (hasUnitInRange(0)) {
                                tryUnitAction(0, false);
                            } else {
                                unitStats[0][0] = 1;
                                unitStats[0][5] = 3;
                            }
                        } else if (gap > -35) {
                            unitStats[0][0] = 1;
                            unitStats[0][5] = 2;
                        } else {
                            tryUnitAction(0, false);
                        }
                    }
                }
            }
            break;

        // Step: 6 pixels per frame, or a scrollBattle of the same size when slot 0 leads. A
        // direction 3 step does not move while an enemy is level with or past slot 0. The step
        // ends after four frames, or earlier when a following slot 0 snaps to its home x.
        case 1: 
            if (currentState == 104 && turnOrder == 0 && messageTimer != 1 && messageTimer != 3) {
                selectedTarget = 0;
                scrollY = 0;
            }
            unitStats[0][3] = 0;
            if (unitStats[0][5] == 2) {
                // When this slot leads, a move scrolls the whole battle through scrollBattle
                // instead of moving the unit.
                if (turnOrder == 0) {
                    scrollBattle(6);
                } else {
                    unitStats[0][2] -= 6;
                }
            } else if (unitStats[0][5] == 3 && !hasUnitInRange(0)) {
                if (turnOrder == 0) {
                    scrollBattle(-6);
                } else {
                    unitStats[0][2] += 6;
                }
            }
            unitStats[0][4]++;
            // Within ±6 of the target gap, x snaps to the home value 60 - 35 * turnSlots[0] (60,
            // 25 or -10), and reaching that value ends the step. Example: with turnSlots[0] at 0,
            // a target of 35 and a gap of 33 snap x to 60.
            if (turnOrder != 0) {
                int gap = unitStats[0][2] - unitStats[turnOrder][2];
                if (turnSlots[0] == 0) {
                    if (turnSlots[turnOrder] == 1) {
                        if (gap > 29 && gap < 41) {
                            unitStats[0][2] = 60;
                        }
                    } else if (turnSlots[turnOrder] == 2 && gap > 64 && gap < 76) {
                        unitStats[0][2] = 60;
                    }
                } else if (turnSlots[0] == 1) {
                    if (turnSlots[turnOrder] == 0) {
                        if (gap > -41 && gap < -29) {
                            unitStats[0][2] = 25;
                        }
                    } else if (turnSlots[turnOrder] == 2 && gap > 29 && gap < 41) {
                        unitStats[0][2] = 25;
                    }
                } else if (turnSlots[0] == 2) {
                    if (turnSlots[turnOrder] == 0) {
                        if (gap > -76 && gap < -64) {
                            unitStats[0][2] = -10;
                        }
                    } else if (turnSlots[turnOrder] == 1 && gap > -41 && gap < -29) {
                        unitStats[0][2] = -10;
                    }
                }
                if (unitStats[0][2] == 60 - 35 * turnSlots[0]) {
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                }
            }
            if (unitStats[0][4] == 4) {
                unitStats[0][4] = 0;
                unitStats[0][0] = 0;
            }
            // The pose alternates: 2 on even frame counts, otherwise the count itself, 1 or 3.
            if (unitStats[0][4] % 2 == 0) {
                unitStats[0][1] = 2;
            } else {
                unitStats[0][1] = unitStats[0][4];
            }
            break;

        // Dash. Direction 2 moves 15 pixels per frame with poses 7 and 8. Direction 3 moves 15 the
        // other way with poses 5 and 6, unless an enemy is at or past slot 0. A following slot 0
        // dashes for one frame, then counterTimer 2 switches to a four-pixel glide for three
        // frames that ends in idle. A leading slot 0 keeps dashing until its action code is
        // changed from outside this branch.
        case 2: 
            unitSprites[0][0] = 0;
            if (counterTimer == 2) {
                unitStats[0][1] = 0;
                unitStats[0][3] = -7;
                if (unitStats[0][5] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(4);
                    } else {
                        unitStats[0][2] -= 4;
                    }
                } else if (unitStats[0][5] == 3 && !hasUnitInRange(0)) {
                    if (turnOrder == 0) {
                        scrollBattle(-4);
                    } else {
                        unitStats[0][2] += 4;
                    }
                }
                unitStats[0][4]++;
                if (unitStats[0][4] == 3) {
                    counterTimer = 0;
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                    unitActive[0] = true;
                }
            } else {
                unitStats[0][3] = 0;
                if (unitStats[0][5] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(15);
                    } else {
                        unitStats[0][2] -= 15;
                    }
                    if (unitStats[0][1] == 7) {
                        unitStats[0][1] = 8;
                    } else {
                        unitStats[0][1] = 7;
                    }
                } else if (unitStats[0][5] == 3) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-15);
                        } else {
                            unitStats[0][2] += 15;
                        }
                    }
                    if (unitStats[0][1] == 5) {
                        unitStats[0][1] = 6;
                    } else {
                        unitStats[0][1] = 5;
                    }
                }
                if (turnPending) {
                    turnPending = false;
                } else {
                    turnPending = true;
                }
                if (turnOrder != 0) {
                    counterTimer = 2;
                    unitActive[0] = false;
                }
            }
            break;

        // Skill. unitStats[0][6] selects a script driven by the frame counter. Each script sets
        // poses and sprite triples per frame, calls startUnitAttack on its hit frames, and returns
        // to idle by zeroing codes 0, 4 and 6. The scripts below last from 5 to 8 frames.
        case 3: 
            unitStats[0][4]++;
            switch (unitStats[0][6]) {
            case 0: 
                if (unitStats[0][4] == 1) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitSprites[0][0] = 20;
                    unitSprites[0][1] = 0;
                    unitSprites[0][2] = 0;
                    unitStats[0][1] = 18;
                    unitStats[0][3] = 0;
                } else if (unitStats[0][4] == 2) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitSprites[0][0] = 21;
                    unitSprites[0][1] = -17;
                    unitSprites[0][2] = 0;
                    unitStats[0][1] = 19;
                    unitStats[0][3] -= 30;
                    unitSpriteSeq[0] = 6;
                    unitSpriteSeq[1] = -14;
                    unitSpriteSeq[2] = -8;
                } else if (unitStats[0][4] == 3) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitSprites[0][0] = 22;
                    unitSprites[0][1] = -35;
                    unitSprites[0][2] = 0;
                    unitStats[0][1] = 20;
                    unitSpriteSeq[0] = 7;
                    unitSpriteSeq[1] = 6;
                    unitSpriteSeq[2] = 5;
                    unitSpriteSeqB[0] = 5;
                    unitSpriteSeqB[1] = 16;
                    unitSpriteSeqB[2] = 3;
                    // Hit frame of skill 0: enemies whose x is below slot 0's x + 8 are struck
                    // with mode 0.
                    startUnitAttack(0, 0, 8, 0, 0);
                } else if (unitStats[0][4] == 4) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitStats[0][1] = 20;
                    unitStats[0][3] += 10;
                    unitSpriteSeq[0] = 7;
                    unitSpriteSeq[1] = 6;
                    unitSpriteSeq[2] = 5;
                } else if (unitStats[0][4] == 5 || unitStats[0][4] == 6) {
                    unitStats[0][1] = 18;
                    if (unitStats[0][4] == 5) {
                        if (!hasUnitInRange(0)) {
                            if (turnOrder == 0) {
                                scrollBattle(-8);
                            } else {
                                unitStats[0][2] += 8;
                            }
                        }
                        unitStats[0][3] += 20;
                    }
                } else if (unitStats[0][4] == 7) {
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][4] = 0;
                    unitStats[0][6] = 0;
                    unitActive[0] = true;
                }
                break;

            // Skill 1 strikes on its first frame with range 3 and hands back control (unitActive)
            // on frame 2, before the pose finishes on frame 6.
            case 1: 
                if (unitStats[0][4] == 1) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 14;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 0;
                    unitSpriteSeq[1] = 14;
                    unitSpriteSeq[2] = -13;
                    unitSpriteSeqB[0] = 0;
                    unitSpriteSeqB[1] = 14;
                    unitSpriteSeqB[2] = -23;
                    startUnitAttack(0, 0, 3, 0, 0);
                } else if (unitStats[0][4] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 13;
                    unitSpriteSeq[0] = 1;
                    unitSpriteSeq[1] = -22;
                    unitSpriteSeq[2] = -4;
                    unitSpriteSeqB[0] = 1;
                    unitSpriteSeqB[1] = 12;
                    unitSpriteSeqB[2] = -5;
                    unitActive[0] = true;
                } else if (unitStats[0][4] == 3 || unitStats[0][4] == 4 || unitStats[0][4] == 5 || unitStats[0][4] == 6) {
                    unitStats[0][1] = 13;
                    unitSpriteSeq[0] = 1;
                    unitSpriteSeq[1] = -22;
                    unitSpriteSeq[2] = -4;
                    if (unitStats[0][4] == 6) {
                        unitStats[0][4] = 0;
                        unitStats[0][0] = 0;
                        unitStats[0][6] = 0;
                        if (currentState == 104 && turnOrder == 0) {
                            selectedTarget = 0;
                            scrollY = 0;
                        }
                    }
                }
                break;

            case 2: 
                if (unitStats[0][4] == 1) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 14;
                    unitSpriteSeq[0] = 2;
                    unitSpriteSeq[1] = 17;
                    unitSpriteSeq[2] = -2;
                    unitSpriteSeqB[0] = 2;
                    unitSpriteSeqB[1] = 16;
                    unitSpriteSeqB[2] = 6;
                    startUnitAttack(0, 0, 5, 0, 0);
                } else if (unitStats[0][4] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 15;
                    unitSpriteSeq[0] = 3;
                    unitSpriteSeq[1] = -7;
                    unitSpriteSeq[2] = -29;
                    unitSpriteSeqB[0] = 3;
                    unitSpriteSeqB[1] = 18;
                    unitSpriteSeqB[2] = -17;
                    unitActive[0] = true;
                } else if (unitStats[0][4] == 3 || unitStats[0][4] == 4 || unitStats[0][4] == 5 || unitStats[0][4] == 6) {
                    unitStats[0][1] = 15;
                    unitSpriteSeq[0] = 3;
                    unitSpriteSeq[1] = -7;
                    unitSpriteSeq[2] = -29;
                } else if (unitStats[0][4] == 7) {
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][4] = 0;
                    unitStats[0][6] = 0;
                    if (currentState == 104 && turnOrder == 0) {
                        selectedTarget = 0;
                        scrollY = 0;
                    }
                }
                break;

            case 3: 
                if (unitStats[0][4] == 1) {
                    unitStats[0][1] = 16;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 4;
                    unitSpriteSeq[1] = -26;
                    unitSpriteSeq[2] = -28;
                } else if (unitStats[0][4] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 17;
                    unitFlags[0] = 7;
                    unitSpriteSeq[0] = 5;
                    unitSpriteSeq[1] = -3;
                    unitSpriteSeq[2] = 8;
                    unitSpriteSeqB[0] = 4;
                    unitSpriteSeqB[1] = 24;
                    unitSpriteSeqB[2] = 8;
                    startUnitAttack(0, 0, 15, 0, 0);
                    unitActive[0] = true;
                } else if (unitStats[0][4] == 3) {
                    unitStats[0][1] = 17;
                    unitFlags[0] = 7;
                    unitSpriteSeq[0] = 5;
                    unitSpriteSeq[1] = -3;
                    unitSpriteSeq[2] = 8;
                } else if (unitStats[0][4] == 4 || unitStats[0][4] == 5) {
                    unitStats[0][1] = 17;
                    unitFlags[0] = 7;
                    unitSpriteSeq[0] = 5;
                    unitSpriteSeq[1] = -3;
                    unitSpriteSeq[2] = 8;
                } else if (unitStats[0][4] == 6) {
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][6] = 0;
                    if (currentState == 104 && turnOrder == 0) {
                        selectedTarget = 0;
                        scrollY = 0;
                    }
                }
                break;

            case 4: 
                if (unitStats[0][4] == 1) {
                    if (turnOrder == 0) {
                        scrollBattle(-4);
                    } else {
                        unitStats[0][2] += 4;
                    }
                    unitStats[0][1] = 6;
                    unitStats[0][3] = 0;
                } else if (unitStats[0][4] == 2 || unitStats[0][4] == 3) {
                    unitStats[0][1] = 24;
                    unitStats[0][3] = 0;
                    unitFlags[0] = 7;
                    if (turnOrder == 0) {
                        scrollBattle(-4);
                    } else {
                        unitStats[0][2] += 4;
                    }
                    startUnitAttack(0, 0, 5, 0, 0);
                    if (unitStats[0][4] == 2) {
                        unitActive[0] = true;
                    }
                } else if (unitStats[0][4] == 4 || unitStats[0][4] == 5 || unitStats[0][4] == 6) {
                    unitStats[0][1] = 18;
                } else if (unitStats[0][4] == 7) {
                    unitStats[0][0] = 0;
                    unitStats[0][4] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][6] = 0;
                }
                break;

            case 5: 
                if (unitStats[0][4] == 1) {
                    unitStats[0][1] = 16;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 4;
                    unitSpriteSeq[1] = -26;
                    unitSpriteSeq[2] = -28;
                } else if (unitStats[0][4] == 2 || unitStats[0][4] == 3 || unitStats[0][4] == 4) {
                    unitStats[0][1] = 17;
                    unitFlags[0] = 7;
                    unitSpriteSeq[0] = 5;
                    unitSpriteSeq[1] = -3;
                    unitSpriteSeq[2] = 8;
                    if (unitStats[0][4] == 2) {
                        unitSpriteSeqB[0] = 4;
                        unitSpriteSeqB[1] = 24;
                        unitSpriteSeqB[2] = 8;
                    } else if (unitStats[0][4] == 3 && unitHitFlags[0] == 0) {
                        unitPositions[0][3] = 0;
                        unitPositions[0][1] = unitStats[0][2] + 8;
                        unitHitFlags[0] = 1;
                        unitHitSides[0] = 0;
                    }
                } else if (unitStats[0][4] == 5) {
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][6] = 0;
                    unitActive[0] = true;
                    if (currentState == 104 && turnOrder == 0) {
                        selectedTarget = 0;
                        scrollY = 0;
                    }
                }
                break;

            case 7: 
                if (unitStats[0][4] == 1) {
                    unitStats[0][1] = 16;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 4;
                    unitSpriteSeq[1] = -26;
                    unitSpriteSeq[2] = -28;
                } else if (unitStats[0][4] == 2 || unitStats[0][4] == 3 || unitStats[0][4] == 4) {
                    unitStats[0][1] = 17;
                    unitFlags[0] = 7;
                    unitSpriteSeq[0] = 5;
                    unitSpriteSeq[1] = -3;
                    unitSpriteSeq[2] = 8;
                    if (unitStats[0][4] == 2) {
                        unitSpriteSeqB[0] = 4;
                        unitSpriteSeqB[1] = 24;
                        unitSpriteSeqB[2] = 8;
                        unitSprites[0][0] = 2;
                        unitSprites[0][1] = 5;
                        unitSprites[0][2] = -8;
                    } else if (unitStats[0][4] == 3) {
                        unitSprites[0][0] = 3;
                        unitSprites[0][1] = 9;
                        unitSprites[0][2] = -4;
                    } else if (unitStats[0][4] == 4 && unitHitFlags[0] == 0) {
                        unitPositions[0][3] = 0;
                        unitPositions[0][1] = unitStats[0][2];
                        unitHitFlags[0] = 1;
                        unitHitSides[0] = 2;
                    }
                } else if (unitStats[0][4] == 5) {
                    unitStats[0][4] = 0;
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][6] = 0;
                    unitActive[0] = true;
                }
                break;

            case 9: 
                if (unitStats[0][4] == 1) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 21;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 8;
                    unitSpriteSeq[1] = 16;
                    unitSpriteSeq[2] = -6;
                    unitSpriteSeqB[0] = 6;
                    unitSpriteSeqB[1] = 15;
                    unitSpriteSeqB[2] = 3;
                } else if (unitStats[0][4] == 2) {
                    if (turnOrder == 0) {
                        scrollBattle(-2);
                    } else {
                        unitStats[0][2] += 2;
                    }
                    unitStats[0][1] = 21;
                    unitSpriteSeq[0] = 9;
                    unitSpriteSeq[1] = 5;
                    unitSpriteSeq[2] = -34;
                    unitSpriteSeqB[0] = 7;
                    unitSpriteSeqB[1] = 27;
                    unitSpriteSeqB[2] = -4;
                    startUnitAttack(0, 0, 10, 1, 0);
                } else if (unitStats[0][4] == 3) {
                    unitStats[0][1] = 22;
                    unitSpriteSeq[0] = 10;
                    unitSpriteSeq[1] = -29;
                    unitSpriteSeq[2] = -18;
                    unitSpriteSeqB[0] = 8;
                    unitSpriteSeqB[1] = -1;
                    unitSpriteSeqB[2] = -28;
                } else if (unitStats[0][4] < 4 || unitStats[0][4] > 7) {
                    if (unitStats[0][4] == 8) {
                        unitStats[0][4] = 0;
                        unitStats[0][0] = 0;
                        unitStats[0][1] = 0;
                        unitStats[0][3] = -7;
                        unitStats[0][6] = 0;
                        if (currentState == 104 && turnOrder == 0) {
                            selectedTarget = 0;
                            scrollY = 0;
                        }
                    }
                } else if (unitStats[0][4] == 4) {
                    unitSpriteSeqB[0] = 9;
                    unitSpriteSeqB[1] = -16;
                    unitSpriteSeqB[2] = -2;
                    unitActive[0] = true;
                }
                break;

            case 10: 
                if (unitStats[0][4] == 1) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitStats[0][1] = 21;
                    unitStats[0][3] = 0;
                    unitSpriteSeq[0] = 2;
                    unitSpriteSeq[1] = 20;
                    unitSpriteSeq[2] = -5;
                } else if (unitStats[0][4] == 2) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitStats[0][1] = 22;
                    unitSpriteSeq[0] = 13;
                    unitSpriteSeq[1] = -30;
                    unitSpriteSeq[2] = -16;
                } else if (unitStats[0][4] == 3 || unitStats[0][4] == 4 || unitStats[0][4] == 5) {
                    if (!hasUnitInRange(0)) {
                        if (turnOrder == 0) {
                            scrollBattle(-8);
                        } else {
                            unitStats[0][2] += 8;
                        }
                    }
                    unitStats[0][1] = 6;
                    unitFlags[0] = 8;
                    unitSpriteSeq[0] = 14;
                    unitSpriteSeq[1] = 21;
                    unitSpriteSeq[2] = -16;
                    if (unitStats[0][4] == 3) {
                        unitSprites[0][0] = 20;
                        unitSprites[0][1] = -10;
                        unitSprites[0][2] = 0;
                        unitSpriteSeqB[0] = 11;
                        unitSpriteSeqB[1] = 34;
                        unitSpriteSeqB[2] = 16;
                    } else if (unitStats[0][4] == 4) {
                        unitSprites[0][0] = 21;
                        unitSprites[0][1] = -23;
                        unitSprites[0][2] = 0;
                        unitSpriteSeqB[0] = 12;
                        unitSpriteSeqB[1] = 27;
                        unitSpriteSeqB[2] = -8;
                        // Skill 10 strikes on frame 4 with range 12 and mode 2. Mode 2 marks the
                        // enemies it hits for the 50-pixel throw in stepUnitAnimState.
                        startUnitAttack(0, 0, 12, 2, 0);
                    } else if (unitStats[0][4] == 5) {
                        unitSprites[0][0] = 22;
                        unitSprites[0][1] = -33;
                        unitSprites[0][2] = 0;
                    }
                } else if (unitStats[0][4] == 6 || unitStats[0][4] == 7) {
                    unitStats[0][1] = 18;
                } else if (unitStats[0][4] == 8) {
                    unitStats[0][0] = 0;
                    unitStats[0][1] = 0;
                    unitStats[0][3] = -7;
                    unitStats[0][4] = 0;
                    unitStats[0][6] = 0;
                    unitActive[0] = true;
                }
                break;
            }
            break;

        // Reaction to an enemy hit, set by engageUnits: three frames of pose 9 moving 2 pixels per
        // frame the way direction 2 does, then idle with control restored.
        case 4: 
            unitStats[0][3] = 0;
            unitStats[0][4]++;
            if (unitStats[0][4] < 4) {
                unitStats[0][1] = 9;
                if (turnOrder == 0) {
                    scrollBattle(2);
                } else {
                    unitStats[0][2] -= 2;
                }
                if (unitStats[0][4] == 1) {
                    if (dataStore.randomBelow(2) == 0 || dataStore.randomBelow(2) != 0) {
                        ;
                    }
                } else if (unitStats[0][4] == 2) {
                    unitSprites[0][0] = 0;
                    unitSprites[0][1] = 5;
                    unitSprites[0][2] = -18;
                } else if (unitStats[0][4] == 3) {
                    unitSprites[0][0] = 1;
                    unitSprites[0][1] = 8;
                    unitSprites[0][2] = -11;
                }
            } else {
                unitStats[0][7] = 0;
                unitStats[0][0] = 0;
                unitStats[0][1] = 0;
                unitStats[0][3] = -7;
                unitStats[0][4] = 0;
                unitStats[0][6] = 0;
                unitActive[0] = true;
            }
            break;

        // Reaction to an enemy miss, set by engageUnits: like code 4, but with pose 23 and overlay
        // frames 11 to 13.
        case 5: 
            unitStats[0][3] = 0;
            unitStats[0][4]++;
            if (unitStats[0][4] < 4) {
                unitStats[0][1] = 23;
                if (turnOrder == 0) {
                    scrollBattle(2);
                } else {
                    unitStats[0][2] -= 2;
                }
                unitSpriteSeq[0] = 11;
                unitSpriteSeq[1] = 0;
                unitSpriteSeq[2] = -15;
                unitSprites[0][0] = 10 + unitStats[0][4];
            } else {
                unitStats[0][0] = 0;
                unitStats[0][1] = 0;
                unitStats[0][3] = -7;
                unitStats[0][4] = 0;
                unitStats[0][6] = 0;
                unitActive[0] = true;
            }
            break;

        // Collapse, set when HP reaches 0 (engageUnits puts HP back to 1). Over eight frames x
        // drops by 56 in total (10, 10, 10, 10, 5, 5, 3, 3) along a small arc, and the collapse
        // ends with code 7, after which the member counts as out.
        case 6: 
            unitStats[0][4]++;
            if (unitStats[0][4] == 1) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 10;
                unitStats[0][3] -= 10;
            } else if (unitStats[0][4] == 2) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 10;
                unitStats[0][3] -= 10;
            } else if (unitStats[0][4] == 3) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 10;
                unitStats[0][3] += 10;
            } else if (unitStats[0][4] == 4) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 10;
                unitStats[0][3] += 10;
            } else if (unitStats[0][4] == 5) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 5;
                unitStats[0][3] += 5;
            } else if (unitStats[0][4] == 6) {
                unitStats[0][1] = 11;
                unitStats[0][2] -= 5;
                unitStats[0][3] += 5;
            } else if (unitStats[0][4] == 7) {
                unitStats[0][1] = 10;
                unitStats[0][2] -= 3;
                unitStats[0][3] -= 3;
            } else if (unitStats[0][4] == 8) {
                unitStats[0][1] = 11;
                unitStats[0][2] -= 3;
                unitStats[0][3] = 0;
                unitStats[0][0] = 7;
                unitStats[0][4] = 0;
                unitActive[0] = true;
            }
            break;

        // Out of the fight: holds pose 11 until the action code is changed from outside.
        case 7: 
            unitStats[0][1] = 11;
            break;

        // Like code 5 but without moving x. While slot 0 has this code, rollHitChance lets no
        // enemy attack land.
        case 9: 
            unitStats[0][3] = 0;
            unitStats[0][4]++;
            if (unitStats[0][4] < 4) {
                unitStats[0][1] = 23;
                unitSpriteSeq[0] = 11;
                unitSpriteSeq[1] = 0;
                unitSpriteSeq[2] = -15;
            } else {
                unitStats[0][0] = 0;
                unitStats[0][1] = 0;
                unitStats[0][3] = -7;
                unitStats[0][4] = 0;
                unitStats[0][6] = 0;
                unitActive[0] = true;
            }
            break;
        }
    }

    /**
     * Called every battle frame while unitHitFlags[0] is nonzero, so the flag also counts the
     * frames since the effect started.
     */
    void countHitFlag(int side) {
        unitHitFlags[0]++;
        if (unitHitFlags[0] == 2 && side != 3) {
            ;
        }
    }

    /**
     * Moves an enemy projectile 15 pixels toward lower x per frame. When its timer reaches
     * animTick it expires. Before that, the first standing party member in turnSlotsB order is hit
     * once the projectile's position (shot[1] + shot[3]) is no more than 5 above that member's x.
     * The member takes an engageUnits hit of kind 6, or kind 7 for shot type 7, and the shot ends.
     */
    void advanceUnitAnim(Unit unit, int idx, int mode) {
        unit.shotTimer++;
        switch (mode) {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 6: 
            unit.shot[0] = 14;
            // shot[3] collects the deltas that scrollBattle adds, so the sum stays in battle
            // coordinates while the leader scrolls.
            unit.shot[1] -= 15;
            unit.shot[2] = -17;
            if (unit.shotTimer >= animTick) {
                unit.shot[1] = 0;
                unit.shotTimer = 0;
                break;
            }

            for (int slot = 0; slot < 3; slot++) {
                if (PlayerInfo.inParty[turnSlotsB[slot]] != 0 && unitStats[turnSlotsB[slot]][0] != 6 && unitStats[turnSlotsB[slot]][0] != 7) {
                    if (unitStats[turnSlotsB[slot]][2] - (unit.shot[1] + unit.shot[3]) >= -5) {
                        engageUnits(turnSlotsB[slot], idx, 3, 0, 6);
                        unit.shot[1] = 0;
                        unit.shotTimer = 0;
                        return;
                    }
                }
            }
            break;

        case 7: 
            unit.shot[0] = 15;
            unit.shot[1] -= 15;
            unit.shot[2] = 0;
            if (unit.shotTimer >= animTick) {
                unit.shot[1] = 0;
                unit.shotTimer = 0;
                break;
            }

            for (int slot = 0; slot < 3; slot++) {
                if (PlayerInfo.inParty[turnSlotsB[slot]] != 0 && unitStats[turnSlotsB[slot]][0] != 6 && unitStats[turnSlotsB[slot]][0] != 7) {
                    if (unitStats[turnSlotsB[slot]][2] - (unit.shot[1] + unit.shot[3]) >= -5) {
                        engageUnits(turnSlotsB[slot], idx, 3, 0, 7);
                        unit.shot[1] = 0;
                        unit.shotTimer = 0;
                        return;
                    }
                }
            }
            break;
        }
        return;
    }

    /**
     * Runs one frame of an enemy's action, chosen by attrs[0]: 0 idle, 1 and 2 movement, 3 attack,
     * 4 miss reaction, 5 hit reaction and 7 defeat. attrs[4] selects the poses for types 2, 3 and
     * 19, and attrs[5] counts frames. The overlay effect is reset to 99 first so it shows only on
     * the frames that set it.
     */
    void stepUnitAnimState(Unit unit, int idx) {
        unit.drawOffsetX = 0;
        unit.drawOffsetY = 0;
        unit.effect[0] = 99;
        unit.effect[1] = 0;
        unit.effect[2] = 0;
        switch (unit.attrs[0]) {
        case 0: 
            switch (unit.attrs[4]) {
            case 2: 
                if (unit.attrs[1] == 0) {
                    unit.attrs[1] = 1;
                    unit.attrs[3] = -39;
                } else {
                    unit.attrs[1] = 0;
                    unit.attrs[3] = -40;
                }
                unit.attrs[13] = -62;
                break;

            case 3: 
                unit.attrs[1] = 0;
                unit.attrs[3] = 0;
                unit.attrs[13] = -27;
                break;

            case 19: 
                unit.attrs[1] = 0;
                if (unit.attrs[3] == -6) {
                    unit.attrs[3] = -8;
                } else if (unit.attrs[3] == -8) {
                    unit.attrs[3] = -7;
                } else if (unit.attrs[3] == -7) {
                    unit.attrs[3] = -5;
                } else {
                    unit.attrs[3] = -6;
                }
                unit.attrs[13] = -55;
                break;
            }
            break;

        // Code 1 lowers x and code 2 raises it, by 3 per frame, or by 6 for types 17, 19 and 20.
        case 1: 
        case 2: 
            if (unit.attrs[0] == 1) {
                if (unit.attrs[4] != 17 && unit.attrs[4] != 19 && unit.attrs[4] != 20) {
                    unit.attrs[2] -= 3;
                } else {
                    unit.attrs[2] -= 6;
                }
            } else if (unit.attrs[0] == 2) {
                if (unit.attrs[4] != 17 && unit.attrs[4] != 19 && unit.attrs[4] != 20) {
                    unit.attrs[2] += 3;
                } else {
                    unit.attrs[2] += 6;
                }
            }
            switch (unit.attrs[4]) {
            case 2: 
                if (unit.attrs[1] == 0) {
                    unit.attrs[1] = 1;
                    unit.attrs[3] = -39;
                } else {
                    unit.attrs[1] = 0;
                    unit.attrs[3] = -40;
                }
                unit.attrs[13] = -62;
                break;

            case 3: 
                if (unit.attrs[1] == 0) {
                    unit.attrs[1] = 1;
                } else {
                    unit.attrs[1] = 0;
                }
                unit.attrs[3] = 0;
                unit.attrs[13] = -27;
                break;

            case 19: 
                unit.attrs[1] = 0;
                unit.attrs[3] = -7;
                unit.attrs[13] = -55;
                break;
            }
            break;

        // Attack lunge. Type 2 moves 12 pixels per frame for three frames and strikes party
        // members within 3 pixels (mode 1) on frame 3. It then comes back by the same amount and
        // ends on frame 6 where it started. Type 3 uses range 5 and ends 12 pixels lower. Type 19
        // uses range 8, ends 7 pixels lower and also fires.
        case 3: 
            unit.attrs[5]++;
            switch (unit.attrs[4]) {
            case 2: 
                if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 12;
                    unit.attrs[3] = -39;
                    unit.attrs[13] = -62;
                } else if (unit.attrs[5] == 2) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 12;
                    unit.attrs[3] = -29;
                    unit.attrs[13] = -52;
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 12;
                    unit.attrs[3] = -19;
                    unit.attrs[13] = -42;
                    engageUnits(0, idx, 3, 1, 0);
                } else if (unit.attrs[5] == 4) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] += 12;
                    unit.attrs[3] = -29;
                    unit.attrs[13] = -52;
                } else if (unit.attrs[5] == 5) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] += 12;
                    unit.attrs[3] = -39;
                    unit.attrs[13] = -62;
                } else if (unit.attrs[5] == 6) {
                    unit.attrs[0] = 0;
                    unit.attrs[2] += 12;
                    unit.attrs[1] = 0;
                    unit.attrs[5] = 0;
                }
                break;

            case 3: 
                if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 3;
                    unit.attrs[3] = -5;
                    unit.attrs[13] -= 5;
                } else if (unit.attrs[5] == 2) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 3;
                    unit.attrs[3] -= 5;
                    unit.attrs[13] -= 5;
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 3;
                    unit.attrs[3] += 5;
                    unit.attrs[13] += 5;
                    engageUnits(0, idx, 5, 1, 0);
                } else if (unit.attrs[5] == 4) {
                    unit.attrs[1] = 2;
                    unit.attrs[2] -= 3;
                    unit.attrs[3] += 5;
                    unit.attrs[13] += 5;
                } else if (unit.attrs[5] == 5) {
                    unit.attrs[0] = 0;
                    unit.attrs[1] = 0;
                    unit.attrs[5] = 0;
                }
                break;

            case 19: 
                unit.attrs[13] = -55;
                if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 3;
                    unit.attrs[2] -= 2;
                    unit.attrs[3] = -7;
                } else if (unit.attrs[5] == 2) {
                    unit.attrs[1] = 4;
                    unit.attrs[2] -= 5;
                    unit.attrs[3] = -7;
                    engageUnits(0, idx, 8, 1, 0);
                    // If no projectile is in flight, type 19 fires a type 7 shot from its own x.
                    // When two or fewer enemies are present, itself included, it also adds a type
                    // 2 or 3 enemy at its x + 20 in the first empty slot, with level[0] + 20 as
                    // the third argument.
                    if (unit.shotTimer == 0) {
                        dataStore.randomBelow(6);
                        unit.shot[3] = 0;
                        unit.shotTimer = 1;
                        unit.shot[1] = unit.attrs[2];
                        unit.shotType = 7;
                        int unitCount = 0;
                        for (int slot = 0; slot < units.length; slot++) {
                            if (units[slot] != null) {
                                unitCount++;
                            }
                        }
                        if (unitCount <= 2) {
                            for (int slot = 0; slot < units.length; slot++) {
                                if (units[slot] == null) {
                                    units[slot] = new Unit(2 + dataStore.randomBelow(2), slot, PlayerInfo.level[0] + 20);
                                    units[slot].attrs[2] = unit.attrs[2] + 20;
                                    break;
                                }
                            }
                        }
                    }
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[1] = 4;
                    unit.attrs[2] -= 2;
                    unit.attrs[3] = -7;
                } else if (unit.attrs[5] == 4) {
                    unit.attrs[1] = 4;
                    unit.attrs[2] -= 2;
                    unit.attrs[3] = -7;
                } else if (unit.attrs[5] == 5) {
                    unit.attrs[0] = 0;
                    unit.attrs[1] = 0;
                    unit.attrs[2] += 2;
                    unit.attrs[3] = -6;
                    unit.attrs[5] = 0;
                }
                break;
            }
            break;

        // Miss reaction: three frames raising x by 2 with overlay frames 11, 12 and 13, then back
        // to idle on the fourth.
        case 4: 
            unit.attrs[5]++;
            switch (unit.attrs[4]) {
            case 2: 
                unit.attrs[1] = 1;
                unit.attrs[3] = -39;
                unit.attrs[13] = -62;
                break;

            case 3: 
                unit.attrs[1] = 0;
                unit.attrs[3] = 0;
                unit.attrs[13] = -27;
                break;

            case 19: 
                unit.attrs[1] = 0;
                unit.attrs[3] = -6;
                unit.attrs[13] = -55;
                break;
            }
            if (unit.attrs[5] == 1) {
                unit.attrs[2] += 2;
                unit.effect[0] = 11;
                unit.effect[1] = 0;
                unit.effect[2] = 0;
            } else if (unit.attrs[5] == 2) {
                unit.attrs[2] += 2;
                unit.effect[0] = 12;
                unit.effect[1] = 0;
                unit.effect[2] = 0;
            } else if (unit.attrs[5] == 3) {
                unit.attrs[2] += 2;
                unit.effect[0] = 13;
                unit.effect[1] = 0;
                unit.effect[2] = 0;
            } else if (unit.attrs[5] == 4) {
                unit.attrs[0] = 0;
                unit.attrs[5] = 0;
            }
            break;

        // Hit reaction. attrs[7] records how the hit was dealt, as set by startUnitAttack. A value
        // of 2 throws the enemy 50 pixels on frame 2, and 3 adds a ±2 shake until frame 14. For
        // type 3, a value of 1 changes attrs[3] by -20 and -5, then by +5 for five frames, ending
        // on frame 9. Otherwise the enemy moves 4, 1 and 1 pixels and returns to idle on frame 4.
        case 5: 
            unit.attrs[5]++;
            switch (unit.attrs[4]) {
            case 2: 
                if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 3;
                    unit.attrs[2] += 4;
                    unit.attrs[3] = -39;
                    unit.attrs[13] = -62;
                    unit.effect[0] = 0;
                } else if (unit.attrs[5] == 2) {
                    if (unit.attrs[7] == 2) {
                        unit.attrs[2] += 50;
                    } else {
                        unit.attrs[2] += 1;
                    }
                    unit.effect[0] = 1;
                    unit.effect[1] = -7;
                    unit.effect[2] = 6;
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[2] += 1;
                } else if (unit.attrs[5] >= 4) {
                    if (unit.attrs[7] == 3 && unit.attrs[5] < 14) {
                        if (unit.attrs[5] % 2 == 0) {
                            unit.attrs[2] += 2;
                        } else {
                            unit.attrs[2] -= 2;
                        }
                    } else {
                        unit.attrs[0] = 0;
                        unit.attrs[1] = 0;
                        unit.attrs[5] = 0;
                    }
                }
                break;

            case 3: 
                if (unit.attrs[7] == 1) {
                    if (unit.attrs[5] == 1) {
                        unit.attrs[1] = 3;
                        unit.attrs[2] += 4;
                        unit.effect[0] = 0;
                    } else if (unit.attrs[5] == 2) {
                        unit.attrs[2] += 2;
                        unit.attrs[3] -= 20;
                        unit.attrs[13] -= 20;
                        unit.effect[0] = 1;
                        unit.effect[1] = -7;
                        unit.effect[2] = 6;
                    } else if (unit.attrs[5] == 3) {
                        unit.attrs[2] += 2;
                        unit.attrs[3] -= 5;
                        unit.attrs[13] -= 5;
                    } else if (unit.attrs[5] >= 4 && unit.attrs[5] < 9) {
                        unit.attrs[2] += 1;
                        unit.attrs[3] += 5;
                        unit.attrs[13] += 5;
                    } else if (unit.attrs[5] == 9) {
                        unit.attrs[0] = 0;
                        unit.attrs[1] = 0;
                        unit.attrs[5] = 0;
                    }
                } else if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 3;
                    unit.attrs[2] += 4;
                    unit.effect[0] = 0;
                } else if (unit.attrs[5] == 2) {
                    if (unit.attrs[7] == 2) {
                        unit.attrs[2] += 50;
                    } else if (unit.attrs[7] == 3) {
                        unit.attrs[2] += 5;
                    } else {
                        unit.attrs[2] += 1;
                    }
                    unit.effect[0] = 1;
                    unit.effect[1] = -7;
                    unit.effect[2] = 6;
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[2] += 1;
                } else if (unit.attrs[5] >= 4) {
                    if (unit.attrs[7] == 3 && unit.attrs[5] < 14) {
                        if (unit.attrs[5] % 2 == 0) {
                            unit.attrs[2] += 2;
                        } else {
                            unit.attrs[2] -= 2;
                        }
                    } else {
                        unit.attrs[0] = 0;
                        unit.attrs[1] = 0;
                        unit.attrs[5] = 0;
                    }
                }
                break;

            case 19: 
                if (unit.attrs[5] == 1) {
                    unit.attrs[1] = 5;
                    unit.attrs[2] += 4;
                    unit.attrs[3] = -2;
                    unit.effect[0] = 0;
                    unit.effect[2] = -18;
                } else if (unit.attrs[5] == 2) {
                    if (unit.attrs[7] == 2) {
                        unit.attrs[2] += 50;
                    } else {
                        unit.attrs[2] += 1;
                    }
                    unit.effect[0] = 1;
                    unit.effect[1] = -7;
                    unit.effect[2] = -12;
                } else if (unit.attrs[5] == 3) {
                    unit.attrs[2] += 1;
                } else if (unit.attrs[5] == 4) {
                    unit.attrs[0] = 0;
                    unit.attrs[1] = 0;
                    unit.attrs[5] = 0;
                }
                break;
            }
            break;

        // Defeat: two frames showing overlays 2 and 3, then code 10, which updateBattleUnits
        // removes later in the same frame.
        case 7: 
            unit.attrs[5]++;
            if (unit.attrs[5] == 1) {
                switch (unit.attrs[4]) {
                case 2: 
                    unit.attrs[1] = 0;
                    unit.attrs[3] = -40;
                    break;

                case 3: 
                    unit.attrs[1] = 0;
                    break;

                case 19: 
                    unit.attrs[1] = 0;
                    unit.attrs[3] = -6;
                    break;
                }
                unit.effect[0] = 2;
                unit.effect[1] = 0;
                unit.effect[2] = 0;
            } else if (unit.attrs[5] == 2) {
                unit.effect[0] = 3;
                unit.effect[1] = 0;
                unit.effect[2] = 0;
            } else if (unit.attrs[5] == 3) {
                unit.attrs[0] = 10;
                unit.attrs[1] = 0;
                unit.attrs[5] = 0;
            }
            break;
        }
    }

    boolean isNotInBattleTransition() {
        boolean result = true;
        if (battleTransition) {
            result = false;
        }
        return result;
    }

    /**
     * Moves the battle instead of the leading member. Every enemy, every in-flight projectile
     * except types 2 and 4, the two non-leading party members and most hit effects shift by delta.
     * Relative to the leader this is the same as the leader's x changing by -delta. updateUnitAi
     * calls it only when slot 0 leads.
     */
    void scrollBattle(int delta) {
        // Past the field's edge the battle ends, costing money or experience.
        if (battleScroll > 560 && isNotInBattleTransition()) {
            inputEnabled = false;
            needsRepaint = false;
            // The end test runs before the shift, so the call that first takes battleScroll past
            // 560 still applies its delta, and the battle ends on the next call. A randomBelow(2)
            // result other than 1 costs money. The loss is the reward total in lastField, or the
            // whole balance when that is no larger than the total. lastField is left holding the
            // amount lost, or 99 when nothing was lost.
            if (dataStore.randomBelow(2) != 1) {
                if (PlayerInfo.money <= lastField) {
                    lastField = PlayerInfo.money;
                    PlayerInfo.money = 0;
                    if (lastField == 0) {
                        lastField = 99;
                    }
                } else {
                    PlayerInfo.money -= lastField;
                }
            } else {
                // Otherwise each party member loses totalBonus / attackers / 2 experience, floored
                // at 0, where each remaining enemy adds (L * L + L) / 2. Example: two enemies of
                // level 4 give 20, so with two members each loses 5.
                lastField = 0;
                int totalBonus = 0;
                int attackers = 0;
                for (int idx = 0; idx < units.length; idx++) {
                    if (units[idx] != null) {
                        totalBonus += (units[idx].level * units[idx].level + units[idx].level) / 2;
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    if (PlayerInfo.inParty[idx] == 1) {
                        attackers++;
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    if (PlayerInfo.inParty[idx] == 1) {
                        PlayerInfo.exp[idx] -= totalBonus / attackers / 2;
                        if (PlayerInfo.exp[idx] < 0) {
                            PlayerInfo.exp[idx] = 0;
                        }
                    }
                }
            }
            // Goes to the result screen with stateTimer 2, a value that updateBattleResult's
            // scripted-join branch does not act on.
            stateTimer = 2;
            encounterDelay = 111;
            phaseTimer = 0;
            currentState = 21;
            needsRepaint = true;
            return;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null) {
                units[idx].attrs[2] += delta;
                if (units[idx].shotTimer == 0 || units[idx].shotType == 2 || units[idx].shotType == 4) {
                    continue;
                }
                units[idx].shot[3] += delta;
            }
        }
        // Only the two slots that are not turnOrder move. A turnOrder above 2 moves no party slot.
        if (turnOrder == 0) {
            unitStats[1][2] += delta;
            unitStats[2][2] += delta;
        } else if (turnOrder == 1) {
            unitStats[0][2] += delta;
            unitStats[2][2] += delta;
        } else if (turnOrder == 2) {
            unitStats[0][2] += delta;
            unitStats[1][2] += delta;
        }
        if (unitHitFlags[0] != 0 && unitHitSides[0] != 1 && unitHitSides[0] != 3) {
            unitPositions[0][3] += delta;
        }
        if (unitHitFlags[1] != 0 && unitHitSides[1] != 2 && unitHitSides[1] != 3 && unitHitSides[1] != 4) {
            unitPositions[1][3] += delta;
        }
        if (unitHitFlags[2] != 0 && unitHitSides[2] != 1 && unitHitSides[2] != 2 && unitHitSides[2] != 3) {
            unitPositions[2][3] += delta;
        }
        // battleScroll accumulates the net delta for the end test above.
        battleScroll += delta;
    }

    /**
     * True when any enemy's x is at or below the given slot's x. Moves in direction 3 use this
     * test and stop once an enemy is level with or past the member.
     */
    boolean hasUnitInRange(int slot) {
        boolean result = false;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && units[idx].attrs[2] - unitStats[slot][2] <= 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Counts, in turnSlotsB order, the members who are in the party and neither collapsing (6) nor
     * out (7).
     */
    int countActiveUnits() {
        int count = 0;
        for (int idx = 0; idx < 3; idx++) {
            if (PlayerInfo.inParty[turnSlotsB[idx]] == 1 && unitStats[turnSlotsB[idx]][0] != 6 && unitStats[turnSlotsB[idx]][0] != 7) {
                count++;
            }
        }
        return count;
    }

    void noopUnitHook(int slot) {
    }

    /**
     * Tile 45 in fields below 31 is a one-time chest, recorded in flags[30 + field].
     */
    void checkFieldMoveTarget() {
        int dx = 0;
        int colStep = 0;
        int rowStep = 0;
        if (heading == 0) {
            rowStep = 1;
        } else if (heading == 1) {
            rowStep = -1;
        } else if (heading == 2) {
            colStep = -1;
        } else if (heading == 3) {
            colStep = 1;
        }
        // Reads the cell ahead in the current heading, using the same direction codes as
        // movePlayer.
        byte tileCode = tileGrid[PlayerInfo.playerY + rowStep][PlayerInfo.playerX + colStep];
        if (tileCode == 45 && PlayerInfo.nowField < 31 && PlayerInfo.flags[30 + PlayerInfo.nowField] == 0) {
            switch (PlayerInfo.nowField) {
            case 6: 
            case 7: 
            case 8: 
                encounterLevel = 14;
                break;

            case 13: 
            case 14: 
                encounterLevel = 14;
                break;

            case 15: 
            case 16: 
            case 17: 
            case 18: 
                encounterLevel = 14;
                break;

            case 30: 
                encounterLevel = 14;
                break;
            }
            // openChest adds 1000 money, records the flag so that this cell is ignored from then
            // on, and switches to state 40, where renderFrame draws the item screen.
            openChest();
        }
        if (dx != 0) {
            messageIndex = Integer.parseInt(messageText.substring(messageText.lastIndexOf(36) - 2, messageText.lastIndexOf(36)).trim());
            stateTimer = 0;
            needsRepaint = true;
        }
    }

    /**
     * True when a member who is in the party and not out has an x that the enemy's x exceeds by at
     * most attrs[6] * 20. With attrs[6] at 2 that distance is 40. Members level with or above the
     * enemy's x also count, since the difference is then 0 or negative.
     */
    boolean isUnitNearby(Unit unit) {
        boolean result = false;
        for (int idx = 0; idx < 3; idx++) {
            if (PlayerInfo.inParty[turnSlotsB[idx]] == 1 && unitStats[turnSlotsB[idx]][0] != 7 && unit.attrs[2] - unitStats[turnSlotsB[idx]][2] <= unit.attrs[6] * 20) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Lets slot 0 start skill 3 when it is in the party and either it is forced with unitActive
     * set, or randomBelow(5) gives 1. With forced false, as updateUnitAi calls it, unitActive
     * plays no part and only the roll decides.
     */
    void tryUnitAction(int slot, boolean forced) {
        if (PlayerInfo.inParty[slot] == 0 || !(unitActive[slot] && forced) && dataStore.randomBelow(5) != 1) {
            return;
        }
        // Other slots do nothing here, and slot 0 acts only while turnSlots[0] is 0.
        switch (slot) {
        case 0: 
            if (turnSlots[0] == 0) {
                unitStats[0][0] = 3;
                unitStats[0][4] = 0;
                unitStats[0][6] = 3;
            }
            break;
        }
    }

    /**
     * Picks an enemy's next action while it is idle (0), moving with code 1, or moving with code
     * 2. Code 3 starts an attack in stepUnitAnimState. An enemy with no member near switches from
     * idle to code 1 and sometimes attacks. A moving enemy that comes near goes idle, and a near
     * idle enemy occasionally attacks or switches to code 2.
     */
    void updateUnitAiWeights(Unit unit) {
        // With playerCount at 1 the odds differ: randomBelow(9) and randomBelow(8) decide the idle
        // attacks instead of randomBelow(10), and moving enemies roll randomBelow(15) for an
        // attack instead of randomBelow(20).
        if (playerCount == 1) {
            if (unit.attrs[0] == 0) {
                if (!isUnitNearby(unit)) {
                    if (dataStore.randomBelow(9) == 5) {
                        unit.attrs[0] = 3;
                    } else {
                        unit.attrs[0] = 1;
                    }
                } else if (dataStore.randomBelow(8) == 4) {
                    unit.attrs[0] = 3;
                } else if (dataStore.randomBelow(5) == 2) {
                    unit.attrs[0] = 2;
                }
            } else if (unit.attrs[0] == 1) {
                if (isUnitNearby(unit)) {
                    unit.attrs[0] = 0;
                } else if (dataStore.randomBelow(15) == 5) {
                    unit.attrs[0] = 3;
                } else if (dataStore.randomBelow(20) == 5) {
                    unit.attrs[0] = 2;
                }
            } else if (unit.attrs[0] == 2) {
                if (dataStore.randomBelow(8) == 5) {
                    unit.attrs[0] = 3;
                } else if (dataStore.randomBelow(6) == 2) {
                    unit.attrs[0] = 0;
                }
            }
        } else if (unit.attrs[0] == 0) {
            if (!isUnitNearby(unit)) {
                if (dataStore.randomBelow(10) == 5) {
                    unit.attrs[0] = 3;
                } else {
                    unit.attrs[0] = 1;
                }
            } else if (dataStore.randomBelow(10) == 4) {
                unit.attrs[0] = 3;
            } else if (dataStore.randomBelow(6) == 2) {
                unit.attrs[0] = 2;
            }
        } else if (unit.attrs[0] == 1) {
            if (isUnitNearby(unit)) {
                unit.attrs[0] = 0;
            } else if (dataStore.randomBelow(20) == 5) {
                unit.attrs[0] = 3;
            } else if (dataStore.randomBelow(20) == 5) {
                unit.attrs[0] = 2;
            }
        } else if (unit.attrs[0] == 2) {
            if (dataStore.randomBelow(10) == 5) {
                unit.attrs[0] = 3;
            } else if (dataStore.randomBelow(6) == 2) {
                unit.attrs[0] = 0;
            }
        }
    }

    /**
     * Resolves a party attack on enemies. Mode 3 hits units[target] alone. Modes 0, 1, 2 and 6 hit
     * every enemy not yet defeated whose x is below the attacker's x + range, and modes 4 and 5
     * reach as far as screenWidth + 60. Each candidate goes through rollHitChance, which has
     * already applied any damage by the time its result is examined.
     */
    void startUnitAttack(int attacker, int target, int range, int mode, int kind) {
        if (mode == 3 && units[target] != null) {
            int hit = rollHitChance(attacker, target, kind, 0);
            units[target].hitResult = 0;
            // A result of 0 is a miss. The enemy plays the code 4 reaction unless it is already in
            // the hit reaction (5), and hitResult 2 records the miss. An enemy already at 0 HP or
            // below is still marked defeated.
            if (hit == 0 && units[target].attrs[0] != 5) {
                units[target].attrs[0] = 4;
                units[target].attrs[5] = 0;
                units[target].hitResult = 2;
                if (units[target].attrs[8] <= 0) {
                    units[target].attrs[0] = 7;
                    if (currentState != 100) {
                        ;
                    }
                }
            } else {
                // A hit. Unless the enemy is mid-reaction or lifted, its vertical offset is reset.
                // At 0 HP or below it is defeated (code 7) and its experience is added; otherwise
                // it plays the hit reaction, with hitResult 1 marking a critical.
                if (units[target].attrs[0] != 5 && units[target].attrs[7] != 1) {
                    units[target].attrs[3] = 0;
                }
                if (units[target].attrs[8] <= 0) {
                    units[target].attrs[0] = 7;
                    addBattleExp(attacker, target);
                    if (currentState != 100) {
                        if ((units[target].attrs[4] < 1 || units[target].attrs[4] > 8) && units[target].attrs[4] == 21) {
                            ;
                        }
                    }
                } else {
                    units[target].attrs[0] = 5;
                    if (hit == 2) {
                        units[target].hitResult = 1;
                    }
                }
                units[target].attrs[5] = 0;
                if (attacker == 1 && kind == 2) {
                    units[target].attrs[7] = 1;
                } else {
                    units[target].attrs[7] = 0;
                }
            }
        } else {
            for (int idx = 0; idx < units.length; idx++) {
                if (units[idx] != null && units[idx].attrs[0] != 7) {
                    // attrs[7] records the mode, with 0, 1, 2 and 6 stored as 0 to 3, so that
                    // stepUnitAnimState can vary the knockback.
                    if (mode == 0 || mode == 1 || mode == 2 || mode == 6) {
                        if (units[idx].attrs[2] - unitStats[attacker][2] < range) {
                            int hit = rollHitChance(attacker, idx, kind, 0);
                            units[idx].hitResult = 0;
                            if (hit == 0 && units[idx].attrs[0] != 5) {
                                units[idx].attrs[0] = 4;
                                units[idx].attrs[5] = 0;
                                units[idx].hitResult = 2;
                                if (units[idx].attrs[8] <= 0) {
                                    units[idx].attrs[0] = 7;
                                }
                            } else {
                                if (units[idx].attrs[0] != 5 && units[idx].attrs[7] != 1) {
                                    units[idx].attrs[3] = 0;
                                }
                                if (units[idx].attrs[8] <= 0) {
                                    units[idx].attrs[0] = 7;
                                    addBattleExp(attacker, idx);
                                } else {
                                    units[idx].attrs[0] = 5;
                                    if (hit == 2) {
                                        units[idx].hitResult = 1;
                                    }
                                }
                                units[idx].attrs[5] = 0;
                                if (mode == 0) {
                                    units[idx].attrs[7] = 0;
                                } else if (mode == 1) {
                                    units[idx].attrs[7] = 1;
                                } else if (mode == 2) {
                                    units[idx].attrs[7] = 2;
                                } else if (mode == 6) {
                                    units[idx].attrs[7] = 3;
                                }
                            }
                        }
                    } else if (units[idx].attrs[2] - unitStats[attacker][2] < frameRenderer.screenWidth + 60 && (mode == 4 || mode == 5)) {
                        int hit = rollHitChance(attacker, idx, kind, 0);
                        units[idx].hitResult = 0;
                        if (hit == 0 && units[idx].attrs[0] != 5) {
                            units[idx].attrs[0] = 4;
                            units[idx].attrs[5] = 0;
                            units[idx].hitResult = 2;
                            if (units[idx].attrs[8] <= 0) {
                                units[idx].attrs[0] = 7;
                            }
                        } else {
                            if (units[idx].attrs[0] != 5 && units[idx].attrs[7] != 1) {
                                units[idx].attrs[3] = 0;
                            }
                            if (units[idx].attrs[8] <= 0) {
                                units[idx].attrs[0] = 7;
                                addBattleExp(attacker, idx);
                            } else {
                                // Modes 4 and 5 set the reaction code to 5 or 6.
                                units[idx].attrs[0] = mode + 1;
                                if (hit == 2) {
                                    units[idx].hitResult = 1;
                                }
                            }
                            units[idx].attrs[5] = 0;
                            units[idx].attrs[7] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves an enemy attack by units[attacker] on the party. Mode 0 targets one slot. Mode 1
     * targets every standing member whose x exceeds the enemy's x minus range, and mode 2 every
     * standing member within screenWidth + 60. rollHitChance applies the damage first, and its
     * result picks the member's reaction: 5 on a miss, 4 on a hit (8 for mode 2 outside state
     * 100), and 6 once HP has fallen to 0, which resets HP to 1.
     */
    void engageUnits(int slot, int attacker, int range, int mode, int kind) {
        if (mode == 0) {
            int hit = rollHitChance(attacker, slot, kind, 1);
            // In state 100 the hit becomes a miss unless randomBelow(3) gives 1.
            if (currentState == 100 && dataStore.randomBelow(3) != 1) {
                hit = 0;
            }
            unitRetreat[slot] = 0;
            // While slot 0 runs skill 8, a hit plays no reaction; only a fall to 0 HP still
            // interrupts the skill.
            if (slot == 0 && unitStats[0][6] == 8) {
                if (PlayerInfo.hp[slot] <= 0) {
                    unitSpriteSeq[0] = 99;
                    unitSpriteSeqB[0] = 99;
                    unitFlags[slot] = 0;
                    unitSprites[slot][0] = 99;
                    unitDamageFlags[slot] = 0;
                    unitStats[slot][4] = 0;
                    unitStats[slot][6] = 0;
                    unitStats[slot][0] = 6;
                    PlayerInfo.hp[slot] = 1;
                    noopUnitHook(slot);
                }
            } else if (hit == 0) {
                unitRetreat[slot] = 2;
                unitStats[slot][0] = 5;
                unitStats[slot][4] = 0;
                unitActive[slot] = false;
            } else {
                unitActive[slot] = false;
                if (slot == 0) {
                    unitSpriteSeq[0] = 99;
                    unitSpriteSeqB[0] = 99;
                }
                unitFlags[slot] = 0;
                unitSprites[slot][0] = 99;
                unitDamageFlags[slot] = 0;
                unitStats[slot][4] = 0;
                unitStats[slot][6] = 0;
                // Resetting HP to 1 keeps a collapsed member's HP positive; actions 6 and 7 track
                // that the member is out.
                if (PlayerInfo.hp[slot] > 0) {
                    unitStats[slot][0] = 4;
                    if (hit == 2) {
                        unitRetreat[slot] = 1;
                    }
                } else {
                    unitStats[slot][0] = 6;
                    PlayerInfo.hp[slot] = 1;
                    noopUnitHook(slot);
                }
            }
        } else {
            for (int idx = 0; idx < 3; idx++) {
                if (PlayerInfo.inParty[idx] != 0 && unitStats[idx][0] != 6 && unitStats[idx][0] != 7) {
                    if (mode == 1 && units[attacker].attrs[2] - unitStats[idx][2] < range || mode == 2 && units[attacker].attrs[2] - unitStats[idx][2] < frameRenderer.screenWidth + 60) {
                        int hit = rollHitChance(attacker, idx, kind, 1);
                        if (currentState == 100 && dataStore.randomBelow(3) != 1) {
                            hit = 0;
                        }
                        unitRetreat[idx] = 0;
                        if (idx == 0 && unitStats[0][6] == 8) {
                            if (PlayerInfo.hp[idx] <= 0) {
                                unitActive[idx] = false;
                                unitSpriteSeq[0] = 99;
                                unitSpriteSeqB[0] = 99;
                                unitFlags[idx] = 0;
                                unitSprites[idx][0] = 99;
                                unitDamageFlags[idx] = 0;
                                unitStats[idx][4] = 0;
                                unitStats[idx][6] = 0;
                                unitStats[idx][0] = 6;
                                PlayerInfo.hp[idx] = 1;
                                noopUnitHook(idx);
                            }
                        } else if (hit == 0) {
                            unitRetreat[idx] = 2;
                            unitStats[idx][0] = 5;
                            unitStats[idx][4] = 0;
                            unitActive[idx] = false;
                        } else {
                            unitActive[idx] = false;
                            if (idx == 0) {
                                unitSpriteSeq[0] = 99;
                                unitSpriteSeqB[0] = 99;
                            }
                            unitFlags[idx] = 0;
                            unitSprites[idx][0] = 99;
                            unitDamageFlags[idx] = 0;
                            unitStats[idx][4] = 0;
                            unitStats[idx][6] = 0;
                            if (PlayerInfo.hp[idx] > 0) {
                                if (currentState != 100 && mode == 2) {
                                    unitStats[idx][0] = 8;
                                } else {
                                    unitStats[idx][0] = 4;
                                }
                                if (hit == 2) {
                                    unitRetreat[idx] = 1;
                                }
                            } else {
                                unitStats[idx][0] = 6;
                                PlayerInfo.hp[idx] = 1;
                                noopUnitHook(idx);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rolls whether an attack lands and applies its damage, returning 0 for a miss, 1 for a hit
     * and 2 for a critical. Type 0 is the party attacking enemy target; type 1 is an enemy
     * attacking party slot target. bonusA is the hit chance in percent, clamped to 50 to 100, and
     * bonusB the critical chance, clamped to 0 to 40. Only attacker 0 (type 0) or target 0 (type
     * 1) gets computed values; other pairs use 50 and 0.
     */
    int rollHitChance(int attacker, int target, int kind, int type) {
        int result = 0;
        int damage = 0;
        int bonusA = 0;
        int bonusB = 0;
        if (type == 0) {
            switch (attacker) {
            case 0: 
                if (kind == 0) {
                    // Example: strength 7 against an enemy attrs[9] of 4 gives a hit chance of 85
                    // + 3 / 3 = 86 and a critical chance of 5 + 3 / 5 = 5.
                    bonusA = 85 + sumUnitBonus(attacker, 9) + (PlayerInfo.strength[attacker] + sumUnitBonus(attacker, 7) - units[target].attrs[9]) / 3;
                    bonusB = 5 + sumUnitBonus(attacker, 11) + (PlayerInfo.strength[attacker] + sumUnitBonus(attacker, 7) - units[target].attrs[9]) / 5;
                } else {
                    bonusA = 70 + sumUnitBonus(attacker, 9) + (PlayerInfo.magic[attacker] + sumUnitBonus(attacker, 8) - units[target].attrs[10]) / 3;
                    bonusB = 1 + sumUnitBonus(attacker, 11) + (PlayerInfo.magic[attacker] + sumUnitBonus(attacker, 8) - units[target].attrs[10]) / 5;
                }
                break;
            }
        } else if (target == 0) {
            if (kind == 0) {
                bonusA = 80 - sumUnitBonus(target, 10) + (units[attacker].attrs[9] - (PlayerInfo.strength[target] + sumUnitBonus(target, 7))) / 3;
                bonusB = 1 + (units[attacker].attrs[9] - (PlayerInfo.strength[target] + sumUnitBonus(target, 7))) / 5;
            } else {
                bonusA = 90 - sumUnitBonus(target, 10) + (units[attacker].attrs[10] - (PlayerInfo.magic[target] + sumUnitBonus(target, 8))) / 3;
                bonusB = 5 + (units[attacker].attrs[10] - (PlayerInfo.magic[target] + sumUnitBonus(target, 8))) / 5;
            }
        }
        if (bonusA > 100) {
            bonusA = 100;
        } else if (bonusA < 50) {
            bonusA = 50;
        }
        int roll = dataStore.randomBelow(100);
        // A nonzero pendingEnemyId skips both rolls and deals normal damage.
        if (pendingEnemyId != 0) {
            result = 1;
            applyDamageToTarget(type, target, kind, calcDamage(attacker, target, kind, type));
        } else if (type == 0 && units[target].attrs[0] == 5 && units[target].attrs[7] == 1 || roll < bonusA) {
            // A party member with action code 9 cannot be hit by enemies.
            if (type == 1 && unitStats[target][0] == 9) {
                result = 0;
            } else {
                if (bonusB > 40) {
                    bonusB = 40;
                } else if (bonusB < 0) {
                    bonusB = 0;
                }
                int amount;
                // A critical hit deals 120 percent of calcDamage, truncated, so 7 becomes 8.
                if (dataStore.randomBelow(100) < bonusB) {
                    result = 2;
                    amount = calcDamage(attacker, target, kind, type) * 120 / 100;
                } else {
                    result = 1;
                    amount = calcDamage(attacker, target, kind, type);
                }
                applyDamageToTarget(type, target, kind, amount);
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Works out the damage of one blow, never less than 2. A party attack (type 0, kind 0) deals
     * level / 3 + strength / 3 + a roll between sumUnitBonus kinds 0 and 1. An enemy attack (type
     * 1) subtracts the member's defence from the enemy's attack. Defence is level / 3 + (strength
     * or magic) / 3 + a roll. Attack is (level / 2 + attrs[9] or attrs[10] / 3 + 2) times a
     * percentage: 120 to 140 for kind 0, otherwise 100 plus a kind bonus of 0 to 20 plus 0 to 20.
     */
    int calcDamage(int attacker, int target, int kind, int type) {
        int damage = 0;
        if (type == 0) {
            if (kind == 0) {
                int roll = sumUnitBonus(attacker, 0) + dataStore.randomBelow(sumUnitBonus(attacker, 1) - sumUnitBonus(attacker, 0) + 1);
                damage = PlayerInfo.level[attacker] / 3 + (PlayerInfo.strength[attacker] + sumUnitBonus(attacker, 7)) / 3 + roll;
            } else {
                int roll = PlayerInfo.level[attacker] / 3 + (PlayerInfo.magic[attacker] + sumUnitBonus(attacker, 8)) / 2 + 1;
            }
        } else {
            int minRoll = 2;
            int roll = sumUnitBonus(target, 2) + dataStore.randomBelow(sumUnitBonus(target, 3) - sumUnitBonus(target, 2) + 1);
            int attackValue;
            int defenseValue;
            if (kind == 0) {
                // Example: an enemy of level 4 with attrs[9] 9 gives 7 * 120 to 140 / 100, which
                // is 8 or 9. A level 10 member with strength 7 defends with 3 + 2 + a roll of 0 =
                // 5, so the blow deals 3 or 4.
                attackValue = (units[attacker].level / 2 + units[attacker].attrs[9] / 3 + minRoll) * (120 + dataStore.randomBelow(21)) / 100;
                defenseValue = PlayerInfo.level[target] / 3 + (PlayerInfo.strength[target] + sumUnitBonus(target, 7)) / 3 + roll;
            } else {
                int bonusPct = 0;
                if (kind == 3 || kind == 4 || kind == 5) {
                    bonusPct = 5;
                } else if (kind == 2 || kind == 6) {
                    bonusPct = 10;
                } else if (kind == 7) {
                    bonusPct = 15;
                } else if (kind == 8) {
                    bonusPct = 20;
                }
                attackValue = (units[attacker].level / 2 + units[attacker].attrs[10] / 3 + minRoll) * (100 + bonusPct + dataStore.randomBelow(21)) / 100;
                defenseValue = PlayerInfo.level[target] / 3 + (PlayerInfo.magic[target] + sumUnitBonus(target, 8)) / 3 + roll;
            }
            damage = attackValue - defenseValue;
        }
        // The floor of 2 applies to both party and enemy blows.
        if (damage < 2) {
            damage = 2;
        }
        return damage;
    }

    /**
     * Callers pass the attack kind as the third argument and the damage as the fourth. A party hit
     * records the damage in attrs[11] and subtracts it from the enemy's HP in attrs[8]. A hit on a
     * member with a nonzero kind is reduced by the percentage from sumUnitBonus(target, 4), and
     * results below 2 become 1. The damage is then recorded in unitStats[target][7] and taken from
     * HP unless easyMode is set.
     */
    void applyDamageToTarget(int type, int target, int amount, int extra) {
        if (type == 0) {
            units[target].attrs[11] = extra;
            units[target].attrs[8] -= extra;
        } else {
            if (amount != 0) {
                extra = extra * (100 - sumUnitBonus(target, 4)) / 100;
                if (extra < 2) {
                    extra = 1;
                }
            }
            unitStats[target][7] = extra;
            if (!easyMode) {
                PlayerInfo.hp[target] -= extra;
            }
        }
    }

    /**
     * Experience per defeated enemy is L * L / 2 + L, truncated: 12 at level 4 and 17 at level 5.
     */
    void addBattleExp(int attacker, int target) {
        accumulatedExp += units[target].level * units[target].level / 2 + units[target].level;
    }

    /**
     * Below level 99, raises the slot's level by one. HP and MP gain fixed amounts plus
     * randomBelow(3). Slot 0 gains 9 HP, 5 MP, 2 strength and 1 magic; slot 1 gains 6, 8, 1 and 2.
     * Slot 2 gains 7, 7, 1 and 1, plus an extra point of strength on even new levels or of magic
     * on odd ones. HP and MP are refilled and exp is zeroed even at level 99.
     */
    void levelUpUnit(int slot) {
        if (PlayerInfo.level[slot] < 99) {
            PlayerInfo.level[slot]++;
            PlayerInfo.maxHp[slot] += (slot == 0 ? 9 : slot == 1 ? 6 : 7) + dataStore.randomBelow(3);
            PlayerInfo.maxMp[slot] += (slot == 0 ? 5 : slot == 1 ? 8 : 7) + dataStore.randomBelow(3);
            if (slot == 0) {
                PlayerInfo.strength[slot] += 2;
                PlayerInfo.magic[slot] += 1;
            } else if (slot == 1) {
                PlayerInfo.strength[slot] += 1;
                PlayerInfo.magic[slot] += 2;
            } else if (slot == 2) {
                PlayerInfo.strength[slot] += 1;
                PlayerInfo.magic[slot] += 1;
                if (PlayerInfo.level[slot] % 2 == 0) {
                    PlayerInfo.strength[slot] += 1;
                } else {
                    PlayerInfo.magic[slot] += 1;
                }
            }
            PlayerInfo.skillLevel[slot]++;
        }
        PlayerInfo.hp[slot] = (short)(PlayerInfo.maxHp[slot] + sumUnitBonus(slot, 5));
        PlayerInfo.mp[slot] = (short)(PlayerInfo.maxMp[slot] + sumUnitBonus(slot, 6));
        PlayerInfo.exp[slot] = 0;
    }

    /**
     * Adds the bonuses of item entries 30 + slot * 3 + 0 to 2 for one stat kind. unitBonusZero
     * returns 0 for every input, so each sum is 0 and the formulas that add it work from the base
     * stats alone.
     */
    int sumUnitBonus(int slot, int kind) {
        int total = 0;
        for (int idx = 0; idx < 3; idx++) {
            total += unitBonusZero(30 + slot * 3 + idx, kind);
        }
        return total;
    }

    int unitBonusZero(int index, int kind) {
        return 0;
    }

    /**
     * Heals a fixed 30 HP for a fixed 100 money, capped at maxHp without any item bonus. Neither
     * amount nor the third parameter changes this.
     */
    void healUnit(int slot, int amount, int unused) {
        PlayerInfo.hp[slot] += 30;
        PlayerInfo.money -= 100;
        if (PlayerInfo.hp[slot] > PlayerInfo.maxHp[slot]) {
            PlayerInfo.hp[slot] = PlayerInfo.maxHp[slot];
        }
    }

    /**
     * Chest reward. It also resets battlePhase and encounterLevel before switching to the item
     * screen.
     */
    void openChest() {
        PlayerInfo.money += 1000;
        PlayerInfo.flags[30 + PlayerInfo.nowField] = 1;
        battlePhase = 0;
        encounterLevel = 1;
        currentState = 40;
    }

    /**
     * Adds the reward that setupBattleUnits summed. For example, three enemies with attrs[14] 5
     * and level 4 pay 60.
     */
    void payBattleReward() {
        encounterDelay = 111;
        PlayerInfo.money += lastField;
    }

    /**
     * Caption text for the box that updateField draws. Only fields 3 to 6 have text of their own;
     * any other code returns the initial value.
     */
    String getSceneCaption(int code) {
        String caption = "";
        switch (code) {
        case 3: 
            caption = "\u5267\u6bd2\u6797\u5730 \u6d1e\u7a74";
            break;

        case 4: 
            caption = "\u8df3\u86a4\u6d1e\u7a74 \u5317\u90e8";
            break;

        case 5: 
            caption = "\u8df3\u86a4\u6d1e\u7a74 \u5357\u90e8";
            break;

        case 6: 
            caption = "\u5357\u90e8\u5c71\u8c37 \u897f\u90e8";
            break;
        }
        return caption;
    }
}
