/*
 * A MIDlet that creates the game canvas, shows it and starts its thread from startGame, using
 * paused to turn a later startGame into a resume.
 */
import cg.C;
import cg.CL;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mir2 extends MIDlet implements CL {
    private GameCanvas screen;
    boolean paused = false;

    public Mir2(int unused) {
        paused = false;
    }

    public void startGame() {
        // When paused, the call only clears the flag and keeps the existing canvas and thread.
        if (!paused) {
            this.screen = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.startThread();
        } else {
            paused = false;
        }
    }

    /**
     * Nothing is shown from startApp; the canvas appears only when startGame runs.
     */
    public void startApp() {
    }

    public void pauseApp() {
        paused = true;
    }

    public void exitGame(boolean isExit) {
        screen = null;
        // Clearing the current displayable and dropping screen leaves the canvas thread as the
        // only holder of the game.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void clearPause() {
        paused = false;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Clears paused first, so the startGame call that follows always builds a fresh canvas.
     */
    public void onGS() {
        clearPause();
        startGame();
    }

    public void onEx() {
        destroyApp(false);
        notifyDestroyed();
    }

    public Mir2() {
        C.cg(this, this, 8, "Mir");
    }
}
