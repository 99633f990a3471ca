package cg;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset platform SDK's entry class (the SDK itself cannot be had). The real
 * platform shows a screen of its own first; this one has none, so it hands control to the game
 * at once.
 */
public class C {
    public static void cg(MIDlet midlet, CL listener, int channel, String name) {
        listener.onGS();
    }
}
