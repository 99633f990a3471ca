import javax.microedition.lcdui.Image;

/**
 * One enemy of a battle. attrs holds its state: [0] action, [1] body frame, [2] battle x, [3] y
 * offset, [4] type, [5] step, [6] reach in 20-pixel steps, [7] knockback kind, [8] hp, [9]
 * physical, [10] magic, [11] damage shown, [12] max hp, [13] hp-bar y, [14] money per level.
 */
public class Unit {
    int[] attrs = new int[16];
    int level;
    /**
     * Effect sprite of this tick: index into the battle sprites (99 for none), then x and y.
     */
    int[] effect = {99, 0, 0};
    int drawOffsetX;
    int drawOffsetY;
    /**
     * Shot in flight: sprite, x, y, and the scroll added since it was fired.
     */
    int[] shot = new int[4];
    int shotTimer;
    int shotType;
    /**
     * 1 after a critical hit, 2 after a miss, 0 otherwise.
     */
    int hitResult;
    /**
     * Body frames 0..5 and the extra poses 4..8.
     */
    Image[] frames = new Image[9];

    /**
     * Stats grow with the level; type 19, the scripted boss, is the toughest and type 2 is tougher
     * than type 3. Slots stand 30 pixels apart, the first 20 pixels ahead of the party leader.
     */
    public Unit(int type, int slot, int level) {
        this.level = level;
        // Type 19 counts three times, type 2 twice, every other type once. At level 2 a type 3
        // unit gets 18 max hp, 2 physical and 5 money per level.
        int toughness = type == 19 ? 3 : type == 2 ? 2 : 1;
        attrs[0] = 0;
        // Slot 0 stands at x 80 and slot 2 at x 140.
        attrs[2] = 80 + slot * 30;
        attrs[4] = type;
        // Type 2 lunges 36 pixels, so it stops one reach step away; the others close in.
        attrs[6] = type == 2 ? 1 : 0;
        // A type 19 unit at level 4 gets 3 * 10 + 4 * 4 = 46 max hp.
        attrs[12] = 10 * toughness + 4 * level;
        // Every unit enters at full hp.
        attrs[8] = attrs[12];
        attrs[9] = toughness + level / 2;
        // Magic always equals physical at creation.
        attrs[10] = attrs[9];
        attrs[14] = 5 * toughness;
        new ResourceLoader(null).loadImageArray(frames, "/image/monster/mon" + type, 0, frames.length - 1, null);
    }

    /**
     * The battle begins with the unit idle, at the first step of its animation.
     */
    void prepareForBattle() {
        attrs[0] = 0;
        attrs[5] = 0;
    }
}
