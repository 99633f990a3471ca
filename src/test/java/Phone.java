import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.MutableImage;

/**
 * Runs the built MIDlet jar in MicroEmulator's headless mode, inside this JVM, with the
 * emulator's own MIDlet class loader, and drives it with keys. The game's classes belong to that
 * loader, so their fields are read by reflection. One phone per JVM: failsafe forks a JVM per test
 * class.
 */
final class Phone {
    /**
     * Key codes the emulated device sends: negative for navigation and soft keys, character codes
     * for '*' and '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, ZERO = 48;

    /** Emulator messages, such as the URLs the MIDlet asks the device to open. */
    static final List<String> messages = new ArrayList<String>();
    /** Lines the game printed that name an exception. */
    static final List<String> errors = new ArrayList<String>();
    /**
     * Loaded by the emulator's class loader, so it is kept as Object and reached only by
     * reflection.
     */
    static Object midlet;
    /** States since statesUntil last began. */
    static final List<Integer> history = new ArrayList<Integer>();
    /** Frames painted so far. */
    static volatile int frames;

    private Phone() {
    }

    /** Starts Mir2 from the jar and waits for the intro to paint. */
    static void boot() throws Exception {
        // Output is watched from the start, so exceptions printed while booting count too.
        System.setOut(watch(System.out));
        System.setErr(watch(System.err));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        Headless.main(new String[] {"--appclasspath", System.getProperty("mir2.jar", "target/mir2.jar"), "Mir2"});
        // The emulator context is read through Common's private emulatorContext field.
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext").get(MIDletBridge.getMicroEmulator());
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // tap waits on this counter to know a frame has been painted after a key.
                frames++;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        recordStates();
        // Either intro field moving shows the intro has begun to run.
        await("the intro paints", () -> num("screen.intro.tick") > 0 || num("screen.intro.stage") > 0);
    }

    /** Boots and presses a key at the intro's "press a key" stage, up to the title menu. */
    static void bootToTitle() throws Exception {
        boot();
        await("intro stage 3", () -> num("screen.intro.stage") == 3);
        tap(FIRE);
        await("the title menu", () -> !bool("screen.inIntro") && state() == 3);
    }

    /** Chooses the title's first item and waits for field 5. */
    static void newGame() throws Exception {
        // The title has five items and wraps, so at most four ups reach item 0; five is the bound.
        // The sleep gives the game time between taps.
        for (int i = 0; i < 5 && num("screen.game.battlePhase") != 0; i++) {
            tap(UP);
            Thread.sleep(30);
        }
        tap(FIRE);
        await("the field", () -> state() == 5);
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key, and waits until the game has handled both. */
    static void tap(int key) throws InterruptedException {
        press(key);
        release(key);
        final CountDownLatch handled = new CountDownLatch(1);
        // Run on the event thread, the runnable comes after the queued press and release. If it
        // does not run within 3 seconds the tap goes on regardless.
        Display.getDisplay((MIDlet) midlet).callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        handled.await(3, TimeUnit.SECONDS);
        // One frame more, so that what a frame sets for the new state is in place.
        int seen = frames;
        // Waits at most 400 times 5 ms, about two seconds, for a new frame; with none the tap
        // returns anyway.
        for (int i = 0; i < 400 && frames == seen; i++) {
            Thread.sleep(5);
        }
    }

    /** One tile on the field: a tap, then the walker finishes its step. */
    static void step(int key) throws Exception {
        // Starting only from rest makes each tap exactly one tile.
        await("the walker to rest", () -> !bool("screen.game.turnPending"));
        tap(key);
        await("the step to end", () -> !bool("screen.game.turnPending"));
    }

    static void steps(int key, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            step(key);
        }
    }

    static int state() throws Exception {
        return num("screen.game.currentState");
    }

    static int x() throws Exception {
        return num("PlayerInfo.playerX");
    }

    static int y() throws Exception {
        return num("PlayerInfo.playerY");
    }

    /**
     * Reads a dotted path from the MIDlet, or from a class of the game when the path starts with
     * a capital, as in "PlayerInfo.money". An int or a number in brackets indexes an array.
     */
    static Object get(String path) throws Exception {
        // Example: "screen.game.units[2].attrs[4]" reads the MIDlet's screen, then game, then
        // field units at index 2, then attrs at index 4. A part may carry several indexes, as
        // "tileGrid[43][38]".
        String[] parts = path.split("\\.");
        Object value = Character.isUpperCase(parts[0].charAt(0)) ? type(parts[0]) : midlet;
        // For a class path the first part names the class, not a field, so reading starts at part
        // 1.
        for (int i = value == midlet ? 0 : 1; i < parts.length; i++) {
            int bracket = parts[i].indexOf('[');
            String name = bracket < 0 ? parts[i] : parts[i].substring(0, bracket);
            if (!name.isEmpty()) {
                boolean isStatic = value instanceof Class;
                // Static fields are read with a null owner.
                value = field(isStatic ? (Class<?>) value : value.getClass(), name).get(isStatic ? null : value);
            }
            while (bracket >= 0) {
                int end = parts[i].indexOf(']', bracket);
                value = Array.get(value, Integer.parseInt(parts[i].substring(bracket + 1, end)));
                bracket = parts[i].indexOf('[', end);
            }
        }
        return value;
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static boolean bool(String path) throws Exception {
        return (Boolean) get(path);
    }

    /**
     * Sets a field, or an array element when the path ends in an index, converting a number to
     * the field's type.
     */
    static void set(String path, Number value) throws Exception {
        if (path.endsWith("]")) {
            int bracket = path.lastIndexOf('[');
            // The array is found by the path without its last index, and the number is converted
            // to its element type.
            Object array = get(path.substring(0, bracket));
            int index = Integer.parseInt(path.substring(bracket + 1, path.length() - 1));
            Array.set(array, index, convert(array.getClass().getComponentType(), value));
            return;
        }
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        boolean isStatic = owner instanceof Class;
        Field f = field(isStatic ? (Class<?>) owner : owner.getClass(), path.substring(dot + 1));
        f.set(isStatic ? null : owner, convert(f.getType(), value));
    }

    /**
     * Only byte, short and long get their own conversion; every other target gets an int, which a
     * reflective set into boolean or char refuses.
     */
    private static Object convert(Class<?> t, Number n) {
        return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
    }

    /** Calls a method of the object at a dotted path; int arguments only. */
    static Object call(String path, String method, Object... args) throws Exception {
        Object target = get(path);
        // Only methods declared by the object's own class are searched, and the first with the
        // right number of parameters is taken, so overloads of equal length are not told apart.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        // Uses the MIDlet's loader, since a game class loaded by the test's loader would be a
        // different class with separate statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so that inherited private fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 30000);
    }

    static void await(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        // The state at the timeout goes into the message to show where the game stopped.
        fail("timed out waiting for " + what + " (state " + state() + ")");
    }

    /** Waits as await does, and returns the states passed through on the way, in order. */
    static List<Integer> statesUntil(String what, Callable<Boolean> condition) throws Exception {
        // Cleared and seeded with the current state so the list starts where this wait begins; the
        // recorder thread adds to it meanwhile.
        synchronized (history) {
            history.clear();
            history.add(state());
        }
        await(what, condition, 60000);
        int state = state();
        synchronized (history) {
            // The recorder polls and may not have seen the final state yet, so it is added here
            // when missing.
            if (history.get(history.size() - 1) != state) {
                history.add(state);
            }
            return new ArrayList<Integer>(history);
        }
    }

    /** Records every change of the game's state, whatever the test thread is doing. */
    private static void recordStates() {
        // Polls every millisecond so short states such as the loading screen are caught; a state
        // that lasts less than a poll can still be missed. As a daemon it never keeps the JVM
        // alive.
        Thread recorder = new Thread() {
            public void run() {
                while (true) {
                    try {
                        if (get("screen.game") != null) {
                            int state = state();
                            synchronized (history) {
                                if (history.isEmpty() || history.get(history.size() - 1) != state) {
                                    history.add(state);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // no game (yet, or any more)
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        recorder.setDaemon(true);
        recorder.start();
    }

    /** From a new game on field 5, the roads to field 3, arriving at (4,43). */
    static void walkToFieldThree() throws Exception {
        // From (34,43) on field 5: 23 up and 4 right take the exit to field 4 at (2,40); 29 right
        // and 37 up then take the exit to field 3.
        steps(UP, 23);
        steps(RIGHT, 4);
        await("field 4", () -> state() == 5 && num("PlayerInfo.nowField") == 4);
        steps(RIGHT, 29);
        steps(UP, 37);
        await("field 3", () -> state() == 5 && num("PlayerInfo.nowField") == 3);
    }

    /** From (4,43) on field 3, the road to the door zone, which starts the final fight. */
    static void walkToTheDoor() throws Exception {
        // The last step up enters the door zone; the raw press and release after it start the
        // scripted walk, and the caller waits for the fight.
        steps(UP, 34);
        steps(RIGHT, 11);
        step(UP);
        press(UP);
        release(UP);
    }

    static boolean messaged(String text) {
        synchronized (messages) {
            for (String m : messages) {
                if (m != null && m.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void assertNoErrors() {
        synchronized (errors) {
            assertTrue("the game printed " + errors, errors.isEmpty());
        }
    }

    /**
     * Every byte is echoed, and each finished line containing "Exception" is recorded. Text after
     * the last newline is never checked, and bytes are cast to char, so only ASCII matches
     * reliably.
     */
    private static PrintStream watch(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b == '\n') {
                    if (line.indexOf("Exception") >= 0) {
                        synchronized (errors) {
                            errors.add(line.toString());
                        }
                    }
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }, true);
    }
}
