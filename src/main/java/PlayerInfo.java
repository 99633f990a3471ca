/**
 * The party and world state of the running game, shared by every class. Every array is
 * allocated here, because loadGameData passes each one to DataStore.clear.
 */
public class PlayerInfo {
    /**
     * Static fields keep their values across GameView instances; only code that writes them resets
     * them.
     */
    static int nowField;
    static int chapter;
    static int chapterStep;
    static int storyFlag;
    static int eventCounter;
    static int money;
    static long playTime;
    static short playerX;
    static short playerY;
    static short cameraX;
    static short cameraY;
    static short scrollOffsetX;
    static short scrollOffsetY;
    /**
     * Each per-member array is indexed 0..2 by party slot.
     */
    static short[] level = new short[3];
    static short[] maxHp = new short[3];
    static short[] hp = new short[3];
    static short[] maxMp = new short[3];
    static short[] mp = new short[3];
    static short[] strength = new short[3];
    static short[] magic = new short[3];
    static int[] exp = new int[3];
    static byte[] skillLevel = new byte[3];
    static byte[] inParty = new byte[3];
    static byte[] flags = new byte[64];
    /**
     * Rows 0..29 are the bag and rows 30..38 the equipment, three rows per party slot.
     */
    static byte[][] items = new byte[39][4];
    static byte[] bag = new byte[30];
    /**
     * Frame delay levels read by GameCanvas: speedLevel on the field, delayLevel in battle.
     */
    static int speedLevel;
    static int delayLevel;
    static byte mapType;
    static byte mapSubType;
}
