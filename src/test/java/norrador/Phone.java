package norrador;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts InterPhace in MicroEmulator's headless host, in this JVM, with an in-memory RecordStore,
 * and presses the phone's keys. Surefire gives every test class a JVM of its own.
 */
final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet and waits until the menu canvas has a menu up. */
    static InterPhace start() throws Exception {
        // Only one MIDlet runs in a JVM, so the headless host is started only while no instance
        // exists; restart() sets up the next MIDlet through Common.
        if (InterPhace.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "norrador.InterPhace" });
        }
        waitFor(new Condition() {
            public boolean met() {
                // State 0 counts as not yet up, so the wait needs both the menu canvas and a
                // nonzero state.
                return InterPhace.instance != null && current() instanceof BluetoothMenuCanvas
                        && InterPhace.instance.getState() != 0;
            }
        });
        return InterPhace.instance;
    }

    /** First start through the start language menu (English) and the player form to the main menu. */
    static InterPhace toMainMenu() throws Exception {
        InterPhace app = start();
        choose(0);
        // Entering the stored name again passes the form without changing the settings.
        enter(screen(ChoiceScreen.class), app.getSettings().getPlayerName());
        return app;
    }

    /** Types text into the player form and chooses its OK command. */
    static void enter(ChoiceScreen form, String text) {
        ((TextField) form.get(0)).setString(text);
        form.commandAction(new Command("", Command.OK, 1), form);
    }

    /** Closes the MIDlet as the phone does, and starts a new one on the same RecordStore. */
    static InterPhace restart() throws Exception {
        InterPhace.quitApp();
        InterPhace.instance = null;
        Thread.sleep(500);
        // Common's instance field is private; initMIDlet(true) then starts the new MIDlet in the
        // same host.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        return start();
    }

    static Displayable current() {
        return Display.getDisplay(InterPhace.instance).getCurrent();
    }

    /**
     * Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE, ...) once the canvas
     * shown takes keys, and waits until its loop has played the key and the display has shown
     * what that set current.
     */
    static void press(int gameAction) throws Exception {
        // Settling first lets queued events reach the screen, so the key goes to the canvas
        // current now.
        settle();
        waitFor(new Condition() {
            public boolean met() {
                return current() instanceof Canvas && ready((Canvas) current());
            }
        });
        final Canvas canvas = (Canvas) current();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = canvas.getKeyCode(gameAction);
        // The canvas reads keys from its latched state, so after press and release the wait is on
        // latchedKeyState clearing.
        display.keyPressed(key);
        display.keyReleased(key);
        waitFor(new Condition() {
            public boolean met() {
                // A canvas no longer shown counts as done, since the key may have switched
                // screens.
                return (!canvas.isShown() || field(canvas, GameCanvas.class, "latchedKeyState") == 0) && parked(canvas);
            }
        });
        // The last settle lets any setCurrent the key caused take effect before the caller looks
        // at the screen.
        settle();
    }

    /**
     * A key counts: the menu canvas skips the frame after a key, and the game canvas counts a key
     * when it goes down, so it must have seen it up.
     */
    private static boolean ready(Canvas canvas) {
        // A nonzero keyRepeat or lastKeys means the canvas would not count a key pressed now.
        if (canvas instanceof BluetoothMenuCanvas) {
            return field(canvas, BluetoothMenuCanvas.class, "keyRepeat") == 0;
        }
        return field(canvas, GameMenu.class, "lastKeys") == 0;
    }

    /** The canvas loop waits in its own run(), between two frames. */
    private static boolean parked(Canvas canvas) {
        // The canvas's own private "thread" is inspected; frames of java.lang.Object at the top
        // are the wait, and the frame under them must be this canvas's run().
        StackTraceElement[] stack = ((Thread) value(canvas, canvas.getClass(), "thread")).getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
            i++;
        }
        return i > 0 && i < stack.length && stack[i].getClassName().equals(canvas.getClass().getName())
                && stack[i].getMethodName().equals("run");
    }

    private static int field(Object object, Class<?> type, String name) {
        return ((Integer) value(object, type, name)).intValue();
    }

    private static Object value(Object object, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException ex) {
            // A field that cannot be read fails the test.
            throw new AssertionError(ex);
        }
    }

    /** Waits until the display has handled every event put to it so far. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so an open latch means they were
        // handled; 15 s without that fails.
        Display.getDisplay(InterPhace.instance).callSerially(done::countDown);
        if (!done.await(15, TimeUnit.SECONDS)) {
            throw new AssertionError("the display's events stand still on " + current());
        }
    }

    /** Waits until a screen of the given kind is shown, and returns it. */
    static <T> T screen(final Class<T> type) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** Moves the menu highlight down n rows and selects the row. */
    static void choose(int row) throws Exception {
        // Rows count from the current highlight, so callers rely on a menu opening at its top row.
        for (int i = 0; i < row; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s; the timeout message names the screen and state.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current() + " in state " + InterPhace.instance.getState());
            }
            Thread.sleep(50);
        }
    }
}
